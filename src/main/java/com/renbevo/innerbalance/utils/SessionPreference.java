/*
 * Holds audio, vibration, breath pacer, timer and inspiration-media session settings and stores
 * them as JSON in SharedPreferences under the key "SessionPreference". getInstance lazily creates
 * a shared instance; readPreference replaces it with the stored copy or a fresh default, and
 * savePreference writes the instance it is called on.
 */
package com.renbevo.innerbalance.utils;

import android.content.SharedPreferences;
import android.util.Range;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

public class SessionPreference {
    static SessionPreference sessionPreference;

    public final Range<Integer> volumeRange = new Range<>(0,100);
    public final Range<Integer> breathPacerRange = new Range<>(4,30);
    public final int maxChallengeLevel = 4;

    @Expose
    public boolean musicEnabled = false;

    @Expose
    public boolean vibrateStartEnabled = false;

    @Expose
    public boolean vibrateEndEnabled = false;

    @Expose
    public boolean vibrateChangeEnabled = false;

    @Expose
    public int musicVolume = 100;

    @Expose
    public String soundTrackPath = null;

    @Expose
    public boolean soundEffectsEnabled = true;

    @Expose
    public int soundEffectsVolume = 100;

    @Expose
    public boolean soundEffectsForCoherenceChangeOnly = false;

    @Expose
    public int challengeLevel = 1;

    @Expose
    public int breathPacerIntervalSeconds = 10;

    @Expose
    public boolean timerOn = false;

    @Expose
    public boolean timerStopsSession = false;

    @Expose
    public int timerIntervalMinutes = 5;

    @Expose
    public boolean inspirationMediaSoundEnabled = true;

    @Expose
    public String inspirationMediaPath = null;

    /**
     * Defaults to "image", while the other path fields start as null until set.
     */
    @Expose
    public String inspirationMediaPathType = "image";
    @Expose
    public String inspirationSoundtrackPath = null;

    public static SessionPreference getInstance() {
        if (sessionPreference == null) {
            sessionPreference = new SessionPreference();
        }

        return sessionPreference;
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

    public SessionPreference readPreference(SharedPreferences prefs) {

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();

        // An absent key reads as an empty string, which Gson turns into null, so a new default
        // instance is used instead.
        String json = prefs.getString(this.getClass().getSimpleName(), "");
        SessionPreference temp = gson.fromJson(json, this.getClass());

        if (temp != null) {
            sessionPreference = temp;
        } else {
            sessionPreference = new SessionPreference();
        }

        return sessionPreference;
    }
}
