/*
 * Lets the user pick a time and a set of weekdays, then saves a weekly reminder and schedules one
 * alarm per picked day. The time picker callback keeps the chosen hour, minute, display text and a
 * parsed Date in fields, and the checkbox callback flips that day's flag in a JSON object held as
 * the only element of a JSON array. The create button reads those fields back, builds a calendar
 * for each flagged day, pushes it a week ahead if it is already past, and arms an AlarmManager
 * broadcast to RemainderReceiver. Cancelling rebuilds the same intent from a day and time so that
 * it matches the armed alarm.
 */
package com.renbevo.innerbalance.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.models.Reminder;
import com.renbevo.innerbalance.services.RemainderReceiver;
import com.renbevo.innerbalance.views.IBAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsRemainderWeeklyFragment extends Fragment implements TimePicker.OnTimeChangedListener,CompoundButton.OnCheckedChangeListener {


    /**
     * H accepts one- or two-digit hours, which matches the unpadded hour text built in
     * onTimeChanged, such as 7:05 or 17:05.
     */
    final SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
    TimePicker timePicker;
    String time_str;
    Date dateObj;
    TextView weeklyRemainder;
    int days;
    int total_days[];
    /**
     * Backing field for getInstance, so every caller gets the same fragment object.
     */
    private static SettingsRemainderWeeklyFragment settingsRemainderWeeklyFragment;
    /**
     * Picked time in 24-hour form. It is copied from the picker on each change and read when the
     * alarm calendars are built.
     */
    int hour_alarm, minute_alarm;
    private NotificationCompat.Builder mNotificationBuilder;
    private int time;
    private Calendar calSet;
    JSONArray jsonArray;
    /**
     * Flags in Sunday-to-Saturday order, rebuilt from the JSON on each create click. Index m maps
     * to Calendar day m + 1.
     */
    boolean week_status[];
    JSONObject jsonObject;

    /**
     * Returns one shared instance kept in a static field. SettingsRemaindersFragment navigates to
     * it, and SettingsResetFragment calls cancelAlarm on it, which needs only the context it is
     * given.
     */
    public static com.renbevo.innerbalance.fragments.SettingsRemainderWeeklyFragment getInstance() {
        if (settingsRemainderWeeklyFragment == null) {
            settingsRemainderWeeklyFragment = new com.renbevo.innerbalance.fragments.SettingsRemainderWeeklyFragment();
        }
        return settingsRemainderWeeklyFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_setremainders_weekly, container, false);
        timePicker = (TimePicker) rootView.findViewById(R.id.timer_weekly);
        timePicker.setOnTimeChangedListener(this);
        weeklyRemainder = (TextView) rootView.findViewById(R.id.weeklyRemainder);

        try {
            total_days = new int[]{1, 2, 3, 4, 5, 6, 7};
        } catch (Exception ex){
            ex.printStackTrace();
        }

        mNotificationBuilder = new NotificationCompat.Builder(getActivity());
        jsonArray = new JSONArray();
        jsonObject = new JSONObject();
        // Every day starts as true, and a day changes only when its box fires onCheckedChanged, so
        // a day whose box is never toggled counts as picked. The object is stored at index 0, so
        // jsonArray.getJSONObject(0) and jsonObject are the same instance.
        try {
            jsonObject.put("Sunday", true);
            jsonObject.put("Monday", true);
            jsonObject.put("Tuesday", true);
            jsonObject.put("Wednesday", true);
            jsonObject.put("Thursday", true);
            jsonObject.put("Friday", true);
            jsonObject.put("Saturday", true);
            jsonArray.put(0, jsonObject);

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        CheckBox cb_sunday = rootView.findViewById(R.id.sunday);
        cb_sunday.setOnCheckedChangeListener(this);


        CheckBox cb_monday = rootView.findViewById(R.id.monday);
        cb_monday.setOnCheckedChangeListener(this);


        CheckBox cb_tuesday = rootView.findViewById(R.id.tuesday);
        cb_tuesday.setOnCheckedChangeListener(this);

        CheckBox cb_wednesday = rootView.findViewById(R.id.wednesday);
        cb_wednesday.setOnCheckedChangeListener(this);

        CheckBox cb_thursday = rootView.findViewById(R.id.thursday);
        cb_thursday.setOnCheckedChangeListener(this);

        CheckBox cb_friday = rootView.findViewById(R.id.friday);
        cb_friday.setOnCheckedChangeListener(this);

        CheckBox cb_saturday = rootView.findViewById(R.id.saturday);
        cb_saturday.setOnCheckedChangeListener(this);

        // Seeds hour_alarm, minute_alarm, time_str and dateObj from the picker's starting value,
        // because the listener fires only on change. getHour and getMinute exist from API 23;
        // older releases use the current-hour getters.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            onTimeChanged(timePicker, timePicker.getHour(), timePicker.getMinute());
        } else {
            onTimeChanged(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        }

        weeklyRemainder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the display text, such as 7:05, in a list held by MainActivity. This
                // runs on every click, before the days are checked.
                MainActivity.remainder.add(time_str);
                // The saved day field is the whole array as JSON text with one object of seven day
                // flags, which SettingsResetFragment parses back to cancel alarms.
                String dayOfWeek = jsonArray.toString();
                Reminder newRemainder = new Reminder();

                newRemainder.date = dateObj;
                newRemainder.dayOfWeek = dayOfWeek;
                    JSONObject res = null;
                    try {
                        res = jsonArray.getJSONObject(0);
                        // Reads the flags in Calendar order, where index 0 is Sunday and 6 is
                        // Saturday. A missing key throws before any alarm is set, and the outer
                        // catch ends the click with nothing saved.
                        boolean days_list[] = {res.getBoolean("Sunday"), res.getBoolean("Monday"), res.getBoolean("Tuesday"), res.getBoolean("Wednesday"), res.getBoolean("Thursday"), res.getBoolean("Friday"), res.getBoolean("Saturday")};
                        week_status = days_list;


                        // Set once any day is armed. It decides between showing the pick-a-day
                        // alert and saving the reminder.
                        Boolean isBreaked = false;


                        for (int m = 0; m < week_status.length; m++) {

                            if (week_status[m]) {

                                    // Each day starts from a fresh copy of now, so setting
                                    // DAY_OF_WEEK moves within the current calendar week. For
                                    // example, Tuesday is m = 2, which sets DAY_OF_WEEK to 3,
                                    // Calendar.TUESDAY.
                                    Calendar now = Calendar.getInstance();
                                    calSet = (Calendar) now.clone();
                                    calSet.set(Calendar.DAY_OF_WEEK, (m + 1));
                                    calSet.set(Calendar.HOUR_OF_DAY, hour_alarm);
                                    calSet.set(Calendar.MINUTE, minute_alarm);
                                    // Milliseconds keep their value from now. The action text
                                    // built in setAlarm comes from Date.toString, which shows only
                                    // whole seconds, so cancelAlarm still builds a matching
                                    // intent.
                                    calSet.set(Calendar.SECOND, 0);


                                    time = calSet.get(Calendar.MINUTE);

                                    // if the selected day and time are at or before the current day and time, schedule for a week later
                                    moveToNextWeekIfPast(calSet);


                                    setAlarm(calSet); // schedule the alarm
                                    isBreaked = true;
                            }


                        }

                        // With no day flagged, nothing was armed, so the reminder is not inserted
                        // and the screen stays open.
                        if (!isBreaked) {
                            IBAlertDialog.showIBAlertDialog(getResources().getString(R.string.Alert),getResources().getString(R.string.pick_day),getContext());
                        } else {
                            newRemainder.insert();

                            final Snackbar snack = Snackbar.make(rootView, getResources().getString(R.string.reminder_created),
                                    Snackbar.LENGTH_LONG);

                            // Centres the message and turns it white by reaching into the Material
                            // snackbar's text view through its library id.
                            final TextView bodyTextView = (TextView) snack.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                            bodyTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            bodyTextView.setTextColor(Color.WHITE);
                            snack.setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {

                                    // Leaves this screen when the message goes away, but only
                                    // while the fragment is still attached, since a detached
                                    // fragment has no activity.
                                    if (getActivity() != null) {
                                        try {
                                            getActivity().getSupportFragmentManager().popBackStack();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                }

                                @Override
                                public void onShown(Snackbar snackbar) {

                                }
                            }).show();
                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

        });


        // The back control is always shown on this screen and simply pops it.
        rootView.findViewById(R.id.vgBack_settings_remainder_time).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.vgBack_settings_remainder_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return rootView;
    }


    /**
     * Stores the picked time in three forms: raw hour and minute for the alarm calendar, text such
     * as 7:05 (hour unpadded, minute padded to two digits) for display, and a Date parsed from
     * that text. Parsing a time-only pattern gives a Date on the epoch day at that local time,
     * which SettingsResetFragment reads back with getHours and getMinutes.
     */
    @Override
    public void onTimeChanged(TimePicker timePicker, int selectedHour, int selectedMinute) {
        try {
            String time = "";
            String local = "";
            time = String.valueOf(selectedHour);
            hour_alarm = selectedHour;
            minute_alarm = selectedMinute;
            String s = String.format("%02d", selectedMinute);
            local = time.concat(":").concat(s);
            time_str = local;

            dateObj = sdf.parse(local);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Writes the box's checked state under its day name. Every day key is put in onCreateView, so
     * the has() branch is the one taken, and it writes into jsonObject itself because element 0 is
     * that object.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {

            case R.id.monday:
                try {
                    if (jsonObject.has("Monday")) {
                        jsonArray.getJSONObject(0).put("Monday", isChecked);
                    } else {
                        jsonObject.put("Monday", isChecked);
                        jsonArray.put(0, jsonObject);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case R.id.tuesday:
                try {
                    if (jsonObject.has("Tuesday")) {
                        jsonArray.getJSONObject(0).put("Tuesday", isChecked);
                    } else {
                        jsonObject.put("Tuesday", isChecked);
                        jsonArray.put(0, jsonObject);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case R.id.wednesday:
                try {
                    if (jsonObject.has("Wednesday")) {
                        jsonArray.getJSONObject(0).put("Wednesday", isChecked);
                    } else {
                        jsonObject.put("Wednesday", isChecked);
                        jsonArray.put(0, jsonObject);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.thursday:
                try {
                    if (jsonObject.has("Thursday")) {
                        jsonArray.getJSONObject(0).put("Thursday", isChecked);
                    } else {
                        jsonObject.put("Thursday", isChecked);
                        jsonArray.put(0, jsonObject);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.friday:
                try {
                    if (jsonObject.has("Friday")) {
                        jsonArray.getJSONObject(0).put("Friday", isChecked);
                    } else {
                        jsonObject.put("Friday", isChecked);
                        jsonArray.put(0, jsonObject);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.saturday:
                try {
                    if (jsonObject.has("Saturday")) {
                        jsonArray.getJSONObject(0).put("Saturday", isChecked);
                    } else {
                        jsonObject.put("Saturday", isChecked);
                        jsonArray.put(0, jsonObject);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.sunday:
                try {
                    if (jsonObject.has("Sunday")) {
                        jsonArray.getJSONObject(0).put("Sunday", isChecked);
                    } else {
                        jsonObject.put("Sunday", isChecked);
                        jsonArray.put(0, jsonObject);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

        }

    }

    /**
     * Arms a one-shot RTC_WAKEUP broadcast to RemainderReceiver at the calendar's time. Every
     * alarm shares request code 1212, so the action, set to the target's date text, is what keeps
     * each day's PendingIntent distinct; with the same action, a later alarm would replace an
     * earlier one.
     */
    private void setAlarm(Calendar targetCal) {
        long alarmTime = targetCal.getTimeInMillis();
        Intent intent = new Intent(getActivity(), RemainderReceiver.class);
        targetCal.setTimeZone(TimeZone.getDefault());
        TimeZone.getDefault();
        intent.setAction("" + targetCal.getTime());
        final PendingIntent pendingIntent;
        // When the app targets API 31 or later, a PendingIntent needs an explicit mutability flag
        // on those releases. Earlier releases use FLAG_UPDATE_CURRENT.
        if(Build.VERSION.SDK_INT >= 31){
            pendingIntent = PendingIntent.getBroadcast(getActivity(), 1212, intent, PendingIntent.FLAG_MUTABLE);

        } else{
            pendingIntent = PendingIntent.getBroadcast(getActivity(), 1212, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        }
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // set fires once. From API 19 the system may delay delivery to batch alarms.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
    }


    /**
     * Cancels one day's alarm by rebuilding the intent setAlarm used: the same receiver class,
     * request code 1212 and action text from the shifted date. AlarmManager.cancel matches on
     * these, so extras and flags need not match. The caller's calendar is changed in place.
     */
    public void cancelAlarm(Context context, Calendar targetCal) {
        // Callers give the day in the current week; a time already past was set a week on, as in
        // the create handler, and its action text tells that date.
        moveToNextWeekIfPast(targetCal);
        Intent intent = new Intent(context, RemainderReceiver.class);
        intent.setAction("" + targetCal.getTime());
        final PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT >= 31){
            pendingIntent = PendingIntent.getBroadcast(context, 1212, intent, PendingIntent.FLAG_MUTABLE);

        } else{
            pendingIntent = PendingIntent.getBroadcast(context, 1212, intent,  PendingIntent.FLAG_UPDATE_CURRENT);

        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * A day and time of this calendar week at or before now goes a week on. Setting, re-arming and
     * cancelling all use this, so their alarm times match.
     */
    public static void moveToNextWeekIfPast(Calendar cal) {
        Calendar now = Calendar.getInstance();
        // An equal time counts as past, so a time matching this very moment also moves a week on.
        // For example, on Wednesday at 10:00, Monday 09:00 lands two days back and becomes the
        // next Monday, while Friday 09:00 stays where it is.
        if (cal.compareTo(now) <= 0) {
            cal.add(Calendar.DATE, 7);
        }
    }
}
