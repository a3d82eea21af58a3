/*
 * Shows a single shared dialog with a title, a message, an upper-case text field and two buttons,
 * and reports which button was pressed together with the typed text. The dialog instance, its
 * views and the listener are all static. Each call to showIBInputDialog therefore replaces the
 * listener from any earlier call. The views exist only after the first show() has run onCreate.
 */
package com.renbevo.innerbalance.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renbevo.innerbalance.R;

public class IBInputDialog extends Dialog implements View.OnClickListener {
    public static int ACTION_BUTTON_LEFT = 0;
    public static int ACTION_BUTTON_RIGHT = 1;

    /**
     * The dialog is reused across calls while the context passed in stays the same; a different
     * context creates a new dialog.
     */
    private static IBInputDialog ibPromptDialog;
    private static TextView txtTitle;
    private static TextView txtMessage;
    public static EditText txtInput;
    private static Button btnLeft;
    private static Button btnRight;
    private static IBInputDialogActionListener ibInputDialogActionListener;
    private static Context mContext;

    public IBInputDialog(Context context) {
        super(context);
        mContext = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        setContentView(R.layout.view_input);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtInput = (EditText) findViewById(R.id.txtInput);
        btnLeft = (Button) findViewById(R.id.btnLeft);
        btnRight = (Button) findViewById(R.id.btnRight);

        // make text uppercase
        txtInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed before the listener runs. If the input view is missing, the
        // NullPointerException is caught and the text is reported as empty.
        dismiss();
        String inputText = "";
        try {
            inputText = txtInput.getText().toString();
        } catch (NullPointerException ex) {
            inputText = "";
        }
        if (view.getId() == R.id.btnLeft) {
            if (ibInputDialogActionListener != null) {
                ibInputDialogActionListener.onIBInputDialogActionPerformed(ACTION_BUTTON_LEFT, inputText);
            }
        } else if (view.getId() == R.id.btnRight) {
            if (ibInputDialogActionListener != null) {
                ibInputDialogActionListener.onIBInputDialogActionPerformed(ACTION_BUTTON_RIGHT, inputText);
            }
        }
    }

    public static void showIBInputDialog(String title, String message, String leftText, String rightText, IBInputDialogActionListener ibInputDialogActionListener, Context aContext) {

        if (ibPromptDialog == null || mContext != aContext) {
            ibPromptDialog = new IBInputDialog(aContext);
        }

        // show() has to come first: on the first show it runs onCreate, which assigns the static
        // views written below. A reused dialog keeps its previous input text, because nothing here
        // clears it.
        ibPromptDialog.show();
        IBInputDialog.ibInputDialogActionListener = ibInputDialogActionListener;
        txtTitle.setText(title);
        txtMessage.setText(message);

        // A null or empty label leaves the button's current text unchanged, which on a reused
        // dialog is the label from the previous call.
        if (leftText != null && !leftText.isEmpty()) {
            btnLeft.setText(leftText);
        }

        if (rightText != null && !rightText.isEmpty()) {
            btnRight.setText(rightText);
        }
    }

    public static void showIBInputDialog(int titleID, int messageID, int leftTextId, int rightTextId, IBInputDialogActionListener ibInputDialogActionListener, Context context) {

        // Each ID must name a string resource, because getString throws otherwise.
        showIBInputDialog(context.getString(titleID), context.getString(messageID), context.getString(leftTextId), context.getString(rightTextId), ibInputDialogActionListener, context);
    }

    public interface IBInputDialogActionListener {
        void onIBInputDialogActionPerformed(int actionID, String data);
    }
}
