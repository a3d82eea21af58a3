package com.renbevo.innerbalance.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.fragments.BaseFragment;
import com.renbevo.innerbalance.fragments.GuidesFragment;
import com.renbevo.innerbalance.fragments.HeartCloudFragment;
import com.renbevo.innerbalance.fragments.JournalEditFragment;
import com.renbevo.innerbalance.fragments.JournalFragment;
import com.renbevo.innerbalance.fragments.JournalListFragment;
import com.renbevo.innerbalance.fragments.MoodSelectorFragment;
import com.renbevo.innerbalance.fragments.ReviewFragment;
import com.renbevo.innerbalance.fragments.ReviewHistoryFragment;
import com.renbevo.innerbalance.fragments.SessionFragment;
import com.renbevo.innerbalance.fragments.SessionReportFragment;
import com.renbevo.innerbalance.utils.AppPreference;
import com.renbevo.innerbalance.utils.CommonUtils;
import com.renbevo.innerbalance.utils.SessionTutorialsPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a toolbar over the Session, Review, Journal, Guides and Cloud tabs, and
 * the navigation that the tabs ask of each other.
 */
public class MainActivity extends BaseActivity {

    public static final int SETTINGS_REQUEST_CODE = 100;

    public static Toolbar mToolbar;
    public static ImageButton helpButton;
    public static ImageButton addJournal;
    public static ImageView batteryStatus;
    public static FragmentTabHost tabHost;

    // Texts of the reminders set in this run.
    public static List<String> remainder = new ArrayList<>();

    public static boolean isSettingsChanged;
    public static boolean isrestartRequiredChanged;
    public static boolean isLanguageSettingsChanged;
    public static boolean isLanguageChanged;

    // Tab i shows tabFragmentClasses[i] under the title tabTitles[i].
    private static final int TAB_REVIEW = 1;
    private static final int TAB_JOURNAL = 2;
    private final Class[] tabFragmentClasses = {SessionFragment.class, ReviewFragment.class,
            JournalFragment.class, GuidesFragment.class, HeartCloudFragment.class};
    private final int[] tabTitles = {R.string.tab_session, R.string.tab_review, R.string.tab_journal,
            R.string.tab_guides, R.string.tab_heartcloud};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = findViewById(R.id.toolBar);
        helpButton = findViewById(R.id.helpButton);
        addJournal = findViewById(R.id.addJournal);
        batteryStatus = findViewById(R.id.batteryStatus);
        addJournal.setOnClickListener(v -> JournalListFragment.getInstance().showjournalNew());
        findViewById(R.id.btnSettings).setOnClickListener(v ->
                startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_REQUEST_CODE));

        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        for (int i = 0; i < tabFragmentClasses.length; i++) {
            String title = getString(tabTitles[i]);
            // A retained tab given back to a recreated screen (e.g. a day/night change) builds its
            // view again: the view it kept belongs to the old screen, its pages to the old child
            // fragment manager.
            Fragment kept = getSupportFragmentManager().findFragmentByTag(title);
            if (kept instanceof BaseFragment) {
                ((BaseFragment) kept).setForceRecreateView();
            }
            tabHost.addTab(tabHost.newTabSpec(title).setIndicator(title), tabFragmentClasses[i], null);
        }

        // The first launch is over once the main screen has been reached.
        AppPreference appPreference = AppPreference.getInstance().readPreference(getSharedPreference());
        if (appPreference.isFirstLaunch) {
            appPreference.isFirstLaunch = false;
            appPreference.savePreference(getSharedPreference());
        }

        // The intro plays on every start while its setting is on, or once after it was asked for.
        SessionTutorialsPreference tutorials = SessionTutorialsPreference.getInstance().readPreference(getSharedPreference());
        if (savedInstanceState == null && (tutorials.playIBInroOnStart || tutorials.playIBInroOnStartOnce)) {
            tutorials.playIBInroOnStartOnce = false;
            tutorials.savePreference(getSharedPreference());
            showVideoDialog(CommonUtils.getIntroVideo());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SETTINGS_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null
                && data.getBooleanExtra("APPLY_DATE_NIGHT", false)) {
            getDelegate().applyDayNight();
        }
    }

    /**
     * Shows the mood picker in the target's own fragment manager; the pick comes back to the
     * target's onActivityResult.
     */
    public void showMoodSelector(Fragment target, String defaultMood) {
        MoodSelectorFragment moodSelectorFragment = MoodSelectorFragment.getNewInstance();
        Bundle args = new Bundle();
        args.putString("DEFAULT_MOOD", defaultMood);
        moodSelectorFragment.setArguments(args);
        moodSelectorFragment.setTargetFragment(target, MoodSelectorFragment.MOOD_SELECTOR_REQUEST_CODE);
        moodSelectorFragment.show(target.getParentFragmentManager(), "MoodSelectorFragment");
    }

    /**
     * Opens the session's report in the Review tab's history.
     */
    public void showSessionReport(String sessionUuid) {
        selectTab(TAB_REVIEW);
        ReviewFragment.tabHost_review.setCurrentTab(0);
        // The History tab is attached by the Review tab's own manager: at once, or a History tab
        // left detached (another review tab was shown) refuses the report.
        getSupportFragmentManager().findFragmentByTag(getString(tabTitles[TAB_REVIEW]))
                .getChildFragmentManager().executePendingTransactions();
        Bundle bundle = new Bundle();
        bundle.putString("ACTION", "REVIEW");
        bundle.putString("SESSION_UUID", sessionUuid);
        SessionReportFragment sessionReportFragment = SessionReportFragment.getInstance();
        if (!isPhone) {
            sessionReportFragment.updateView(bundle);
        } else {
            sessionReportFragment.setArguments(bundle);
            // A report still open in the History tab shows this session in place.
            if (sessionReportFragment.isAdded()) {
                sessionReportFragment.updateView(bundle);
            } else {
                ReviewHistoryFragment.replaceFragment(sessionReportFragment);
            }
        }
    }

    /**
     * A new journal entry linked to the session.
     */
    public void showJournalEditFragmentOnClick(String sessionUuid) {
        Bundle bundle = new Bundle();
        bundle.putString("ACTION", "CREATELINK");
        bundle.putString("SESSIONID", sessionUuid);
        showJournalEdit(bundle);
    }

    public void showJournalEntry(String journalUuid) {
        Bundle bundle = new Bundle();
        bundle.putString("ACTION", "SHOW");
        bundle.putString("JOURNAL_UUID", journalUuid);
        showJournalEdit(bundle);
    }

    public void showJournalListFragmentOnClick() {
        selectTab(TAB_JOURNAL);
    }

    // Phone: the editor replaces the list; tablet: the side pane shows it.
    private void showJournalEdit(Bundle bundle) {
        selectTab(TAB_JOURNAL);
        JournalEditFragment journalEditFragment = JournalEditFragment.getInstance();
        if (!isPhone) {
            journalEditFragment.updateView(bundle);
        } else {
            journalEditFragment.setArguments(bundle);
            JournalFragment.getInstance().replaceFragment(journalEditFragment);
        }
    }

    private void selectTab(int index) {
        // A review report on a phone hides the tab bar until its Back; one left through its
        // journal button would leave the bar hidden.
        findViewById(R.id.tabhostLayout).setVisibility(View.VISIBLE);
        tabHost.setCurrentTab(index);
        getSupportFragmentManager().executePendingTransactions();
    }
}
