/*
 * Shows a two-button prompt and tells a listener which button was tapped.
 * showIBPromptDialogFragment creates and shows a new instance, then sets the static title,
 * message, button labels and listener that onCreateView and onClick read once the transaction
 * runs. A tap dismisses the prompt, calls the listener with ACTION_BUTTON_LEFT or
 * ACTION_BUTTON_RIGHT, and then clears the listener. A cancel clears the listener without calling
 * it.
 */
package com.renbevo.innerbalance.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renbevo.innerbalance.R;

public class IBPromptDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Values passed to the listener: 0 for the left button and 1 for the right.
     */
    public static int ACTION_BUTTON_RIGHT = 0x01, ACTION_BUTTON_LEFT = 0x00;
    private static IBPromptDialogFragment ibPromptDialogFragment;
    private static IBPromptDialogFragmentActionListener ibPromptDialogFragmentActionListener;
    /**
     * Static, so each call overwrites the values for the most recent instance. A later call
     * replaces the listener of a prompt that is still open.
     */
    private static String txtTitle, txtMessage, btnRight, btnLeft;

    public static void showIBPromptDialogFragment(String title, String description, String btnLeftTitle, String btnRightTitle, IBPromptDialogFragmentActionListener ibPromptDialogFragmentActionListener, FragmentManager manager) {

        ibPromptDialogFragment = new IBPromptDialogFragment();

        // The view is built after this transaction runs, and by then the fields below are set.
        ibPromptDialogFragment.show(manager, "PromptDialogFragment");

        IBPromptDialogFragment.txtTitle = title;
        IBPromptDialogFragment.txtMessage = description;
        IBPromptDialogFragment.btnRight = btnRightTitle;
        IBPromptDialogFragment.btnLeft = btnLeftTitle;
        IBPromptDialogFragment.ibPromptDialogFragmentActionListener = ibPromptDialogFragmentActionListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar and makes the window background transparent, so only the
        // view_prompt content is drawn.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_prompt, container, false);

        view.findViewById(R.id.btnLeft).setOnClickListener(this);
        view.findViewById(R.id.btnRight).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.txtTitle)).setText(IBPromptDialogFragment.txtTitle);
        ((TextView) view.findViewById(R.id.txtMessage)).setText(IBPromptDialogFragment.txtMessage);
        // A null label keeps the text defined in the layout.
        if (IBPromptDialogFragment.btnLeft != null) ((TextView) view.findViewById(R.id.btnLeft)).setText(IBPromptDialogFragment.btnLeft);
        if (IBPromptDialogFragment.btnRight != null) ((TextView) view.findViewById(R.id.btnRight)).setText(IBPromptDialogFragment.btnRight);

        return view;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // The prompt is dismissed before the callback, so a listener that opens another prompt
        // does so while this one is closing.
        dismiss();

        if (id == R.id.btnLeft) {
            if (ibPromptDialogFragmentActionListener != null) {
                ibPromptDialogFragmentActionListener.onIBPromptDialogFragmentActionPerformed(ACTION_BUTTON_LEFT);
            }
        } else if (id == R.id.btnRight) {
            if (ibPromptDialogFragmentActionListener != null) {
                ibPromptDialogFragmentActionListener.onIBPromptDialogFragmentActionPerformed(ACTION_BUTTON_RIGHT);
            }
        }
        // If the listener showed a new prompt, ibPromptDialogFragment now points to it and
        // clearListener keeps the new listener; otherwise the listener that was just used is
        // dropped.
        clearListener();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or outside tap drops the listener without calling it, so a cancel reports
        // no action to the caller.
        clearListener();
    }

    private void clearListener() {
        // Only the most recently shown instance may clear the shared listener.
        if (ibPromptDialogFragment == this) ibPromptDialogFragmentActionListener = null;
    }

    public interface IBPromptDialogFragmentActionListener {
        void onIBPromptDialogFragmentActionPerformed(int action);
    }
}
