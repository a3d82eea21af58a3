/*
 * Re-creates reminder alarms after the device restarts, because alarms set through AlarmManager do
 * not survive a reboot. For each stored reminder it reads the hour and minute, parses the weekday
 * flags from JSON, and sets one alarm for each enabled day at that time. setAlarm gives every
 * alarm its own intent action, so several alarms can exist side by side under one request code.
 */
package com.renbevo.innerbalance.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renbevo.innerbalance.fragments.SettingsRemainderWeeklyFragment;
import com.renbevo.innerbalance.models.Reminder;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast delivered to this receiver is ignored.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            for (Reminder reminder : Reminder.getRemainders()) {
                int hrs = reminder.date.getHours();
                int mins = reminder.date.getMinutes();

                // Starts empty, so a reminder whose weekday JSON fails to parse sets no alarms,
                // and the loop goes on to the next reminder.
                boolean[] daysOfWeek = new boolean[0];
                try {
                    JSONArray jsonArray = new JSONArray(reminder.dayOfWeek);
                    // Only the first object of the array is read, and all seven day keys must be
                    // present; a missing key makes getBoolean throw, and that reminder is skipped.
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    daysOfWeek = new boolean[]{
                            jsonObject.getBoolean("Sunday"),
                            jsonObject.getBoolean("Monday"),
                            jsonObject.getBoolean("Tuesday"),
                            jsonObject.getBoolean("Wednesday"),
                            jsonObject.getBoolean("Thursday"),
                            jsonObject.getBoolean("Friday"),
                            jsonObject.getBoolean("Saturday")
                    };
                } catch (Exception e) {
                    e.printStackTrace();
                }


                for (int i = 0; i < daysOfWeek.length; i++) {
                    if (daysOfWeek[i]) {
                        Calendar calendar = Calendar.getInstance();
                        // Index 0 is Sunday, so i + 1 runs from Calendar.SUNDAY (1) to
                        // Calendar.SATURDAY (7); for example, the Wednesday flag at index 3 sets
                        // DAY_OF_WEEK to 4.
                        calendar.set(Calendar.DAY_OF_WEEK, (i + 1));
                        calendar.set(Calendar.HOUR_OF_DAY, hrs);
                        calendar.set(Calendar.MINUTE, mins);
                        calendar.set(Calendar.SECOND, 0);
                        // As when the reminder was set: a time already past this week goes a week
                        // on, rather than firing at once.
                        SettingsRemainderWeeklyFragment.moveToNextWeekIfPast(calendar);
                        setAlarm(context, calendar);
                    }
                }
            }
        }
    }

    private void setAlarm(Context context, Calendar cal) {
        long time;
        time = cal.getTimeInMillis();

        Intent intent = new Intent(context, RemainderReceiver.class);
        cal.setTimeZone(TimeZone.getDefault());
        TimeZone timeZone = TimeZone.getDefault();
        // PendingIntents whose intents differ only in extras count as the same one, but a
        // different action makes a distinct one; using the alarm's date text as the action keeps
        // alarms for different days from replacing each other under the shared request code.
        intent.setAction(cal.getTime() + "");
        PendingIntent pendingIntent;
        // From Android 12, every PendingIntent must declare whether it is mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, 1212, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 1212, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time and wakes the device; set schedules a single firing.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

}
