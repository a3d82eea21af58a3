/*
 * Robolectric tests of weekly reminders on the settings' Reminders page. openReminders allows
 * exact alarms, opens SettingsActivity and taps into Reminders. setReminder then fills in and
 * saves the editor, and the tests read the resulting alarms from the ShadowAlarmManager of the
 * same application. Besides checking the alarms and the stored Reminder rows, the tests fire an
 * alarm to check its notification, send a boot broadcast to check that stored reminders are
 * scheduled again, and run a full reset. The reset test uses the FinishEndsRun shadow so that the
 * restart ends in an exception the test catches.
 */
package com.renbevo.innerbalance.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TimePicker;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.SettingsActivity;
import com.renbevo.innerbalance.activities.SplashActivity;
import com.renbevo.innerbalance.models.Reminder;
import com.renbevo.innerbalance.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Weekly reminders set and deleted on the settings' Reminders page, the alarm's notification, and
 * the alarms set again after a reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRemindersTest {

    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private AlarmManager alarmManager;

    @Before
    public void openReminders() {
        // The user has allowed exact alarms, without which the editor doesn't open.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Taken from the application, so its shadow lists the alarms the app schedules.
        alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        // Every test starts on the Reminders page.
        tap("Reminders");
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void tap(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view showing the text; if no view shows it, get(0) throws.
        View view = found.get(0);
        // A touch on the text goes to the clickable row around it.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs the click's queued work so the next page is in place for the following lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The editor keeps the last ticks while the app runs, so each day is set as wanted.
    private void setReminder(boolean... sundayToSaturday) {
        // Opens the editor for a new reminder.
        tap("Add a reminder");
        TimePicker picker = activity.findViewById(R.id.timer_weekly);
        // Sets 7:30 on the 24-hour clock, the time that assertMondayThursdayAlarms expects.
        picker.setHour(7);
        picker.setMinute(30);
        // Ordered Sunday first to match the parameter; passing fewer than seven values makes the
        // loop throw.
        int[] days = {R.id.sunday, R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday};
        for (int i = 0; i < days.length; i++) {
            ((CheckBox) activity.findViewById(days[i])).setChecked(sundayToSaturday[i]);
        }
        // Saves the reminder, which schedules one alarm for each ticked day.
        activity.findViewById(R.id.weeklyRemainder).performClick();
        // The editor closes itself when its "created" message goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private void setMondayThursdayReminder() {
        setReminder(false, true, false, false, true, false, false);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    // Each alarm is the next Monday or Thursday at 7:30: ahead, and within a week (and an hour
    // of a clock change).
    private void assertMondayThursdayAlarms() {
        // One alarm for each ticked day: Monday and Thursday.
        assertEquals(2, alarms().size());
        for (ScheduledAlarm alarm : alarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            int day = at.get(Calendar.DAY_OF_WEEK);
            assertTrue(day == Calendar.MONDAY || day == Calendar.THURSDAY);
            assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, at.get(Calendar.MINUTE));
            long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
            // (7·24 + 1) hours = 169 h = 608,400,000 ms, a week plus an hour for a clock change.
            assertTrue(ahead > 0 && ahead <= (7 * 24 + 1) * 3600 * 1000L);
        }
    }

    @Test
    public void weeklyReminderSchedulesTickedDaysAndIsStored() {
        setMondayThursdayReminder();

        assertMondayThursdayAlarms();
        List<Reminder> reminders = Reminder.getRemainders();
        assertEquals(1, reminders.size());
        // The days are stored as text, with each day name mapped to true or false.
        assertTrue(reminders.get(0).dayOfWeek.contains("\"Monday\":true"));
        assertTrue(reminders.get(0).dayOfWeek.contains("\"Tuesday\":false"));
        // Listed, with "Add a reminder" still below for a second one: two rows and the footer.
        setMondayThursdayReminder();
        // Counts the laid-out children: two reminder rows and the footer.
        assertEquals(3, ((ListView) activity.findViewById(R.id.remainderList)).getChildCount());
    }

    @Test
    public void sundayReminderComesWithinAWeekWhereWeeksStartOnMonday() {
        Locale locale = Locale.getDefault();
        // A locale whose weeks start on Monday; the default is restored in finally so the change
        // cannot carry into other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            setReminder(true, false, false, false, false, false, false);
        } finally {
            Locale.setDefault(locale);
        }

        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().get(0).getTriggerAtMs());
        assertEquals(Calendar.SUNDAY, at.get(Calendar.DAY_OF_WEEK));
        // Sunday, the last day of such a week, must still fall within the coming week.
        long ahead = alarms().get(0).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= (7 * 24 + 1) * 3600 * 1000L);
    }

    @Test
    public void deletingReminderCancelsItsAlarms() {
        // Every day: those before today go a week on.
        setReminder(true, true, true, true, true, true, true);
        // Seven ticked days give seven alarms.
        assertEquals(7, alarms().size());

        ListView list = activity.findViewById(R.id.remainderList);
        // Deleting the only reminder must cancel all seven alarms and remove its row.
        list.getChildAt(0).findViewById(R.id.remainderDeleteLayout).performClick();

        assertEquals(0, alarms().size());
        assertEquals(0, Reminder.getCount());
    }

    @Test
    public void firedAlarmShowsReminderNotification() {
        setMondayThursdayReminder();

        // Fires the first scheduled alarm; idling lets the app handle it and post the
        // notification.
        shadowOf(alarmManager).fireAlarm(alarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shadowOf(shown).getContentText().toString().startsWith("Take a moment to find your "));
    }

    @Test
    public void rebootSetsStoredRemindersAgain() {
        setMondayThursdayReminder();
        // Walks a copy of the list, so cancelling does not change the list being read.
        for (ScheduledAlarm alarm : new ArrayList<>(alarms())) {
            alarmManager.cancel(alarm.operation);
        }

        // With every alarm cancelled, the alarms checked below must come from the stored
        // reminders.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertMondayThursdayAlarms();
    }

    /**
     * Reset's restart ends the process with System.exit right after finish(); here finish() ends
     * the test's run of it instead.
     */
    @Implements(Activity.class)
    public static class FinishEndsRun extends ShadowActivity {
        @Implementation
        protected void finish() {
            super.finish();
            // Stops the caller at finish(), so nothing after that call runs;
            // resetWipesDataCancelsAlarmsAndRestarts catches the exception.
            throw new IllegalStateException("restarting");
        }
    }

    @Test
    @Config(shadows = FinishEndsRun.class)
    public void resetWipesDataCancelsAlarmsAndRestarts() {
        setMondayThursdayReminder();
        // Goes back from Reminders to the settings list that holds Reset.
        activity.onBackPressed();
        tap("Reset");
        tap("Reset all data");
        try {
            // btnRight confirms the reset; the run ends at finish() with the shadow's exception,
            // and its message is checked.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
        } catch (IllegalStateException restarting) {
            assertEquals("restarting", restarting.getMessage());
        }

        assertEquals(0, alarms().size());
        assertEquals(0, Reminder.getCount());
        // One user remains after the wipe.
        assertEquals(1, User.getCount());
        // The restart is recorded as the next started activity and must target SplashActivity.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // NEW_TASK combined with CLEAR_TASK starts the splash screen in a fresh task and drops the
        // old screens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }
}
