/*
 * Holds which session display panels are enabled, the chosen colour and appearance themes, and a
 * few review values, and stores them in SharedPreferences as JSON under the key
 * "SessionDisplayPreference". getInstance lazily creates a shared instance, readPreference swaps
 * in the stored copy or a fresh default, and savePreference writes the instance it is called on.
 */
package com.renbevo.innerbalance.utils;

import android.content.SharedPreferences;

import java.lang.reflect.Modifier;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

public class SessionDisplayPreference {
    /**
     * Each getValue equals the constant's ordinal, from 0 for theme_default through 4 for
     * theme_tangerine.
     */
    public enum theme_color {
        theme_default (0),
        theme_azure (1),
        theme_cobalt (2),
        theme_fuchsia (3),
        theme_tangerine (4);

        private int value;

        theme_color(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * theme_not_set carries -1, below the 0 to 2 of the other constants, and is the default for
     * both appearance fields.
     */
    public enum appearance_theme {
        theme_not_set(-1),
        theme_deviceSetting(0),
        theme_light(1),
        theme_dark(2);

        private int theme_value;

        appearance_theme(int theme_value) {
            this.theme_value = theme_value;
        }

        public int getTheme_value() {
            return theme_value;
        }
    }

    static SessionDisplayPreference sessionDisplayPreference;

    @Expose
    public boolean mandalaEnabled = true;

    @Expose
    public boolean chaserEnabled = true;

    @Expose
    public boolean myInspirationEnabled = true;

    @Expose
    public boolean coherenceAndHRVEnabled = true;

    @Expose
    public boolean specturmAndPulseEnabled = true;

    @Expose
    public boolean chartTabEnabled = true;

    @Expose
    public boolean coachEnabled = true;

    @Expose
    public boolean miniHRVEnabled = true;

    @Expose
    public boolean miniBreathPacerEnabled = true;

    @Expose
    public theme_color theme = theme_color.theme_default;

    @Expose
    public appearance_theme appearanceTheme = appearance_theme.theme_not_set;

    @Expose
    public appearance_theme device_theme = appearance_theme.theme_not_set;

    /**
     * Static, so it is shared by all instances; it is still serialized because the builders below
     * drop Gson's default exclusion of static fields.
     */
    @Expose
    public static boolean stateAudio;

    @Expose
    public long date_created_review = 0;

    @Expose
    public long length_review = 0;

    @Expose
    public float coherence_review = 0;

    @Expose
    public int achievement_review = 0;

    public static SessionDisplayPreference getInstance() {
        if (sessionDisplayPreference == null) {
            sessionDisplayPreference = new SessionDisplayPreference();
        }

        return sessionDisplayPreference;
    }

    public void savePreference(SharedPreferences prefs) {

        SharedPreferences.Editor prefsEditor = prefs.edit();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        // Passing only TRANSIENT replaces Gson's default exclusion of both static and transient
        // fields, so static fields marked @Expose, here stateAudio, are serialized, while the
        // unexposed static instance field still stays out.
        gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
        Gson gson = gsonBuilder.create();

        String json = gson.toJson(this);
        prefsEditor.putString(this.getClass().getSimpleName(), json);
        prefsEditor.commit();
    }

    public SessionDisplayPreference readPreference(SharedPreferences prefs) {

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        // Keep these options identical to savePreference so that the same set of fields is written
        // and read.
        gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
        Gson gson = gsonBuilder.create();

        String json = prefs.getString(this.getClass().getSimpleName(), "");
        // A missing key gives an empty string, which Gson parses to null, so the else branch falls
        // back to a new default instance.
        SessionDisplayPreference temp = gson.fromJson(json, this.getClass());

        if (temp != null) {
            sessionDisplayPreference = temp;
        } else {
            sessionDisplayPreference = new SessionDisplayPreference();
        }

        return sessionDisplayPreference;
    }

}
