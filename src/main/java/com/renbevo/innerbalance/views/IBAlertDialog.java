package com.renbevo.innerbalance.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renbevo.innerbalance.R;

/**
 * Alert with one OK button. Like IBSelectDialog, one static instance is reused while the context
 * stays the same, and its static views are filled only after show().
 */
public class IBAlertDialog extends Dialog implements View.OnClickListener {

    private static Context mContext = null;
    private static IBAlertDialog ibAlertDialog;
    private static IBAlertDialogActionListener ibAlertDialogActionListener;
    private static TextView txtTitle, txtMessage;

    public IBAlertDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.view_alert);

        findViewById(R.id.btnOk).setOnClickListener(this);
        txtTitle = findViewById(R.id.txtTitle);
        txtMessage = findViewById(R.id.txtMessage);
    }

    @Override
    public void onClick(View view) {
        // Dismisses before notifying, so a listener that shows another alert keeps it open.
        dismiss();

        if (view.getId() == R.id.btnOk && ibAlertDialogActionListener != null) {
            ibAlertDialogActionListener.onIBAlertDialogActionPerformed();
        }
    }

    private static void showAlert(String title, String message, IBAlertDialogActionListener listener,
                                  boolean cancelable, Context context) {
        // Several callers run in network callbacks, when the activity may already be finishing;
        // showing a window for it then would fail.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (ibAlertDialog == null || mContext != context) {
            ibAlertDialog = new IBAlertDialog(context);
        }
        // Set on every call, because the reused instance may have been non-cancellable before.
        ibAlertDialog.setCancelable(cancelable);
        IBAlertDialog.ibAlertDialogActionListener = listener;

        // Must precede setText, because onCreate assigns the views during the first show.
        ibAlertDialog.show();

        txtTitle.setText(title);
        txtMessage.setText(message);
    }

    public static void showIBAlertDialog(String title, String message, Context context) {
        showAlert(title, message, null, true, context);
    }

    public static void showIBAlertDialog(int titleRes, int messageRes, Context context) {
        showIBAlertDialog(context.getString(titleRes), context.getString(messageRes), context);
    }

    /**
     * The listener runs only when OK is pressed, not when the alert is cancelled with back.
     */
    public static void showIBAlertDialog(String title, String message, IBAlertDialogActionListener listener, Context context) {
        showAlert(title, message, listener, true, context);
    }

    /**
     * Back and outside touches cannot close it, so the listener always runs.
     */
    public static void showIBAlertDialogNonCancellable(String title, String message, IBAlertDialogActionListener listener, Context context) {
        showAlert(title, message, listener, false, context);
    }

    public interface IBAlertDialogActionListener {
        void onIBAlertDialogActionPerformed();
    }
}
