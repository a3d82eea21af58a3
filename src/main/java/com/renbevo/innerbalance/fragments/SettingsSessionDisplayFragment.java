/*
 * Lets the user choose which session views and panels are shown, pick a session colour theme from
 * five, and pick a light, dark or device-based appearance. onStart loads the
 * SessionDisplayPreference from the host activity's shared preferences, onResume copies it into
 * the switches and spinners, and onPause copies the widgets back and saves; onResume and onPause
 * dereference that object, so they depend on onStart having run first. Switch changes and
 * session-theme picks set static change flags on MainActivity, and the switch listener will not
 * let the four session-view switches all be off at once. An appearance pick is saved at once, sets
 * AppCompat's default night mode, sends a local "THEME" broadcast and sets an activity result.
 */
package com.renbevo.innerbalance.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.adapters.AppearanceAdapter;
import com.renbevo.innerbalance.adapters.ThemesSpinnerAdapter;
import com.renbevo.innerbalance.utils.SessionDisplayPreference;
import com.renbevo.innerbalance.views.IBAlertDialog;

/**
 * This fragment shows the settings options related to session display
 */

public class SettingsSessionDisplayFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * One shared instance, returned by getInstance(). Both spinner listeners reach the host
     * activity through the enclosing fragment, not through this field.
     */
    private static SettingsSessionDisplayFragment settingsSessionDisplayFragment;

    View view;
    Switch swMandala;
    Switch swChaser;
    Switch swMyInspiration;
    Switch swChartTab;
    Switch swCoach;
    Switch swMiniHRV;
    Switch swMiniBreathPacer;
    Spinner spinner_session;
    Spinner spinner_appearance;
    RelativeLayout Appearance_layout;
    TextView Apperance_Text;
    FragmentManager fragmentDisplayManager;
    public static String isNightMode;
    public  static int isModeValue;

    /**
     * Loaded in onStart; between onResume and onPause the widgets hold the live values, and
     * onPause writes them back here before saving.
     */
    SessionDisplayPreference sessionDisplayPreference;


    /**
     * Creates the instance lazily on the first call and returns that same one afterwards; the
     * public no-argument constructor stays because the framework recreates fragments through it.
     */
    public static SettingsSessionDisplayFragment getInstance(){
        if (settingsSessionDisplayFragment==null){
            settingsSessionDisplayFragment = new SettingsSessionDisplayFragment();
        }
        return settingsSessionDisplayFragment;
    }


    public SettingsSessionDisplayFragment() {

    }

    int nightModeFlags;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings_sesssion_display, container, false);

        BaseActivity activity = (BaseActivity) getActivity();
        // The back control is made visible only on phones; on other devices it keeps whatever
        // visibility the layout gives it.
        if(activity.isPhone()){
            view.findViewById(R.id.vgBack_settings_session_display).setVisibility(View.VISIBLE);
        }


        view.findViewById(R.id.vgBack_settings_session_display).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // On a Chromebook the appearance heading and row are hidden, but spinner_appearance is
        // still looked up and wired below, so its listener stays attached to a hidden view.
        if (BaseActivity.isChromebook) {
            Apperance_Text = (TextView) view.findViewById(R.id.settings_session_appearance);
            Appearance_layout = (RelativeLayout) view.findViewById(R.id.settings_session_appearance_layout);
            Apperance_Text.setVisibility(View.GONE);
            Appearance_layout.setVisibility(View.GONE);
        }

        spinner_session =  (Spinner)view.findViewById(R.id.spinner_session);
        spinner_appearance = (Spinner) view.findViewById(R.id.spinner_session_appearance);

        swMandala = view.findViewById(R.id.swMandala);
        swChaser = view.findViewById(R.id.swChaser);
        swMyInspiration = view.findViewById(R.id.swMyInspiration);
        swCoach = view.findViewById(R.id.swCoach);
        swMiniHRV = view.findViewById(R.id.swMiniHRV);
        swMiniBreathPacer = view.findViewById(R.id.swMiniBreathPacer);
        swChartTab = view.findViewById(R.id.swChart_tab);

        swMandala.setOnCheckedChangeListener(this);
        swChaser.setOnCheckedChangeListener(this);
        swMyInspiration.setOnCheckedChangeListener(this);
        swChartTab.setOnCheckedChangeListener(this);
        swCoach.setOnCheckedChangeListener(this);
        swMiniHRV.setOnCheckedChangeListener(this);
        swMiniBreathPacer.setOnCheckedChangeListener(this);
        // Spinner positions 0 to 4 here are read back through getTheme in onPause.
        spinner_session.setAdapter(new ThemesSpinnerAdapter(getActivity(),R.layout.spinner_row_custom_dialog));
        spinner_session.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any pick marks settings as changed, and if a language change is already pending
                // it also marks that a restart is required.
                MainActivity.isSettingsChanged = true;
                if (MainActivity.isLanguageSettingsChanged) {
                    MainActivity.isrestartRequiredChanged = true;
                }

                // "THEME" is sent through LocalBroadcastManager, so only receivers registered in
                // this app process get it.
                Intent intent = new Intent("THEME");
                // Broadcasts and reapplies day/night only when the host activity is present.
                if(getActivity() != null) {
                    LocalBroadcastManager.getInstance(((BaseActivity) getActivity()).getApplication()).sendBroadcast(intent);
                    ((BaseActivity) getActivity()).getDelegate().applyDayNight();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_appearance.setAdapter(new AppearanceAdapter(getActivity(), R.layout.spinner_appearance_custom_dialog));
        spinner_appearance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions are compared directly with the stored theme value, so the listener
                // returns early when the selection already matches what is saved, as when onResume
                // calls setSelection with the saved value.
                if (position == sessionDisplayPreference.appearanceTheme.getTheme_value())
                    return ;

                // Device setting takes a one-time snapshot of the system's night flag rather than
                // following it later: if the device is in dark mode now, device_theme becomes
                // theme_dark and the app is forced to MODE_NIGHT_YES.
                if(position == 0){
                    // Nothing else records the device's mode; the system's resources keep it
                    // whatever mode the app has forced.
                    sessionDisplayPreference.device_theme = (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                            ? SessionDisplayPreference.appearance_theme.theme_dark : SessionDisplayPreference.appearance_theme.theme_light;
                    sessionDisplayPreference.appearanceTheme = SessionDisplayPreference.appearance_theme.theme_deviceSetting;
                    // Saved right away instead of waiting for onPause, so the new appearance is
                    // already stored when the night mode and broadcast below take effect.
                    sessionDisplayPreference.savePreference(((BaseActivity) getActivity()).getSharedPreference());

                    if (sessionDisplayPreference.device_theme == SessionDisplayPreference.appearance_theme.theme_dark) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    }
                } else if(position == 1){
                    sessionDisplayPreference.appearanceTheme = SessionDisplayPreference.appearance_theme.theme_light;
                    sessionDisplayPreference.savePreference(((BaseActivity) getActivity()).getSharedPreference());
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                } else if(position == 2) {
                    sessionDisplayPreference.appearanceTheme = SessionDisplayPreference.appearance_theme.theme_dark;
                    sessionDisplayPreference.savePreference(((BaseActivity) getActivity()).getSharedPreference());
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }

                Intent intent = new Intent("THEME");
                LocalBroadcastManager.getInstance(((BaseActivity) getActivity()).getApplication()).sendBroadcast(intent);
                ((BaseActivity) getActivity()).getDelegate().applyDayNight();
                Intent dayNightIntent = new Intent();
                dayNightIntent.putExtra("APPLY_DATE_NIGHT", true);
                // The APPLY_DATE_NIGHT extra reaches a caller only if the host activity was
                // started for a result.
                getActivity().setResult(Activity.RESULT_OK, dayNightIntent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // setChecked calls onCheckedChanged whenever the loaded value differs from the current
        // state, so loading can also set the MainActivity change flags.
        swMandala.setChecked(sessionDisplayPreference.mandalaEnabled);
        swChaser.setChecked(sessionDisplayPreference.chaserEnabled);
        swMyInspiration.setChecked(sessionDisplayPreference.myInspirationEnabled);
        swChartTab.setChecked(sessionDisplayPreference.chartTabEnabled);
        swCoach.setChecked(sessionDisplayPreference.coachEnabled);
        swMiniHRV.setChecked(sessionDisplayPreference.miniHRVEnabled);
        swMiniBreathPacer.setChecked(sessionDisplayPreference.miniBreathPacerEnabled);

        // theme.getValue() is used directly as the spinner position; getTheme maps positions back
        // in the same order, 0 to 4.
        spinner_session.setSelection(sessionDisplayPreference.theme.getValue());
        spinner_appearance.setSelection(sessionDisplayPreference.appearanceTheme.getTheme_value());
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Maps a session spinner position to its colour theme; any other index, including
     * Spinner.INVALID_POSITION (-1) when nothing is selected, falls back to theme_default.
     */
    private SessionDisplayPreference.theme_color getTheme(int index) {
        switch (index){
            case 0:
                return SessionDisplayPreference.theme_color.theme_default;
            case 1:
                return SessionDisplayPreference.theme_color.theme_azure;
            case 2:
                return SessionDisplayPreference.theme_color.theme_cobalt;
            case 3:
                return SessionDisplayPreference.theme_color.theme_fuchsia;
            case 4:
                return SessionDisplayPreference.theme_color.theme_tangerine;
        }

      return SessionDisplayPreference.theme_color.theme_default;
    }

    @Override
    public void onPause() {
        super.onPause();

        sessionDisplayPreference.mandalaEnabled = swMandala.isChecked();
        sessionDisplayPreference.chaserEnabled = swChaser.isChecked();
        sessionDisplayPreference.myInspirationEnabled = swMyInspiration.isChecked();
        sessionDisplayPreference.coachEnabled = swCoach.isChecked();
        sessionDisplayPreference.miniHRVEnabled = swMiniHRV.isChecked();
        sessionDisplayPreference.chartTabEnabled = swChartTab.isChecked();
        sessionDisplayPreference.miniBreathPacerEnabled = swMiniBreathPacer.isChecked();

        // Both spinners are converted through index mappers, so an out-of-range or missing
        // selection is stored as the default theme and device setting.
        sessionDisplayPreference.theme = getTheme(spinner_session.getSelectedItemPosition());
        sessionDisplayPreference.appearanceTheme = getAppearanceTheme(spinner_appearance.getSelectedItemPosition());

        sessionDisplayPreference.savePreference(((BaseActivity) getActivity()).getSharedPreference());

    }

    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, so values saved elsewhere since the last pause appear on the
        // next resume.
        SessionDisplayPreference sdp = SessionDisplayPreference.getInstance();
        BaseActivity activity = (BaseActivity) getActivity();
        sessionDisplayPreference = sdp.readPreference(activity.getSharedPreference());


    }

    /**
     * Shared by all seven switches; only mandala, chaser, my inspiration and chart tab count
     * toward the at-least-one rule, so coach, mini HRV and mini breath pacer can all be off.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MainActivity.isSettingsChanged = true;
        if (MainActivity.isLanguageSettingsChanged) {
            MainActivity.isrestartRequiredChanged = true;
        }

        // Example: only mandala is on and the user turns it off, so all four are off, the dialog
        // shows, and setChecked(true) turns mandala back on; that fires this method again with one
        // switch on, so no second dialog appears.
        if( !swMandala.isChecked() && !swChaser.isChecked()
                && !swMyInspiration.isChecked() && ! swChartTab.isChecked()){
            IBAlertDialog.showIBAlertDialog(R.string.Oops, R.string.InnerBalance_requires_atleast_one_Session_view_to_be_active, getActivity());
            buttonView.setChecked(true);
        }
    }


    /**
     * Maps appearance spinner positions 0, 1 and 2 to device setting, light and dark; any other
     * index, including -1 for no selection, gives device setting.
     */
    private SessionDisplayPreference.appearance_theme getAppearanceTheme(int index) {
        switch (index) {
            case 0: return SessionDisplayPreference.appearance_theme.theme_deviceSetting;
            case 1: return SessionDisplayPreference.appearance_theme.theme_light;
            case 2: return SessionDisplayPreference.appearance_theme.theme_dark;

        }
        return SessionDisplayPreference.appearance_theme.theme_deviceSetting;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * On phones the given fragment replaces the title container with slide and fade animations;
     * elsewhere it replaces the item container, unless that exact instance is already shown there.
     * Both paths add the change to the back stack so Back reverses it.
     */
    public void replaceModeFragment(Fragment fragment) {
        fragmentDisplayManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transactionMode = fragmentDisplayManager.beginTransaction();
        if (BaseActivity.isPhone) {

            transactionMode.setCustomAnimations(R.anim.slide_in, R.anim.fade_in, R.anim.fade_out, R.anim.slide_out);
            transactionMode.replace(R.id.vgSettingsTitle, fragment);
            transactionMode.addToBackStack(null);
            transactionMode.commit();

        } else {

            if (getActivity().getSupportFragmentManager().findFragmentById(R.id.vgSettingItems) != fragment) {
                transactionMode.replace(R.id.vgSettingItems, fragment);
                transactionMode.addToBackStack(null);
                transactionMode.commit();
            }

        }
    }
}
