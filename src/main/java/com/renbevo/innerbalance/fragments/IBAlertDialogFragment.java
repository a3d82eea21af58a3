/*
 * Shows a one-button alert as a DialogFragment and reports the OK tap to the caller's listener.
 * showIBAlertDialogFragment creates a new instance, shows it, and then fills the static text and
 * listener that onCreateView and onClick read. onDismiss drops the listener only for the most
 * recently shown instance.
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

/**
 * OK-only alert. Title, message and listener are held in static fields, so all callers share one
 * set of values.
 */
public class IBAlertDialogFragment extends DialogFragment implements View.OnClickListener {

    private static IBAlertDialogFragment ibAlertDialogFragment;
    private static IBAlertDialogFragmentActionListener ibAlertDialogFragmentActionListener;

    private static String txtTitle, txtMessage;

    public static void showIBAlertDialogFragment(String title, String description, IBAlertDialogFragmentActionListener ibAlertDialogFragmentActionListener, FragmentManager manager) {

        ibAlertDialogFragment = new IBAlertDialogFragment();

        // show only commits a fragment transaction, and the view is built later, after the
        // assignments below, so the fields can be set after this call.
        ibAlertDialogFragment.show(manager, "AlertDialogFragment");

        IBAlertDialogFragment.txtTitle = title;
        IBAlertDialogFragment.txtMessage = description;
        IBAlertDialogFragment.ibAlertDialogFragmentActionListener = ibAlertDialogFragmentActionListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // No title bar and a transparent window background, so only the view_alert content is
        // drawn.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_alert, container, false);

        view.findViewById(R.id.btnOk).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.txtTitle)).setText(IBAlertDialogFragment.txtTitle);
        ((TextView) view.findViewById(R.id.txtMessage)).setText(IBAlertDialogFragment.txtMessage);

        return view;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Copied before dismiss(), because onDismiss may clear the shared listener.
        IBAlertDialogFragmentActionListener listener = ibAlertDialogFragmentActionListener;

        dismiss();

        // Only the OK button calls the listener; dismissing any other way gives no callback.
        if (id == R.id.btnOk) {
            if (listener != null) {
                listener.onIBAlertDialogFragmentActionPerformed();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The identity check means that dismissing an older dialog after a newer one was shown
        // keeps the newer dialog's listener.
        if (ibAlertDialogFragment == this) ibAlertDialogFragmentActionListener = null;
    }

    public interface IBAlertDialogFragmentActionListener {
        void onIBAlertDialogFragmentActionPerformed();
    }
}
