/*
 * Lets the user pick a time and add it as a daily reminder. The picker's change listener keeps
 * time_str as 12-hour text. Tapping the daily reminder view uses that text, or the picker's
 * current time if it never changed, and appends "<time> - Every day" to MainActivity's shared
 * reminder list. A centred white Snackbar then confirms the new reminder.
 */
package com.renbevo.innerbalance.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SettingsRemainderDailyFragment extends Fragment {
    TimePicker timePicker;
    TextView dailyRemainder;
    /**
     * Stays null until the picker time changes or a daily reminder is added.
     */
    String time_str;

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup vg, Bundle b)    {
        View rootView = inf.inflate(R.layout.fragment_setremainders, vg, false);

        timePicker = (TimePicker) rootView.findViewById(R.id.timer);
        timePicker.setOnTimeChangedListener(new  TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                try {
                    // Converts 24-hour picker values to 12-hour text, e.g. 13 and 5 give "13:05",
                    // then "1:05 PM". With h the hour runs 1 to 12, so midnight becomes "12:00 AM".
                    // The AM/PM marker follows the default locale.
                    String _24HourTime = String.valueOf(hourOfDay)+":"+String.format("%02d", minute);
                    SimpleDateFormat _24HourSDF = new SimpleDateFormat("H:mm");
                    SimpleDateFormat _12HourSDF = new SimpleDateFormat("h:mm a");
                    Date _24HourDt = _24HourSDF.parse(_24HourTime);
                    time_str =_12HourSDF.format(_24HourDt);
                }catch (Exception e){e.printStackTrace();}
            }
        });

        dailyRemainder = (TextView) rootView.findViewById(R.id.dailyRemainder);
        dailyRemainder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a change event the picker's initial time is formatted the same way, e.g.
                // 7:30 in the picker gives "7:30 AM".
                if (time_str == null) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                    time_str = new SimpleDateFormat("h:mm a").format(cal.getTime());
                }
                // Each tap appends another entry, so tapping twice with the same time adds it
                // twice.
                MainActivity.remainder.add(time_str + " - " + "Every day");
                Snackbar snackbar =Snackbar.make(rootView, getResources().getString(R.string.reminder_created), Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                // The message view is looked up by the material library's id so its text can be
                // centred and coloured white.
                TextView textView = (TextView) snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView.setTextColor(Color.WHITE);
                snackbar.show();

            }
        });

        return rootView;
    }
    
}
