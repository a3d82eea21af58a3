/*
 * Keeps five boolean flags, all false by default, in a shared instance stored as JSON in
 * SharedPreferences under the key "SharingPreference". getInstance lazily creates it,
 * savePreference writes the exposed fields of the object it is called on, and readPreference
 * replaces the shared instance with the stored copy or a new default one.
 */
package com.renbevo.innerbalance.utils;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

public class SharingPreference {
    static SharingPreference sharingPreference;

    @Expose
    public boolean achievementShown = false;

    @Expose
    public boolean averageCoherenceShown = false;

    @Expose
    public boolean coherencePercentagesShown = false;

    @Expose
    public boolean sessionLengthShown = false;

    @Expose
    public boolean sessionLevelShown = false;

    public static SharingPreference getInstance() {
        if (sharingPreference == null) {
            sharingPreference = new SharingPreference();
        }

        return sharingPreference;
    }

    public void savePreference(SharedPreferences prefs) {

        SharedPreferences.Editor prefsEditor = prefs.edit();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();

        String json = gson.toJson(this);
        prefsEditor.putString(this.getClass().getSimpleName(), json);
        // commit writes synchronously, so the value is stored by the time savePreference returns.
        prefsEditor.commit();
    }

    public SharingPreference readPreference(SharedPreferences prefs) {

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();

        // An absent key gives an empty string, which Gson parses to null, leading to a default
        // instance.
        String json = prefs.getString(this.getClass().getSimpleName(), "");
        SharingPreference temp = gson.fromJson(json, this.getClass());

        if (temp != null) {
            sharingPreference = temp;
        } else {
            sharingPreference = new SharingPreference();
        }

        return sharingPreference;
    }
}
