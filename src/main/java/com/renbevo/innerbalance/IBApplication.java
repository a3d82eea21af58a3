package com.renbevo.innerbalance;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.webkit.WebSettings;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.FirebaseApp;
import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.renbevo.innerbalance.models.Session;
import com.renbevo.innerbalance.models.User;
import com.renbevo.innerbalance.sensor.IBPulseListener;
import com.renbevo.innerbalance.sensor.IBSensorDataListener;
import com.renbevo.innerbalance.utils.SessionDisplayPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;
import com.renbevo.innerbalance.webapi.ServiceGenerator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the active user, the current session and its state, and the listeners that the session
 * views register for sensor data.
 */
public class IBApplication extends Application {

    public static AudioManager amanager;
    public static String userAgent;

    /**
     * Never null once onCreate has run: the active user, or the guest user "0".
     */
    public User user;

    /**
     * The running session, or the last one once it has stopped.
     */
    public Session session;

    // Listeners add and remove themselves while a dispatch may be running.
    public List<IBSensorDataListener> ibSensorDataListeners = new CopyOnWriteArrayList<>();
    public List<IBPulseListener> ibPulseListeners = new CopyOnWriteArrayList<>();

    private UserPrefDefinitions.SessionState sessionState = UserPrefDefinitions.SessionState.STOPPED;

    @Override
    public void onCreate() {
        super.onCreate();

        // Firebase takes its options from the string resources (res/values/firebase.xml).
        FirebaseApp.initializeApp(this);

        // The cloud API's address is a setting (res/values/settings.xml).
        ServiceGenerator.baseUrl = getString(R.string.api_base_url);

        FlowManager.init(new FlowConfig.Builder(this).openDatabasesOnInit(true).build());

        user = new User().loadAsActiveUser(getSharedPreferences("IBSETTINGS", Context.MODE_PRIVATE));
        if (!user.exists()) {
            user.insert();
        }

        // The appearance chosen in the display settings, as that page applies it.
        SessionDisplayPreference display = SessionDisplayPreference.getInstance().readPreference(getSharedPreferences("IBSETTINGS", Context.MODE_PRIVATE));
        SessionDisplayPreference.appearance_theme theme = display.appearanceTheme == SessionDisplayPreference.appearance_theme.theme_deviceSetting
                ? display.device_theme : display.appearanceTheme;
        AppCompatDelegate.setDefaultNightMode(theme == SessionDisplayPreference.appearance_theme.theme_dark ? AppCompatDelegate.MODE_NIGHT_YES
                : theme == SessionDisplayPreference.appearance_theme.theme_light ? AppCompatDelegate.MODE_NIGHT_NO
                : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        amanager = (AudioManager) getSystemService(AUDIO_SERVICE);
        userAgent = WebSettings.getDefaultUserAgent(this);
    }

    public UserPrefDefinitions.SessionState getSessionState() {
        return sessionState;
    }

    public void setSessionState(UserPrefDefinitions.SessionState sessionState) {
        this.sessionState = sessionState;
    }
}
