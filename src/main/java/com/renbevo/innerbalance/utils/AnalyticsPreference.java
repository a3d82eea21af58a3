/*
 * Holds one process-wide instance of the analytics settings, namely the time of the last tracked
 * user-settings event, stored as JSON in SharedPreferences. getInstance creates default values on
 * demand, readPreference replaces the shared instance with the saved values, and savePreference
 * writes the current values back.
 */
package com.renbevo.innerbalance.utils;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

/**
 * Analytics preferences, stored as JSON under the class name.
 */
public class AnalyticsPreference {

    /**
     * readPreference reassigns this field, so an instance obtained earlier from getInstance is no
     * longer the shared one after a read.
     */
    static AnalyticsPreference sharingPreference;

    public static AnalyticsPreference getInstance() {
        if (sharingPreference == null) {
            sharingPreference = new AnalyticsPreference();
        }
        return sharingPreference;
    }

    //Time of last Analytics Track event for User settings change 
    @Expose
    public long last_user_setting_event_time = 0;

    public void savePreference(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        GsonBuilder builder = new GsonBuilder();
        // Only @Expose fields are serialized, so a new field without the annotation is neither
        // saved nor restored.
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        String json = gson.toJson(this);
        // Stored under the simple class name, so renaming the class leaves earlier saved data
        // unread; commit writes synchronously.
        prefsEditor.putString(getClass().getSimpleName(), json);
        prefsEditor.commit();
    }

    public AnalyticsPreference readPreference(SharedPreferences sharedPreferences) {

        Gson gson;

        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        gson = builder.create();


        // A missing key yields an empty string, which Gson parses to null, so the default-instance
        // branch below runs.
        String json = sharedPreferences.getString(getClass().getSimpleName(), "");
        AnalyticsPreference anPrefernce = gson.fromJson(json, getClass());
        if (anPrefernce != null) {
            sharingPreference = anPrefernce;
        } else {
            sharingPreference = new AnalyticsPreference();
        }

        return sharingPreference;
    }
}
