/*
 * Robolectric tests of the Review tab of MainActivity, driven as a user would drive it. Each test
 * gets a fresh activity from openMainScreen, stores Session rows straight into the database with
 * store, switches tabs with openTab, and reads list rows through the adapter. Work that the tab
 * hands to other threads, such as report scoring and chart data, is awaited with waitFor, which
 * polls and keeps draining the main looper. The helpers and sync constants are static and
 * package-visible, and closeMainScreen ends the activity after each test.
 */
package com.renbevo.innerbalance.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.models.Session;
import com.renbevo.innerbalance.utils.UserPrefDefinitions.sync_status;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.NumberRange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * The Review tab as a user works it: the history list, a session's report, the progress charts.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewTabTest {

    /**
     * The sync states as the ints that Session keeps in sync_status_2.
     */
    static final int SYNCED = sync_status.object_synced.getValue();
    static final int MODIFIED = sync_status.object_modifed.getValue();
    static final int CREATED = sync_status.object_created.getValue();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private IBApplication app;

    @Before
    public void openMainScreen() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (IBApplication) activity.getApplication();
    }

    @After
    public void closeMainScreen() {
        // Ends the screen's lifecycle after each test, so the next test builds its own.
        controller.pause().stop().destroy();
    }

    static void idle() {
        // Runs everything posted to the main looper so far, including results posted back from
        // other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // For work the screens hand to other threads (report scoring, chart data, database queue, HTTP).
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times, 25 ms apart, for about 10 seconds in all, and idles the main
        // looper each round so results posted from other threads are delivered.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        // Checks once more after the loop, so a timeout fails the test instead of passing quietly.
        assertTrue(done.getAsBoolean());
    }

    static void openTab(int tab, int reviewTab) {
        // Tab indexes follow the tab widget's order; in these tests tab 1 is the Review tab.
        MainActivity.tabHost.getTabWidget().getChildTabViewAt(tab).performClick();
        idle();
        // A negative reviewTab stops at the main tab; otherwise the Review tab's own tab host,
        // which exists once that tab is shown, is switched as well.
        if (reviewTab >= 0) {
            ReviewFragment.tabHost_review.getTabWidget().getChildTabViewAt(reviewTab).performClick();
            idle();
        }
    }

    // A finished session as a run or a sync stores it.
    static Session store(IBApplication app, String uuid, long date, long length, double coherence, int achievement, int syncStatus) {
        Session session = new Session();
        session.session_uuid = uuid;
        session.user = app.user;
        session.challengeLevel = 1;
        // Start and creation share the date and the end is the date plus the length, so the date
        // column and the length agree.
        session.date_created = session.ibi_start_time = date;
        session.ibi_end_time = date + length;
        session.session_length = length;
        session.avg_coh_score = coherence;
        session.achievement = achievement;
        session.sync_status_2 = syncStatus;
        session.save();
        return session;
    }

    static View row(MainActivity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // A null convertView makes the adapter build a fresh row, so the row reflects the
        // adapter's current order and data even if the list has not laid it out.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String achievements() {
        StringBuilder column = new StringBuilder();
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Joins the achievement text of every row in list order, for example "120,300,50".
            column.append(i > 0 ? "," : "").append(text(row(activity, R.id.listView, i), R.id.txtachievement_review));
        }
        return column.toString();
    }

    @Test
    public void historyIsSortedByTheClickedColumnAndTheSameColumnFlipsIt() {
        store(app, "a", 1_600_000_000L, 300, 2.0, 50, SYNCED);
        store(app, "b", 1_650_000_000L, 120, 5.5, 300, SYNCED);
        store(app, "c", 1_700_000_000L, 600, 1.0, 120, SYNCED);
        openTab(1, 0);
        // The default order is newest first: c (1_700_000_000), then b, then a, which gives the
        // achievements 120, 300 and 50.
        assertEquals("120,300,50", achievements());

        // A first click on a column sorts it descending: 300, 120, 50.
        activity.findViewById(R.id.rbAchievement).performClick();
        assertEquals("300,120,50", achievements());
        activity.findViewById(R.id.rbAchievement).performClick();
        assertEquals("50,120,300", achievements());
        // Another column keeps the direction.
        activity.findViewById(R.id.rbLength).performClick();
        // Sorting by length keeps the ascending direction: b (120), a (300), c (600), so the
        // achievements read 300, 50, 120.
        assertEquals("300,50,120", achievements());
        // Row 0 is b, whose length of 120 shows as 02:00.
        assertEquals("02:00", text(row(activity, R.id.listView, 0), R.id.txtlength_review));
    }

    @Test
    public void aSessionFromTheServerIsScoredWhenOpenedAndBothKindsAreDeleted() throws Exception {
        Session fromServer = store(app, "server", 1_700_000_000L, 300, 3.2, 180, SYNCED);
        StringBuilder sampled = new StringBuilder("[");
        // Builds 600 sampled intervals from 1000 + 150·sin(0.1·π·i), so they swing between about
        // 850 and 1150 with a period of 20 samples.
        for (int i = 0; i < 600; i++) {
            sampled.append(i > 0 ? "," : "").append((int) (1000 + 150 * Math.sin(2 * Math.PI * 0.1 * i / 2)));
        }
        fromServer.rawSampledIBIs = sampled.append("]").toString();
        // Four live intervals of 800 ms give 60000 / 800 = 75 BPM, the average expected below.
        fromServer.rawLiveIBIs = "[800,800,800,800]";
        fromServer.save();
        store(app, "local", 1_600_000_000L, 60, 1.0, 10, CREATED);
        openTab(1, 0);

        // Row 0 is the server session, the newer of the two.
        row(activity, R.id.listView, 0).findViewById(R.id.vgItem).performClick();
        idle();
        assertEquals("180", ((TextView) activity.findViewById(R.id.txtAchievement)).getText().toString());
        assertEquals("75", ((TextView) activity.findViewById(R.id.txtAvgBPM)).getText().toString());
        waitFor(() -> activity.findViewById(R.id.vgCharts).getVisibility() == View.VISIBLE);
        // Opening the report scores the session on another thread and stores coherence scores for
        // it.
        waitFor(() -> Session.fetchSessions("server").fetchCoherenceScoresCount() > 0);
        // The 600 sampled values end up stored one by one, and the raw JSON text is cleared once
        // it has been parsed.
        assertEquals(600, fromServer.fetchSampledIBIsCount());
        assertNull(Session.fetchSessions("server").rawSampledIBIs);

        activity.findViewById(R.id.vgBack).performClick();
        idle();
        // Row 1, the local session, is deleted first, so row 0 still points at the server session
        // for the second delete.
        row(activity, R.id.listView, 1).findViewById(R.id.vgDelete).performClick();
        row(activity, R.id.listView, 0).findViewById(R.id.vgDelete).performClick();
        // Never synced: gone; synced: kept, flagged for the server.
        assertNull(Session.fetchSessions("local"));
        assertEquals(1, Session.fetchSessions("server").is_deleted);
        assertEquals(MODIFIED, Session.fetchSessions("server").sync_status_2);
        // The count drops to 0 even though the server session is still stored, flagged as deleted.
        assertEquals("0", ((TextView) activity.findViewById(R.id.txtSessionCount)).getText().toString());
    }

    @Test
    public void aServerSessionWithoutLiveIntervalsOpensWithNoAverage() {
        Session fromServer = store(app, "server", 1_700_000_000L, 300, 3.2, 180, SYNCED);
        // An empty live-interval list leaves no beats to average, and the report shows 0.
        fromServer.rawLiveIBIs = "[]";
        fromServer.save();
        openTab(1, 0);

        row(activity, R.id.listView, 0).findViewById(R.id.vgItem).performClick();
        idle();
        assertEquals("180", ((TextView) activity.findViewById(R.id.txtAchievement)).getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.txtAvgBPM)).getText().toString());
    }

    private ChartView chart(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void progressChartsShowAServerSessionWithoutLiveIntervals() throws Exception {
        Session fromServer = store(app, "server", 1_700_000_000L, 300, 3.2, 180, SYNCED);
        fromServer.rawLiveIBIs = "[]";
        fromServer.save();
        // Opens the progress charts, which are the Review tab's second inner tab.
        openTab(1, 1);

        // The progress bar hides once the chart data built on another thread is shown.
        waitFor(() -> activity.findViewById(R.id.pbProcess).getVisibility() == View.GONE);
        assertEquals(1, chart(R.id.avgBPMChart).getShinobiChart().getSeries().size());
    }

    @Test
    public void progressChartsHoldTheStoredSessions() throws Exception {
        // Four live intervals of 1000 ms give 60 BPM, and the newer session's stored 70 is the
        // other end of the BPM axis checked below.
        Session older = store(app, "older", 1_672_600_000L, 600, 3.0, 100, SYNCED);
        // Stored from the server without its average BPM: recomputed from the live IBIs.
        older.rawLiveIBIs = "[1000,1000,1000,1000]";
        older.save();
        Session newer = store(app, "newer", 1_705_000_000L, 300, 6.2, 250, SYNCED);
        newer.avg_bpm = 70;
        newer.save();
        openTab(1, 1);

        waitFor(() -> activity.findViewById(R.id.pbProcess).getVisibility() == View.GONE);
        // Each of the five charts shows one series for the two sessions.
        for (int id : new int[]{R.id.achievementChart, R.id.avgCohChart, R.id.avgBPMChart, R.id.minutesCohChart, R.id.challengeLevelChart}) {
            assertEquals(1, chart(id).getShinobiChart().getSeries().size());
        }
        // The BPM axis spans exactly the two averages, 60 to 70.
        NumberRange bpm = chart(R.id.avgBPMChart).getShinobiChart().getYAxis().getCurrentDisplayedRange();
        assertEquals(60, bpm.getMinimum(), 0);
        assertEquals(70, bpm.getMaximum(), 0);
        // The achievement axis spans 100 to 250, the two stored achievements.
        NumberRange achievement = chart(R.id.achievementChart).getShinobiChart().getYAxis().getCurrentDisplayedRange();
        assertEquals(100, achievement.getMinimum(), 0);
        assertEquals(250, achievement.getMaximum(), 0);
        // The coherence axis reaches the next whole number above the best average.
        assertEquals(7, chart(R.id.avgCohChart).getShinobiChart().getYAxis().getCurrentDisplayedRange().getMaximum(), 0);
        // The 60 recomputed for the older session is written back to storage off the main thread,
        // so the test waits for it.
        waitFor(() -> Session.fetchSessions("older").avg_bpm == 60);
    }

    @Test
    public void helpLeavesTheHistorySortedByTheChosenColumn() {
        store(app, "a", 1_600_000_000L, 300, 2.0, 50, SYNCED);
        store(app, "b", 1_650_000_000L, 120, 5.5, 300, SYNCED);
        store(app, "c", 1_700_000_000L, 600, 1.0, 120, SYNCED);
        openTab(1, 0);
        // Sorts by achievement, descending at 300, 120, 50, before help is opened.
        activity.findViewById(R.id.rbAchievement).performClick();

        // Opens help over the sorted list; after idling, the order must be unchanged.
        MainActivity.helpButton.performClick();
        idle();
        assertEquals("300,120,50", achievements());
        // The same column still flips the direction.
        activity.findViewById(R.id.rbAchievement).performClick();
        assertEquals("50,120,300", achievements());
    }

    @Test
    public void progressChartsAreShownAgainWhenThePartlyCoveredScreenResumes() throws Exception {
        store(app, "older", 1_672_600_000L, 600, 3.0, 100, SYNCED);
        store(app, "newer", 1_705_000_000L, 300, 6.2, 250, SYNCED);
        openTab(1, 1);
        waitFor(() -> activity.findViewById(R.id.pbProcess).getVisibility() == View.GONE);

        // Pausing and resuming without stopping stands for a screen that another window partly
        // covers; the charts must be shown again afterwards.
        controller.pause().resume();
        idle();
        for (int id : new int[]{R.id.achievementChart, R.id.avgCohChart, R.id.avgBPMChart, R.id.minutesCohChart, R.id.challengeLevelChart}) {
            assertEquals(1, chart(id).getShinobiChart().getSeries().size());
        }
    }
}
