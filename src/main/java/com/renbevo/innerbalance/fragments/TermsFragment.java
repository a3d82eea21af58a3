/*
 * Shows the terms as a dialog fragment whose back row dismisses it; the back label reads Back on
 * phones and Registration otherwise, and a dialog animation style is applied to the window.
 */
package com.renbevo.innerbalance.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.views.IBTextView;

public class TermsFragment extends AppCompatDialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.fragment_terms, container, false);

        IBTextView termsBackText = fragmentView.findViewById(R.id.termsBackText);
        // The label names where dismissing leads: Back on phones, Registration on other devices.
        if (BaseActivity.isPhone())
            termsBackText.setText(R.string.Back);
        else
            termsBackText.setText(R.string.Registration);

        fragmentView.findViewById(R.id.vgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the whole dialog instead of popping a back stack, since this fragment
                // is shown as a dialog.
                getDialog().dismiss();
            }
        });

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Applies the DialogAnimation style to the dialog window's enter and exit animations.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }
}
