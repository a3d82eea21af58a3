/*
 * Shows tutorial settings: a switch for playing the intro on start, a switch for playing help
 * audio at session start, and a link that plays the app overview video. onResume reads both stored
 * preference objects and sets the switches from them. onPause writes the switch states back and
 * saves them, so changes persist whenever the screen leaves the foreground. When the user turns
 * help audio on, music is switched off in the session preference and saved at once.
 */
package com.renbevo.innerbalance.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.utils.CommonUtils;
import com.renbevo.innerbalance.utils.SessionPreference;
import com.renbevo.innerbalance.utils.SessionTutorialsPreference;
import com.renbevo.innerbalance.views.IBTextView;

public class SettingsTutorialsFragment extends Fragment {
    private static SettingsTutorialsFragment settingsTutorialsFragment;
    public static int visible;
    Switch swPlayIBOnStart;
    Switch swPlayHelpOnSessionStart;
    IBTextView txtIBWatch;
    SessionPreference sessionPreference;
    SessionTutorialsPreference sessionTutorialsPreference;
    /**
     * True only while onResume applies stored states, so the help-audio listener can tell those
     * programmatic changes from user taps.
     */
    private boolean loadingSwitches;

    /**
     * Creates the fragment on the first call only; later calls return the same object.
     */
    public static SettingsTutorialsFragment getInstance() {
        if (settingsTutorialsFragment == null)
            settingsTutorialsFragment = new SettingsTutorialsFragment();

        return settingsTutorialsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_tutorials, container, false);

        if (BaseActivity.isPhone())
            rootView.findViewById(R.id.vgBackTutorials).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.vgBackTutorials).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        swPlayIBOnStart = rootView.findViewById(R.id.swIBInro);
        swPlayHelpOnSessionStart = rootView.findViewById(R.id.swHelpAudio);

        // Only turning the switch on has an effect; turning it off leaves the music setting as it
        // is.
        swPlayHelpOnSessionStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !loadingSwitches) {
                    if (sessionPreference.musicEnabled) {
                        // isChecked is true in this branch, so this always writes false.
                        sessionPreference.musicEnabled = !isChecked;
                        // Saved right away because onPause saves only the tutorials preference,
                        // not this one.
                        sessionPreference.savePreference(((BaseActivity) getActivity()).getSharedPreference());
                    }
                }
            }
        });

        txtIBWatch = rootView.findViewById(R.id.txtIBWatch);
        txtIBWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).showVideoDialog(CommonUtils.getAppOverViewVideoo());
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must run before the setChecked calls below. setChecked can fire the help-audio listener,
        // which ignores changes made while the stored states are being loaded.
        sessionPreference = SessionPreference.getInstance().readPreference(((BaseActivity) getActivity()).getSharedPreference());
        // Both preference objects are read from the same shared preferences that onPause and the
        // help-audio listener write to.
        sessionTutorialsPreference = SessionTutorialsPreference.getInstance().readPreference(((BaseActivity) getActivity()).getSharedPreference());

        loadingSwitches = true;
        swPlayIBOnStart.setChecked(sessionTutorialsPreference.playIBInroOnStart);
        swPlayHelpOnSessionStart.setChecked(sessionTutorialsPreference.playHelpOnSessionStart);
        // Cleared so that later user taps reach the help-audio listener's music logic.
        loadingSwitches = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Relies on sessionTutorialsPreference having been loaded in onResume, which always runs
        // before onPause.
        sessionTutorialsPreference.playIBInroOnStart = swPlayIBOnStart.isChecked();
        sessionTutorialsPreference.playHelpOnSessionStart = swPlayHelpOnSessionStart.isChecked();

        sessionTutorialsPreference.savePreference(((BaseActivity) getActivity()).getSharedPreference());
    }
}
