/*
 * Shows the settings title bar with a Done button that finishes the hosting activity. Unless the
 * device is a portrait-only phone, it immediately asks the hosting SettingsActivity to show the
 * session settings fragment.
 */
package com.renbevo.innerbalance.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.SettingsActivity;
import com.renbevo.innerbalance.utils.SessionDisplayPreference;

public class SettingTitleFragment extends Fragment {
    static SettingTitleFragment settingTitleFragment;
    int nightModeFlags;
    int isModeValue;

    SessionDisplayPreference sessionDisplayPreference;

    /**
     * Returns one shared instance, created on first use.
     */
    public static SettingTitleFragment getInstance(){
        if(settingTitleFragment == null) {
            settingTitleFragment = new SettingTitleFragment();
        }
        return  settingTitleFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_settings_title, container, false);


        rootView.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // On portrait-only phones nothing more is loaded here; in every other case the session
        // settings appear at once, which requires the host to be a SettingsActivity.
        if(BaseActivity.isPhone() && getResources().getBoolean(R.bool.portrait_only))
        {

        }
        else {
            ((SettingsActivity) getActivity()).replaceFragment(SettingsSessionFragment.getInstance());
        }


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
