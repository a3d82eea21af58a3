/*
 * Runs whole sessions through MainActivity under Robolectric. The static BaseActivity.rxBleClient,
 * or the USB system service, is replaced by an EarSensor or UsbEarSensor that plays a given list
 * of beat intervals. Play is pressed and the main looper's clock is moved on in 100 ms steps. A
 * listener added to app.ibSensorDataListeners records when the session turns RUNNING and when each
 * scored point arrives; the tests compare those times, the saved Session's counts, the report's
 * texts and the alert shown. Every test opens the main screen first and closeMainScreen tears it
 * down, so a test that destroys the screen must build a new one.
 */
package com.renbevo.innerbalance.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.fragments.SessionReportFragment;
import com.renbevo.innerbalance.models.Session;
import com.renbevo.innerbalance.sensor.IBSensorDataListener;
import com.renbevo.innerbalance.utils.SensorPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions.SessionState;
import com.renbevo.sensorstub.EarSensor;
import com.renbevo.sensorstub.UsbEarSensor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Sessions as a user runs them: Play on the Session tab, pick the sensor the scan lists (or the
 * one on the USB cable is taken), and the stand-in sensor streams the PPG of a given heartbeat
 * series.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRunTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private IBApplication app;
    /**
     * Uptime of the last switch to RUNNING. It stays 0 until one happens, which is what
     * leavingTheScreenDuringTheUsbDelayDoesNotCrash polls for.
     */
    private long runningAt;
    /**
     * Uptime of every point whose score has a result, in arrival order.
     */
    private final List<Long> scoredAt = new ArrayList<>();

    /**
     * With no arguments the EarSensor gets no intervals, which the watchdog test relies on. The
     * sensor picked is the first row of the list dialog that Play opens.
     */
    private void startSession(int... beatIntervalsMs) {
        BaseActivity.rxBleClient = new EarSensor(beatIntervalsMs);
        openMainScreen();
        pressPlay();
        ListView sensors = ShadowDialog.getLatestDialog().findViewById(R.id.vgList);
        sensors.performItemClick(null, 0, 0);
        run(0.1);
    }

    private void openMainScreen() {
        // Animations would otherwise move the clock on at every frame they ask for.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (IBApplication) activity.getApplication();
        // Added before Play, so the first RUNNING change and the first score are not missed.
        app.ibSensorDataListeners.add(new IBSensorDataListener() {
            @Override
            public void onDataReceived(Point point, IBI ibi) {
                if (point.score().result) {
                    scoredAt.add(SystemClock.uptimeMillis());
                }
            }

            @Override
            public void onStateChange(SessionState state) {
                if (state == SessionState.RUNNING) {
                    runningAt = SystemClock.uptimeMillis();
                }
            }
        });
        run(0.1);
    }

    // The report's shared instance outlives the test; it must not stay in a live screen.
    @After
    public void closeMainScreen() {
        controller.pause().stop().destroy();
    }

    /**
     * Takes seconds × 10 steps of 100 ms each, running whatever falls due in each step. A part
     * step rounds up: run(0.05) still moves 100 ms, and run(0.4) moves 400 ms.
     */
    private void run(double seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void pressPlay() {
        activity.findViewById(R.id.btnPlay).performClick();
        run(0.1);
    }

    // Starts a session on a USB ear sensor.
    private void startOnUsb() {
        openMainScreen();
        // Installed as the app's USB system service before Play, so Play finds a sensor on the
        // cable.
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService(Context.USB_SERVICE, new UsbEarSensor(app, beats(40, null, true)));
        pressPlay(); // asks for the USB permission
        pressPlay(); // brings back the controls
        pressPlay();
    }

    // The same button stops a session.
    private void pressStop() {
        pressPlay();
    }

    private String reportText(int id) {
        SessionReportFragment report = (SessionReportFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SessionReportFragment");
        return ((TextView) report.getView().findViewById(id)).getText().toString();
    }

    /**
     * Coherent intervals are 1000 + 150·sin(2π·0.1·t) ms, with t the elapsed seconds, so the first
     * is 1000 ms and they swing between 850 and 1150 over a ten-second breath. Otherwise each
     * interval is 750 plus 0 to 199 ms from random, which must then be non-null.
     */
    private static int[] beats(int count, Random random, boolean coherent) {
        int[] beats = new int[count];
        double t = 0;
        for (int i = 0; i < count; i++) {
            // Coherent: the heart rate follows slow breathing, six breaths a minute.
            beats[i] = coherent ? (int) (1000 + 150 * Math.sin(2 * Math.PI * 0.1 * t)) : 750 + random.nextInt(200);
            t += beats[i] / 1000.0;
        }
        return beats;
    }

    @Test
    public void coherentRhythmRunsScoresSavesAndReportsHighCoherence() {
        // 80 coherent intervals last about 80 s, longer than the 60 s run, so the sensor is still
        // sending when Stop is pressed.
        startSession(beats(80, null, true));
        assertEquals(SessionState.INITIATED, app.getSessionState());
        run(60);
        assertEquals(SessionState.RUNNING, app.getSessionState());
        pressStop();

        assertEquals(SessionState.STOPPED, app.getSessionState());
        assertTrue(scoredAt.get(0) - runningAt >= 20000);
        for (int i = 1; i < scoredAt.size(); i++) {
            assertEquals(5000, scoredAt.get(i) - scoredAt.get(i - 1));
        }
        // The stored session must hold one coherence score, one zone score and one entrainment
        // parameter per scored point, and one artifact flag per sampled interval.
        Session session = Session.fetchSessions(app.session.session_uuid);
        assertEquals(scoredAt.size(), session.fetchCoherenceScoresCount());
        assertEquals(scoredAt.size(), session.fetchZoneScoresCount());
        assertEquals(scoredAt.size(), session.fetchEntrainmentParametersCount());
        assertEquals(session.fetchSampledIBIsCount(), session.fetchArtifactFlagsCount());
        assertTrue(session.fetchLiveIBICount() > 40);
        assertEquals(100f, session.pct_high, 0);
        assertEquals("100%", reportText(R.id.txtCohHigh));
        assertTrue(Double.parseDouble(reportText(R.id.txtCoherence)) > 3);
    }

    @Test
    public void irregularRhythmScoresLow() {
        // A fixed seed keeps the irregular 750–949 ms intervals the same on every run.
        startSession(beats(80, new Random(7), false));
        run(60);
        pressStop();

        assertTrue(Double.parseDouble(reportText(R.id.txtCoherence)) < 1);
    }

    @Test
    public void sharingASignedInUsersResultAttachesTheSessionLogs() {
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("IBSETTINGS", 0);
        SensorPreference preference = SensorPreference.getInstance().readPreference(settings);
        // Saved before the screen opens, so the session is run with log sharing already on.
        preference.shareLog = true;
        preference.savePreference(settings);
        startSession(beats(40, null, true));
        run(30);
        pressStop();
        // Makes the user count as signed in for the share that follows.
        app.user.user_uuid = "u1";

        ((SessionReportFragment) activity.getSupportFragmentManager().findFragmentByTag("SessionReportFragment"))
                .getView().findViewById(R.id.btnShare).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT, and that intent's
        // EXTRA_STREAM lists the attached log files.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> logs = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(7, logs.size());
        assertTrue(logs.get(0).toString().startsWith("content://com.renbevo.innerbalance.provider/"));
    }

    @Test
    public void sensorFallingSilentEndsSessionWithNoPulseMessage() {
        // 40 coherent intervals run out about 40 s in, so within the 70 s run the sensor falls
        // silent after scores have already been saved.
        startSession(beats(40, null, true));
        run(70);

        assertEquals(SessionState.STOPPED, app.getSessionState());
        assertTrue(Session.fetchSessions(app.session.session_uuid).fetchCoherenceScoresCount() > 0);
        // The mood asked after the session, then the report tells why it ended.
        activity.getSupportFragmentManager().findFragmentByTag("MoodSelectorFragment").getView()
                .findViewById(R.id.btnDone).performClick();
        run(0.1);
        assertEquals(activity.getString(R.string.sensor_update_no_pulse),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString());
    }

    @Test
    public void watchdogStopsSessionWhenNoDataComes() {
        // No intervals are given, so no beat ever arrives; 21 s is long enough for the watchdog to
        // stop the session.
        startSession();
        run(21);

        assertEquals(SessionState.STOPPED, app.getSessionState());
        // A session that got no data is not kept: app.session is cleared and nothing is stored.
        assertNull(app.session);
        assertEquals(0, Session.fetchSessions().size());
        assertEquals(activity.getString(R.string.sensor_update_no_pulse),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString());
    }

    @Test
    public void sensorOnUsbIsUsedShowsPulseFor15sAndIsSavedAsUsb() {
        startOnUsb();
        assertTrue(BaseActivity.isUSBConnected);
        run(10);
        View pulse = activity.findViewById(R.id.vgPulse), hrv = activity.findViewById(R.id.vgHrv);
        // Runs up to 14.8 s after RUNNING; if 10.3 s have already passed, that is 4.5 s, or 45
        // steps. Just before 15 s the pulse view is shown and the HRV view hidden; 0.4 s later,
        // past 15 s, the HRV view is visible.
        run((runningAt + 14800 - SystemClock.uptimeMillis()) / 1000.0);
        assertEquals(View.VISIBLE, pulse.getVisibility());
        assertEquals(View.INVISIBLE, hrv.getVisibility());
        run(0.4);
        assertEquals(View.VISIBLE, hrv.getVisibility()); // fading in over the pulse
        pressStop();

        Session session = Session.fetchSessions(app.session.session_uuid);
        // The saved session keeps the sensor type and version values this test expects for the USB
        // sensor.
        assertEquals(9, session.sensor_type_id);
        assertEquals("3.0.0", session.updated_sensor_version);
    }

    @Test
    public void leavingTheScreenDuringTheUsbDelayDoesNotCrash() {
        startOnUsb();
        // Polls in 100 ms steps, at most 100 of them (10 s), until the session turns RUNNING.
        for (int i = 0; i < 100 && runningAt == 0; i++) {
            run(0.1);
        }
        assertTrue(runningAt > 0);

        // The screen is destroyed while the USB delay is still pending, then 16 s pass so any
        // delayed work runs against the destroyed screen; the test passes by not throwing.
        controller.pause().stop().destroy();
        run(16);
        // A live screen for closeMainScreen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    // A tab switch detaches the session views while the session goes on; they must still see it run.
    @Test
    public void sessionGoesOnWhileAnotherTabIsShown() {
        startSession(beats(80, null, true));
        // 30 s of beats arrive while tab 1 is shown, and the 80 intervals last well past that.
        MainActivity.tabHost.setCurrentTab(1);
        run(30);

        assertEquals(SessionState.RUNNING, app.getSessionState());
    }

    // Turning the screen builds a new main screen; the old one's session views stop listening.
    @Test
    public void turnedScreenLetsGoOfItsOldSessionViews() {
        openMainScreen();
        // Kept before the turn, so the old instances can be looked up in the listener set
        // afterwards.
        View liveValues = activity.findViewById(R.id.vgLiveValues), pacer = activity.findViewById(R.id.vgPacer);
        View hrvMini = activity.findViewById(R.id.chartHRVMini), audio = activity.findViewById(R.id.IBAudioPlay);
        View mandala = activity.findViewById(R.id.vMandala), egg = activity.findViewById(R.id.vmEggTimer);
        // Proves the old mandala and egg timer did register, so the assertFalse checks below mean
        // they were removed, not that they were never added.
        assertTrue(mandala != null && app.ibSensorDataListeners.contains(mandala) && app.ibSensorDataListeners.contains(egg));
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity, so controller.get() returns the new screen,
        // which closeMainScreen then tears down.
        controller.configurationChange(turned);
        activity = controller.get();

        assertFalse(app.ibSensorDataListeners.contains(liveValues));
        assertFalse(app.ibSensorDataListeners.contains(pacer));
        assertFalse(app.ibSensorDataListeners.contains(hrvMini));
        assertFalse(app.ibSensorDataListeners.contains(audio));
        assertFalse(app.ibSensorDataListeners.contains(mandala));
        assertFalse(app.ibSensorDataListeners.contains(egg));
    }
}
