/*
 * A single-button alert dialog is shared across calls through static fields and shows a title and
 * message. Any press of OK just closes it, with no callback. The constructor does not disable
 * cancelling, so the dialog's default back-key behaviour still applies.
 */
package com.renbevo.innerbalance.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renbevo.innerbalance.R;

public class IBSelectDialog extends Dialog implements View.OnClickListener{

    private static Context mContext=null;
    /**
     * Holds the shared instance, rebuilt when a call passes a different context.
     */
    private static IBSelectDialog ibAlertDialog;
    private static TextView txtTitle, txtMessage;


    public IBSelectDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.view_alert);

        findViewById(R.id.btnOk).setOnClickListener(this);
        txtTitle = findViewById(R.id.txtTitle);
        txtMessage = findViewById(R.id.txtMessage);
    }

    @Override
    public void onClick(View view) {
        // Any click closes the dialog and notifies no one.
        dismiss();
    }

    public static void showIBAlertDialog(String title, String message, Context context){
        // When the context changes, a new instance replaces the old one without dismissing it
        // first.
        if(ibAlertDialog == null || mContext != context){
            ibAlertDialog = new IBSelectDialog(context);
        }
        // The dialog is shown first so that onCreate has assigned the static text views.
        ibAlertDialog.show();

        txtTitle.setText(title);
        txtMessage.setText(message);
    }
    public static void showIBAlertDialog(int titleRes, int messageRes, Context context){
        // Both ids must name string resources, or getString throws.
        showIBAlertDialog(context.getString(titleRes), context.getString(messageRes), context);
    }
}
