/*
 * Hosts the journal screen, whose list and editor panes are managed through this fragment's child
 * fragment manager. The list always goes into vgJournalTitle. On phones replaceFragment swaps the
 * editor into that same container with a back-stack entry; on tablets the editor sits in
 * vgJournalItems beside the list. A static instance and static fragmentManager let other fragments
 * reach this container, and onResume reads JournalListFragment.refreshRequired to reload the list
 * after edits.
 */
package com.renbevo.innerbalance.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.analytics.AnalyticsTracker;
import com.renbevo.innerbalance.utils.SessionDisplayPreference;

public class JournalFragment extends BaseFragment {

    /**
     * The constructor sets this to each newly built object, so getInstance returns the latest one.
     */
    public static JournalFragment journalFragment;

    public static FragmentManager fragmentManager;

    private View rootView;

    private JournalListFragment journalListFragment;
    SessionDisplayPreference sessionDisplayPreference;
    ImageButton addButton;
    public static JournalFragment getInstance() {
        if(journalFragment == null) {
            journalFragment = new JournalFragment();
        }
        return journalFragment;
    }

    public static JournalFragment getNewInstance() {
        journalFragment = new JournalFragment();
        return journalFragment;
    }

    public JournalFragment() {
        setRetainInstance(true);
        if(journalFragment == null || journalFragment != this){
            journalFragment = this;
        }
    }

    /**
     * Callback the editor calls after a save that changed stored content.
     */
    public interface UpdateViewOnSaveJournal{
        void onUpdateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView != null && !reCreateView) {
            container.removeView(rootView);
            return rootView;
        }
        reCreateView = false;

        rootView = inflater.inflate(R.layout.fragment_journal, container, false);

        addButton = (ImageButton) MainActivity.mToolbar.findViewById(R.id.addJournal);

        fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        journalListFragment = JournalListFragment.getNewInstance();
        transaction.add(R.id.vgJournalTitle, journalListFragment);

        transaction.commit();

        BaseActivity baseActivity = (BaseActivity) getActivity();
        // Tablets get a fresh editor in the second pane; getNewInstance also makes it the shared
        // editor instance.
        if(!baseActivity.isPhone()){
            FragmentTransaction transaction1 = fragmentManager.beginTransaction();
            transaction1.add(R.id.vgJournalItems, JournalEditFragment.getNewInstance());
            transaction1.commit();
        }

        return rootView;
    }

    public void replaceFragment(Fragment fragment) {
        try{
            FragmentTransaction transaction = JournalFragment.getInstance().
                    getChildFragmentManager().beginTransaction();
            // Phones replace the list with the editor and push a back-stack entry, which the
            // editor's back area pops; tablets swap the editor pane without one.
            if(BaseActivity.isPhone()){
                transaction.replace(R.id.vgJournalTitle, fragment).attach(fragment);
                transaction.addToBackStack(null);
            }
            else{
                transaction.replace(R.id.vgJournalItems, fragment);
            }

            transaction.commit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before the reload, so each setting causes one reload.
        if(JournalListFragment.refreshRequired) {
            JournalListFragment.refreshRequired = !JournalListFragment.refreshRequired;
            journalListFragment.updateListView();
        }
        addButton.setVisibility(View.VISIBLE);
        MainActivity.addJournal.setVisibility(View.VISIBLE);
        MainActivity.helpButton.setVisibility(View.GONE);

        BaseActivity baseActivity = (BaseActivity) getActivity();
        if(!baseActivity.isPhone())
            rootView.findViewById(R.id.vgJournalItems).setVisibility(View.VISIBLE);

        if(com.renbevo.innerbalance.activities.MainActivity.batteryStatus.getVisibility() == View.VISIBLE)
            com.renbevo.innerbalance.activities.MainActivity.batteryStatus.setVisibility(View.INVISIBLE);

        // Keeps the toolbar hidden while the phone editor is showing, matching what the editor
        // does on resume.
        if (baseActivity.isPhone() && JournalEditFragment.getInstance().isVisible()) {
            MainActivity.mToolbar.setVisibility(View.GONE);
        } else {
            MainActivity.mToolbar.setVisibility(View.VISIBLE);
        }

        ((BaseActivity)getActivity()).mFirebaseAnalytics.setCurrentScreen(getActivity(), "Journal", null);

        // Records the journal screen as current for time tracking.
        AnalyticsTracker.getInstance().session_current_item = AnalyticsTracker.TrackerItem.JOURNAL;
        AnalyticsTracker.getInstance().switch_time_tracker(AnalyticsTracker.TrackerItem.JOURNAL);
    }
    @Override
    public void onPause() {
        super.onPause();
        MainActivity.addJournal.setVisibility(View.GONE);
    }

}
