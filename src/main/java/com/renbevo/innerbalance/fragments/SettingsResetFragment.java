/*
 * Wipes all local app data after the user confirms, then relaunches the app from the splash
 * screen. Confirming first cancels each scheduled reminder alarm by rebuilding it from the stored
 * reminders. It then resets DBFlow, clears shared preferences, deletes every entry in the app data
 * directory except lib, and sets DBFlow up again. A fresh user is loaded and stored if absent,
 * savePlayStorePreference is called with 0, and the process is ended so no in-memory state
 * survives.
 */
package com.renbevo.innerbalance.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.SplashActivity;
import com.renbevo.innerbalance.models.Reminder;
import com.renbevo.innerbalance.models.User;
import com.renbevo.innerbalance.utils.SessionPreference;
import com.renbevo.innerbalance.views.IBPromptDialog;
import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsResetFragment extends Fragment {

    private static SettingsResetFragment settingsResetFragment;
    TextView txtReset;
    IBApplication ibApplication;
    SessionPreference sessionPreference;
    public static SettingsResetFragment getInstance() {
        if (settingsResetFragment == null) {
            settingsResetFragment = new SettingsResetFragment();
        }
        return settingsResetFragment;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final     View view = inflater.inflate(R.layout.fragment_settings_reset, container, false);
        txtReset =  (TextView) view.findViewById(R.id.settings_reset);

        // Holds the application object whose active user is replaced after the wipe.
        ibApplication = (IBApplication) getActivity().getApplication();
        txtReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        IBPromptDialog.showIBPromptDialog(R.string.Reset, R.string.InnerBalance_reset, R.string.Cancel, R.string.OK, new IBPromptDialog.IBPromptDialogActionListener() {
                            @Override
                            public void onIBPromptDialogActionPerformed(int actionID) {
                                // The left button does nothing. Only the right button runs the
                                // wipe.
                                if (actionID == IBPromptDialog.ACTION_BUTTON_LEFT) {
                                } else if (actionID == IBPromptDialog.ACTION_BUTTON_RIGHT) {
                                    // The alarms are found from the stored reminders, so
                                    // they are cancelled before the wipe.
                                    cancelAlarm();
                                    clearApplicationData();
                                    // Built after the wipe and the DBFlow re-init, so it reads the
                                    // settings and the database as they stand after clearing.
                                    ibApplication.user = new User().loadAsActiveUser(getActivity().getSharedPreferences("IBSETTINGS", Context.MODE_PRIVATE));
                                    BaseActivity baseActivity = (BaseActivity) getActivity();
                                    baseActivity.savePlayStorePreference(0);
                                    // Inserted only when absent, so a second row is not created
                                    // for the same user.
                                    if (!ibApplication.user.exists()) {
                                        ibApplication.user.insert();
                                    }
                                    restart();
                                }
                            }
                        }, getActivity());
                    }
                });

            }
        });


        BaseActivity baseActivity = (BaseActivity) getActivity();
        if(BaseActivity.isPhone()) {
            view.findViewById(R.id.vgBack_settings_reset).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.vgBack_settings_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;

    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Finds the app data directory as the parent of the cache directory and deletes each entry in
     * it, except lib, recursively. DBFlow is reset before the files go and set up again
     * afterwards, opening its databases at once so the user insert that follows has a live
     * database. commit writes synchronously, so the preferences are cleared before the directory
     * is deleted.
     */
    public void clearApplicationData() {
        FlowManager.reset();
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.getSharedPreference().edit().clear().commit();
        File cache = getActivity().getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                }
            }
        }
        FlowManager.init(new FlowConfig.Builder(getActivity()).openDatabasesOnInit(true).build());


    }


    /**
     * Starts the splash screen as the root of a new task, clearing the old task's activities, then
     * finishes this activity and ends the process with System.exit(0). This way, static state such
     * as the singleton fragments and DBFlow starts fresh on relaunch.
     */
    public void restart() {

        Intent intent = new Intent(getActivity(), SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
        java.lang.System.exit(0);

    }

    /**
     * Deletes depth-first, children before their directory, and stops to return false at the first
     * child that fails, leaving a partly emptied directory in place. A plain file skips the loop
     * and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }


    /**
     * For each stored reminder, rebuilds every flagged day's calendar the same way the weekly
     * screen did. It hands each one to SettingsRemainderWeeklyFragment.cancelAlarm, which applies
     * the same week shift and action text so the intent matches the armed alarm.
     */
    public void cancelAlarm() {
        boolean WeekList[];
        WeekList=new boolean[]{};
        List<Reminder>list = Reminder.getRemainders();
                for(int i=0;i<list.size();i++){
                    Reminder reminder = list.get(i);
                    // Hour and minute come back from the Date parsed from text such as 7:05 and
                    // are read in local time by the deprecated getters.
                    int hour = reminder.date.getHours();
                    int minute = reminder.date.getMinutes();


                    try {
                        // dayOfWeek holds the array text saved at creation. The flags are read
                        // Sunday first, so index j maps to Calendar day j + 1. If parsing fails,
                        // WeekList keeps the previous reminder's days, or the empty starting array
                        // for the first reminder, which skips the loop.
                        JSONArray jsonArray = new JSONArray(list.get(i).dayOfWeek.toString());
                        JSONObject res = jsonArray.getJSONObject(0);
                        boolean days_list[] = {res.getBoolean("Sunday"), res.getBoolean("Monday"), res.getBoolean("Tuesday"), res.getBoolean("Wednesday"), res.getBoolean("Thursday"), res.getBoolean("Friday"), res.getBoolean("Saturday")};
                        WeekList = days_list;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    for (int j = 0; j < WeekList.length; j++) {
                        if (WeekList[j]) {

                            // Each day starts from now, so DAY_OF_WEEK lands in the current week,
                            // as it did when the alarm was set.
                            Calendar targetCal = Calendar.getInstance();

                            targetCal.set(Calendar.DAY_OF_WEEK, j + 1);
                            targetCal.set(Calendar.HOUR_OF_DAY, hour);
                            targetCal.set(Calendar.MINUTE, minute);
                            targetCal.set(Calendar.SECOND, 0);

                            // getInstance may create the weekly fragment just for this call. Its
                            // cancelAlarm uses the context passed in, not the fragment's own
                            // activity.
                            SettingsRemainderWeeklyFragment.getInstance().cancelAlarm(getActivity(), targetCal);

                        }

                    }


                }

    }

}
