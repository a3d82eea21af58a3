/*
 * A single progress dialog is shared across calls through static fields. It shows a title and
 * message with a spinner, an optional button, or both, and can be closed at once or after a delay.
 * Each static show method first replaces the shared instance if none exists or the context differs
 * from the one last given to a constructor. It then calls show(), which runs onCreate on first
 * display and fills the static view references, and only then updates those views. A button press
 * goes to the last registered DialogInterface.OnClickListener, with the button's view id as the
 * which argument.
 */
package com.renbevo.innerbalance.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbevo.innerbalance.R;

import java.util.Timer;
import java.util.TimerTask;

public class IBProgressDialog extends Dialog implements View.OnClickListener{

    /**
     * Every constructor sets this, so it holds the context of the most recently created dialog;
     * the show methods compare it by identity to decide whether to build a new instance.
     */
    private static Context mContext=null;
    private static IBProgressDialog ibProgressDialog;
    /**
     * These views are static and reassigned in each onCreate, so they point at the views of the
     * most recently created instance and stay null until some instance has been shown once.
     */
    private static TextView txtTitle, txtMessage;
    private static Button btnCancel;
    private static ProgressBar progressBar;
    /**
     * Shared by all instances; the overload without a listener leaves the previously registered
     * one in place.
     */
    private static DialogInterface.OnClickListener onClickListener;

    public IBProgressDialog(Context context) {
        super(context);
        mContext = context;
        // With cancel disabled, the back key and outside touches do not close the dialog, so only
        // the button handler or the static dismiss methods do.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.view_progress);

        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        txtTitle = findViewById(R.id.txtTitle);
        txtMessage = findViewById(R.id.txtMessage);

        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    public void onClick(View view) {
        if(onClickListener != null){
            // The dialog is not dismissed here, so the listener decides whether to call
            // dismissProgressDialog; callers compare which against R.id values, not
            // DialogInterface button constants.
            onClickListener.onClick(this, view.getId());
        }
    }

    //Show dialog with CANCEL button. Click listener will deliver the CANCEL button action.
    public static void showIBProgressDialog(String title, String message, Context context, DialogInterface.OnClickListener  onClickListener){

        // Example: a first call with activity A creates a dialog, and a second call with A reuses
        // it. A call with activity B dismisses the old dialog if it is showing and builds a new
        // one bound to B.
        if(ibProgressDialog == null || mContext != context){
            if(ibProgressDialog != null && ibProgressDialog.isShowing()) ibProgressDialog.dismiss();
            ibProgressDialog = new IBProgressDialog(context);
        }
        // Must run before the views below are touched, since onCreate assigns them during the
        // first show.
        ibProgressDialog.show();


        progressBar.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);
        // The text is reset because showIBProgressCompleteDialog may have relabelled the same
        // button as OK.
        btnCancel.setText(R.string.Cancel);

        txtTitle.setText(title);
        txtMessage.setText(message);
        IBProgressDialog.onClickListener = onClickListener;
    }

    //Show dialog with CANCEL button. Click listener will deliver the CANCEL button action.
    public static void showIBProgressDialog(int titleRes, int messageRes, Context context, DialogInterface.OnClickListener  onClickListener){
        // This repeats the rebuild check and then delegates, where the String overload finds the
        // instance already matching and only updates it.
        if(ibProgressDialog == null || mContext != context){
            if(ibProgressDialog != null && ibProgressDialog.isShowing()) ibProgressDialog.dismiss();
            ibProgressDialog = new IBProgressDialog(context);
        }
        showIBProgressDialog(context.getString(titleRes), context.getString(messageRes), context, onClickListener);
    }

    public static void showIBProgressDialog(String title, String message, Context context){

        if(ibProgressDialog == null || mContext != context){
            if(ibProgressDialog != null && ibProgressDialog.isShowing()) ibProgressDialog.dismiss();
            ibProgressDialog = new IBProgressDialog(context);
        }
        ibProgressDialog.show();


        progressBar.setVisibility(View.VISIBLE);
        // INVISIBLE hides the button but keeps its space in the layout.
        btnCancel.setVisibility(View.INVISIBLE);

        txtTitle.setText(title);
        txtMessage.setText(message);
    }

    //Show dialog with OK button. Click listener will deliver the OK button action.
    public static void showIBProgressCompleteDialog(String title, String message, Context context, DialogInterface.OnClickListener onClickListener){

        if(ibProgressDialog == null || mContext != context){
            if(ibProgressDialog != null && ibProgressDialog.isShowing()) ibProgressDialog.dismiss();
            ibProgressDialog = new IBProgressDialog(context);
        }
        ibProgressDialog.show();

        // GONE removes the spinner and its space, leaving only the texts and the OK button.
        progressBar.setVisibility(View.GONE);
        btnCancel.setVisibility(View.VISIBLE);

        txtTitle.setText(title);
        txtMessage.setText(message);
        IBProgressDialog.onClickListener = onClickListener;
        btnCancel.setText(R.string.OK);
    }

    public static void dismissProgressDialog(){
        // Dismisses the shared instance, which must already have been created by a show call.
        ibProgressDialog.dismiss();
    }

    //Dismiss dialog with message.
    public static void dismissProgressDialogWithMessage(String title, String message, int delay) {
        // Does nothing when no dialog exists or it is hidden.
        if(ibProgressDialog != null && ibProgressDialog.isShowing()) {
            txtTitle.setText(title);
            txtMessage.setText(message);

            progressBar.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);

            final Timer t = new Timer();
            // The instance is captured here so the timer closes this dialog even if the shared
            // field is replaced before the delay ends.
            final IBProgressDialog dialog = ibProgressDialog;
            // The delay is in milliseconds, and the task runs once on the Timer's own background
            // thread.
            t.schedule(new TimerTask() {
                public void run() {
                    dialog.dismiss(); // when the task active then close the dialog
                    t.cancel(); // also stop the timer thread
                }
            }, delay);
        }
    }
}
