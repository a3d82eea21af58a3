/*
 * Settings screen with three switches that choose when mood selection appears: before a session,
 * after a session, and on a new journal entry. Values are loaded from shared preferences in
 * onResume and written back in onPause. This way the switches show stored state while visible, and
 * edits are saved when the screen leaves the foreground.
 */
package com.renbevo.innerbalance.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.utils.MoodSelectionPreference;

public class SettingsMoodSelectionFragment extends Fragment {
    private static SettingsMoodSelectionFragment settingsMoodSelectionFragment;

    Switch swBefore;
    Switch swAfter;
    Switch swJounalEntry;

    MoodSelectionPreference moodSelectionPreference;

    /**
     * Returns one shared instance, created on first use.
     */
    public static  SettingsMoodSelectionFragment getInstance(){
        if(settingsMoodSelectionFragment == null){
            settingsMoodSelectionFragment = new SettingsMoodSelectionFragment();
        }
        return  settingsMoodSelectionFragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_settings_moodselection, container, false);

        // The back row is only made visible on phones, but its click listener is set either way
        // and pops the fragment back stack.
        if(BaseActivity.isPhone())
        {
            rootView.findViewById(R.id.vgBack_settings_moodSelection).setVisibility(View.VISIBLE);

        }
        rootView.findViewById(R.id.vgBack_settings_moodSelection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        swBefore = (Switch) rootView.findViewById(R.id.swBefore);
        swAfter = (Switch) rootView.findViewById(R.id.swAfter);
        swJounalEntry = (Switch) rootView.findViewById(R.id.swJournalEntry);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();


        moodSelectionPreference = MoodSelectionPreference.getInstance();
        // The object returned by readPreference is kept in the field so onPause writes into the
        // same object it was read from.
        moodSelectionPreference = moodSelectionPreference.readPreference(((BaseActivity) getActivity()).getSharedPreference());

        swBefore.setChecked(moodSelectionPreference.shownBeforeSession);
        swAfter.setChecked(moodSelectionPreference.shownAfterSession);
        swJounalEntry.setChecked(moodSelectionPreference.shownOnNewJournalEntry);

    }

    @Override
    public void onPause() {

        super.onPause();
        // The lifecycle runs onResume before onPause, so the preference object and the switches
        // are set by the time these lines run.
        moodSelectionPreference.shownBeforeSession = swBefore.isChecked();
        moodSelectionPreference.shownAfterSession = swAfter.isChecked();
        moodSelectionPreference.shownOnNewJournalEntry = swJounalEntry.isChecked();
        moodSelectionPreference.savePreference(((BaseActivity)getActivity()).getSharedPreference());

    }
}
