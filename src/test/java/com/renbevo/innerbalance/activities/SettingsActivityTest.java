/*
 * Drives the settings screen under Robolectric by tapping rows by their visible text, then checks
 * what a MainActivity or the stored preferences see afterwards. Each test builds a fresh
 * SettingsActivity. The tap, back and idle helpers drain the main looper after acting, so fragment
 * commits and dialogs queued by a click are in place before the next lookup. Tests that need the
 * main screen open it through openMain, which keeps its controller so the teardown can destroy it
 * too. The teardown also resets AppCompat's default night mode, which is process-wide and would
 * otherwise carry a dark setting into the next test.
 */
package com.renbevo.innerbalance.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.fragments.SettingTitleFragment;
import com.renbevo.innerbalance.fragments.SettingsSessionFragment;
import com.renbevo.innerbalance.fragments.SettingsSharingFragment;
import com.renbevo.innerbalance.utils.SensorPreference;
import com.renbevo.innerbalance.utils.SharingPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions.SessionState;
import com.renbevo.sensorstub.EarSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * The settings pages as a user goes through them: a row of the list opens a page, Back leaves it,
 * and what was set there is read by the code that uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Built and taken through setup in openSettings and destroyed in closeSettings; activity is
     * the instance it holds, reassigned only by the recreate test.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    /**
     * Stays null unless a test calls openMain, which is why the teardown checks it before
     * destroying.
     */
    private ActivityController<MainActivity> mainController;

    @Before
    public void openSettings() {
        // setup() runs create, start, postCreate, resume and visible, so the list of setting rows
        // is laid out before any tap.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void closeSettings() {
        controller.pause().stop().destroy();
        // Left alive, it would be recreated by the next test's day/night change.
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        // The dark-appearance test sets MODE_NIGHT_YES, and since this mode is static AppCompat
        // state, later tests in the same JVM would start at night without this reset.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private void idle() {
        // Runs everything posted to the main looper, such as fragment transactions and dialog
        // shows from a click, which would otherwise still be pending when the test looks for their
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Taps the first view that shows the text, e.g. a row of the settings list.
    private void tap(String text) {
        ArrayList<View> found = new ArrayList<>();
        // TextView matches by a case-insensitive substring, so "Session" also matches "Session
        // display"; the first match in view-tree order is the one tapped.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // With no view showing the text this throws IndexOutOfBoundsException, failing the test at
        // the tap itself.
        View view = found.get(0);
        // A touch on the text goes to the clickable row around it.
        while (!view.isClickable()) {
            // Walks up from the matched TextView to the nearest clickable ancestor, so the row's
            // own click listener is the one that fires.
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private MainActivity openMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        return mainController.get();
    }

    private void back() {
        // Goes through the activity's back handling, so the open page is left as a user's Back
        // press would leave it.
        activity.onBackPressed();
        idle();
    }

    /**
     * The rating set on the Session page must reach both the next session started from Play and
     * the user's default challenge level.
     */
    @Test
    public void challengeLevelReachesNextSessionAndUser() {
        tap("Session");
        ((RatingBar) activity.findViewById(R.id.rbChallengeLevel)).setRating(3);
        back();

        // Set before MainActivity is built, so the Play flow has this sensor client to list in its
        // dialog.
        BaseActivity.rxBleClient = new EarSensor();
        MainActivity main = openMain();
        main.findViewById(R.id.btnPlay).performClick();
        idle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.vgList)).performItemClick(null, 0, 0);
        idle();
        IBApplication app = (IBApplication) main.getApplication();
        assertEquals(3, app.session.challengeLevel);
        assertEquals(3, app.user.defaultChallengeLevel);
        // Ends the session that was started so it does not run on past the test.
        main.stopSession();
    }

    private static boolean night(Activity activity) {
        // Masks uiMode down to its night bits and compares them with UI_MODE_NIGHT_YES, ignoring
        // the UI type bits.
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    @Test
    public void darkAppearanceTurnsAppNight() {
        // Opened first so a MainActivity sits behind the settings when the mode changes and must
        // be recreated too.
        openMain();
        tap("Session display");
        ((Spinner) activity.findViewById(R.id.spinner_session_appearance)).setSelection(2);
        idle();

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // controller.get() rather than activity, since recreation replaces the instance the
        // controller hands out.
        assertTrue(night(controller.get()));
        // The main screen under the settings is recreated in the night, its Session pages too.
        MainActivity main = mainController.get();
        assertTrue(night(main));
        // The mandala view's context being the main activity itself shows its views came from the
        // recreated, night instance.
        assertSame(main, main.findViewById(R.id.vMandala).getContext());
    }

    @Test
    @Config(qualifiers = "night")
    public void deviceAppearanceKeepsDarkDeviceNight() {
        tap("Session display");

        assertTrue(night(controller.get()));
    }

    @Test
    public void moodBeforeSessionIsAskedOnPlay() {
        tap("Mood selection");
        tap("Ask my mood before a session");
        back();

        MainActivity main = openMain();
        main.findViewById(R.id.btnPlay).performClick();
        idle();
        // The mood picker fragment is showing while the session state is still STOPPED, so Play
        // waits for the mood first.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MoodSelectorFragment"));
        assertEquals(SessionState.STOPPED, ((IBApplication) main.getApplication()).getSessionState());
    }

    @Test
    public void averageCoherenceIsSharedApartFromPercentages() {
        tap("Sharing");
        tap("Share coherence percentages");
        back();

        // Reads the sharing settings back from the shared preferences, the same way the sharing
        // code reads them.
        SharingPreference shared = SharingPreference.getInstance().readPreference(BaseActivity.getSharedPreference());
        assertTrue(shared.coherencePercentagesShown);
        // Only percentages were switched on; the average-coherence flag is stored apart and must
        // stay off.
        assertFalse(shared.averageCoherenceShown);
    }

    @Test
    public void helpAudioTurnsMusicOffAndIntroVideoPlays() {
        tap("Session");
        tap("Music");
        back();
        tap("Tutorials");
        // Playing the help audio is expected to switch music off, which the Session page's switch
        // shows at the end.
        tap("Play the help audio");
        tap("Watch the intro video");
        // The intro video plays in a dialog, so the newest dialog must be showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        back();
        tap("Session");

        assertFalse(((Switch) activity.findViewById(R.id.swMusic)).isChecked());
    }

    @Test
    public void supportDialsAndMailsWithAppVersion() {
        tap("Support");
        tap("+1-555-0100");
        // getNextStartedActivity removes the intent it returns, so the next call below sees only
        // the mail intent.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1-555-0100", dial.getDataString());

        tap("support@example.com");
        // The started intent wraps the mail intent as EXTRA_INTENT, as a chooser does; the inner
        // one carries the address and body.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@example.com", mail.getDataString());
        // The mail body must include the app version so support knows which build wrote it.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(" version: 1.0"));
    }

    @Test
    public void versionPageShowsScannedSensorAndSavesSwitches() {
        // Set before the Version page opens, so its scan finds this sensor client.
        BaseActivity.rxBleClient = new EarSensor();
        tap("Version");
        tap("Scan for sensor");
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.vgList)).performItemClick(null, 0, 0);
        idle();
        // Firmware and battery come from the sensor picked in the scan dialog, filled in after the
        // looper is drained.
        assertEquals("Firmware: 1.1.3", ((TextView) activity.findViewById(R.id.txtSensorFirmware)).getText().toString());
        assertEquals("Battery: 80%", ((TextView) activity.findViewById(R.id.txtSensorBattery)).getText().toString());
        assertEquals("App version: 1.0", ((TextView) activity.findViewById(R.id.txtAppVersion)).getText().toString());
        tap("Classroom mode");
        tap("Attach session logs");
        back();

        // As the session and its report read them.
        SensorPreference saved = SensorPreference.getInstance().readPreference(BaseActivity.getSharedPreference());
        assertTrue(saved.classroomMode);
        assertTrue(saved.shareLog);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsPagesBesideTheList() {
        // On a screen at least 600dp wide, the Session page already fills the items pane at start,
        // without any tap.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.vgSettingItems) instanceof SettingsSessionFragment);
        tap("Sharing");

        // After a tap both panes hold fragments: the page title on the left of the items and the
        // Sharing page itself.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.vgSettingsTitle) instanceof SettingTitleFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.vgSettingItems) instanceof SettingsSharingFragment);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void recreatedScreenShowsEachPaneOnce() {
        // Recreating restores the saved fragments; adding fresh ones again in onCreate as well
        // would leave two in a pane.
        controller.recreate();
        // The old instance is destroyed by recreate, so the field must follow the new one.
        activity = controller.get();
        idle();

        int titles = 0, items = 0;
        // Counts the fragments by the container they sit in; each pane must hold exactly one.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.vgSettingsTitle) titles++;
            if (f.getId() == R.id.vgSettingItems) items++;
        }
        assertEquals(1, titles);
        assertEquals(1, items);
    }
}
