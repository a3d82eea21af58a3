/*
 * Keeps app-wide flags (startup dialog, first launch, first session) and a device UUID in one
 * shared instance, stored in SharedPreferences as JSON. readPreference loads the saved values into
 * the shared instance, or fresh defaults if none exist, and savePreference writes the current
 * values back.
 */
package com.renbevo.innerbalance.utils;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

/**
 * App preferences, stored as JSON under the class name.
 */
public class AppPreference {

    /**
     * Reassigned by readPreference, so call getInstance again after a read to get the loaded
     * values.
     */
    static AppPreference appPreference;

    public static AppPreference getInstance() {
        if (appPreference == null) {
            appPreference = new AppPreference();
        }
        return appPreference;
    }

    @Expose
    public boolean showStartUpDialog = true;

    @Expose
    public boolean isFirstLaunch = true;

    @Expose
    public boolean isFirstSession = true;

    /**
     * Starts empty; nothing in this class fills it in.
     */
    @Expose
    public String deviceUuid = "";

    public void savePreference(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        GsonBuilder builder = new GsonBuilder();
        // Fields without @Expose are skipped when saving and when reading.
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        String json = gson.toJson(this);
        // The key is the simple class name; a rename would leave the old entry unread.
        prefsEditor.putString(getClass().getSimpleName(), json);
        prefsEditor.commit();
    }

    public AppPreference readPreference(SharedPreferences sharedPreferences) {

        Gson gson;

        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        gson = builder.create();


        // With no saved entry, the empty default makes Gson return null, which selects the default
        // values below.
        String json = sharedPreferences.getString(getClass().getSimpleName(), "");
        AppPreference anPrefernce = gson.fromJson(json, getClass());
        if (anPrefernce != null) {
            appPreference = anPrefernce;
        } else {
            appPreference = new AppPreference();
        }

        return appPreference;
    }
}
