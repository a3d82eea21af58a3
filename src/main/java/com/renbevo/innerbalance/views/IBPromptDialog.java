/*
 * A shared two-button prompt is kept in static fields and reused across calls. The static show
 * method fills the title, the message and the optional button labels and registers a listener. A
 * press on either button closes the dialog and reports ACTION_BUTTON_LEFT or ACTION_BUTTON_RIGHT.
 * The context passed in must be a BaseActivity.
 */
package com.renbevo.innerbalance.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;

public class IBPromptDialog extends Dialog implements View.OnClickListener{

    private static Context mContext=null;
    private static IBPromptDialog ibPromptDialog;
    private static IBPromptDialogActionListener ibPromptDialogActionListener;
    private static TextView txtTitle, txtMessage;
    private static Button btnLeft, btnRight;

    /**
     * These are the values handed to the listener: 0 for the left button, 1 for the right.
     */
    public static int ACTION_BUTTON_LEFT = 0, ACTION_BUTTON_RIGHT = 1;

    public IBPromptDialog(Context context) {
        super(context);
        mContext = context;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.view_prompt);

        txtTitle = findViewById(R.id.txtTitle);
        txtMessage = findViewById(R.id.txtMessage);

        btnLeft = findViewById(R.id.btnLeft);
        btnRight = findViewById(R.id.btnRight);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // The dialog is dismissed before the listener runs, so the listener can show another
        // prompt, which reuses this same instance.
        this.dismiss();

        if(id == R.id.btnLeft) {
            if(ibPromptDialogActionListener != null){
                ibPromptDialogActionListener.onIBPromptDialogActionPerformed(ACTION_BUTTON_LEFT);
            }
        } else if(id == R.id.btnRight) {
            if(ibPromptDialogActionListener != null){
                ibPromptDialogActionListener.onIBPromptDialogActionPerformed(ACTION_BUTTON_RIGHT);
            }
        }
    }

    public static void showIBPromptDialog(String title, String message, String leftBtnText, String rightBtnText, IBPromptDialogActionListener ibPromptDialogActionListener, Context context){
        // When the context changes, a new instance replaces the old one without dismissing it
        // first.
        if(ibPromptDialog == null || mContext != context){
            ibPromptDialog = new IBPromptDialog(context);
        }
        // The context must be a BaseActivity or the cast throws. Nothing is shown or updated while
        // that activity is finishing.
        if(((BaseActivity)context).isFinishing()){
            return;
        }
        // The dialog is shown before the texts are set, because the static views are only assigned
        // in onCreate on first display.
        ibPromptDialog.show();

        // Stored statically, so the most recent call decides which listener both buttons report
        // to.
        IBPromptDialog.ibPromptDialogActionListener = ibPromptDialogActionListener;

        txtTitle.setText(title);
        txtMessage.setText(message);

        // A null or empty label keeps the button's current text. Example: after an earlier call
        // labelled it "Delete", passing null keeps "Delete", while a new instance keeps the
        // layout's text.
        if(leftBtnText != null && !leftBtnText.isEmpty()) {
            btnLeft.setText(leftBtnText);
        }

        if(rightBtnText != null && !rightBtnText.isEmpty()) {
            btnRight.setText(rightBtnText);
        }
    }

    public static void showIBPromptDialog(int titleRes, int messageRes, int leftBtnTextRes, int rightBtnTextRes, IBPromptDialogActionListener ibPromptDialogActionListener, Context context){
        // Each of the four ids must name a string resource, or getString throws
        // Resources.NotFoundException.
        showIBPromptDialog(context.getString(titleRes), context.getString(messageRes),
                context.getString(leftBtnTextRes), context.getString(rightBtnTextRes),
                ibPromptDialogActionListener, context);
    }

    /**
     * Does nothing when no prompt exists or it is hidden.
     */
    public static void dimiss(){
        if(ibPromptDialog!=null && ibPromptDialog.isShowing()){
            ibPromptDialog.dismiss();
        }
    }

    /**
     * Receives ACTION_BUTTON_LEFT or ACTION_BUTTON_RIGHT after the dialog has closed.
     */
    public interface IBPromptDialogActionListener {
        public void onIBPromptDialogActionPerformed(int action);
    }
}
