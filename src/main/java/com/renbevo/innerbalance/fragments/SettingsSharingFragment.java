/*
 * Shows five switches that choose which session details are included when sharing. onResume reads
 * SharingPreference from the host activity's shared preferences and sets the switches from it, and
 * onPause copies the switch states back and saves them. The switches start from the saved values
 * on each resume, and any edits are stored when the screen is paused.
 */
package com.renbevo.innerbalance.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.utils.SharingPreference;

/**
 * This {@link AppCompatDialogFragment} shows settings options related to sharing
 */
public class SettingsSharingFragment extends AppCompatDialogFragment {

    private static SettingsSharingFragment settingsSharingFragment;
    /**
     * Set in onResume; onPause writes into it, which relies on the lifecycle always running
     * onResume before onPause.
     */
    SharingPreference sharingPreference;
    Switch swAchievement;
    Switch swAverageCoherence;
    Switch swCoherencePercentage;
    Switch swSessionLength;
    Switch swSessionLevel;

    /**
     * Creates the instance lazily on the first call and returns that same one afterwards.
     */
    public static SettingsSharingFragment getInstance(){

        if (settingsSharingFragment==null){

            settingsSharingFragment = new SettingsSharingFragment();
        }
        return settingsSharingFragment;
    }
    public SettingsSharingFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_sharing, container, false);

        BaseActivity activity = (BaseActivity) getActivity();
        // The back control is made visible only on phones; the click handler is attached either
        // way and pops the activity's back stack.
        if(activity.isPhone()){
            view.findViewById(R.id.vgBack_settings_sharing).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.vgBack_settings_sharing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        swAchievement = view.findViewById(R.id.swAchievement);
        swAverageCoherence = view.findViewById(R.id.swAverageCoherence);
        swCoherencePercentage = view.findViewById(R.id.swCoherencePercentage);
        swSessionLength = view.findViewById(R.id.swSessionLength);
        swSessionLevel = view.findViewById(R.id.swSessionLevel);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read fresh on every resume, so each visit starts from the saved values rather than from
        // earlier widget state.
        sharingPreference = SharingPreference.getInstance().readPreference(((BaseActivity) getActivity()).getSharedPreference());

        swAchievement.setChecked(sharingPreference.achievementShown);
        swAverageCoherence.setChecked(sharingPreference.averageCoherenceShown);
        swCoherencePercentage.setChecked(sharingPreference.coherencePercentagesShown);
        swSessionLength.setChecked(sharingPreference.sessionLengthShown);
        swSessionLevel.setChecked(sharingPreference.sessionLevelShown);

    }

    @Override
    public void onPause() {
        super.onPause();

        sharingPreference.achievementShown = swAchievement.isChecked();
        sharingPreference.averageCoherenceShown = swAverageCoherence.isChecked();
        sharingPreference.coherencePercentagesShown = swCoherencePercentage.isChecked();
        sharingPreference.sessionLengthShown = swSessionLength.isChecked();
        sharingPreference.sessionLevelShown = swSessionLevel.isChecked();

        // Saving in onPause stores the user's choices whenever the screen leaves the foreground,
        // with no separate save action needed.
        sharingPreference.savePreference(((BaseActivity) getActivity()).getSharedPreference());
    }


}
