/*
 * Holds state for prompting the user to rate the app (time of the last prompt, a success count for
 * the prompt rule, and whether the user has been prompted), kept in one shared instance stored as
 * JSON. readPreference swaps in the saved copy, or defaults when nothing is saved, and
 * savePreference persists the current values.
 */
package com.renbevo.innerbalance.utils;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

/**
 * Hidden Preferences are defined here, stored as JSON under the class name.
 */
public class HiddenSystemPreference {

    /**
     * Replaced on each readPreference call, so hold onto getInstance results only until the next
     * read.
     */
    static HiddenSystemPreference sharingPreference;

    public static HiddenSystemPreference getInstance() {
        if (sharingPreference == null) {
            sharingPreference = new HiddenSystemPreference();
        }
        return sharingPreference;
    }

    @Expose
    public long userRatingLastPromptTime = 0;

    @Expose
    public int userRatingPromptRuleSuccess = 0;

    @Expose
    public boolean userRatingPrompted = false;

    public void savePreference(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        GsonBuilder builder = new GsonBuilder();
        // Non-@Expose fields are left out of the JSON in both directions.
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        String json = gson.toJson(this);
        // Saved under the class's simple name as the key; the write is synchronous.
        prefsEditor.putString(getClass().getSimpleName(), json);
        prefsEditor.commit();
    }

    public HiddenSystemPreference readPreference(SharedPreferences sharedPreferences) {

        Gson gson;

        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        gson = builder.create();


        // An absent entry reads as an empty string, which Gson turns into null, so the defaults
        // are used.
        String json = sharedPreferences.getString(getClass().getSimpleName(), "");
        HiddenSystemPreference anPrefernce = gson.fromJson(json, getClass());
        if (anPrefernce != null) {
            sharingPreference = anPrefernce;
        } else {
            sharingPreference = new HiddenSystemPreference();
        }

        return sharingPreference;
    }
}
