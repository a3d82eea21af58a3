/*
 * Keeps tutorial and intro playback flags in a shared instance and saves them as JSON in
 * SharedPreferences under the key "SessionTutorialsPreference". getInstance lazily creates the
 * instance, savePreference writes the exposed fields of the object it is called on, and
 * readPreference replaces the shared instance with the stored copy.
 */
package com.renbevo.innerbalance.utils;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

public class SessionTutorialsPreference {
    static SessionTutorialsPreference sessionTutorialsPreference;

    @Expose
    public boolean playHMIntroOnStart = false;

    @Expose
    public boolean playIBInroOnStart = false;

    @Expose
    public boolean playHelpOnSessionStart = false;

    /**
     * The two ...Once flags start true, while the matching on-start flags start false.
     */
    @Expose
    public boolean playHMIntroOnStartOnce = true;

    @Expose
    public boolean playIBInroOnStartOnce = true;

    public static SessionTutorialsPreference getInstance() {
        if (sessionTutorialsPreference == null) {
            sessionTutorialsPreference = new SessionTutorialsPreference();
        }

        return sessionTutorialsPreference;
    }

    public void savePreference(SharedPreferences prefs) {

        SharedPreferences.Editor prefsEditor = prefs.edit();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();

        String json = gson.toJson(this);
        prefsEditor.putString(this.getClass().getSimpleName(), json);
        prefsEditor.commit();
    }

    public SessionTutorialsPreference readPreference(SharedPreferences prefs) {

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();

        // With no stored value the empty string parses to null and a fresh instance with these
        // defaults is used; the returned object, not the receiver, holds what was read.
        String json = prefs.getString(this.getClass().getSimpleName(), "");
        SessionTutorialsPreference temp = gson.fromJson(json, this.getClass());

        if (temp != null) {
            sessionTutorialsPreference = temp;
        } else {
            sessionTutorialsPreference = new SessionTutorialsPreference();
        }

        return sessionTutorialsPreference;
    }
}
