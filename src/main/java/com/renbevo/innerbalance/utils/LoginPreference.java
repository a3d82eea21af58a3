/*
 * Stores the Wi-Fi-only sync setting in one shared instance persisted as JSON in
 * SharedPreferences. readPreference loads the saved value into the shared instance, falling back
 * to false, and savePreference writes it back.
 */
package com.renbevo.innerbalance.utils;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

/**
 * Login preferences, stored as JSON under the class name.
 */
public class LoginPreference {

    /**
     * Reassigned by every readPreference call.
     */
    static LoginPreference loginPreference;

    public static LoginPreference getInstance() {
        if (loginPreference == null) {
            loginPreference = new LoginPreference();
        }
        return loginPreference;
    }

    @Expose
    public boolean wifiOnlySync = false;

    public void savePreference(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        GsonBuilder builder = new GsonBuilder();
        // Only @Expose fields take part in serialization.
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        String json = gson.toJson(this);
        // The key is the simple class name, and the write completes before this method returns.
        prefsEditor.putString(getClass().getSimpleName(), json);
        prefsEditor.commit();
    }

    public LoginPreference readPreference(SharedPreferences sharedPreferences) {

        Gson gson;

        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        gson = builder.create();


        // No saved entry gives an empty string, which parses to null and leads to a fresh default
        // instance.
        String json = sharedPreferences.getString(getClass().getSimpleName(), "");
        LoginPreference anPrefernce = gson.fromJson(json, getClass());
        if (anPrefernce != null) {
            loginPreference = anPrefernce;
        } else {
            loginPreference = new LoginPreference();
        }

        return loginPreference;
    }
}
