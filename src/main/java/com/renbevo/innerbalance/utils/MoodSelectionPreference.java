/*
 * Stores where the mood selection is shown (before a session, after a session, on a new journal
 * entry) in one shared instance persisted as JSON. By default only the before-session flag is off.
 * readPreference loads the saved flags into the shared instance, or defaults when none are saved,
 * and savePreference writes them back.
 */
package com.renbevo.innerbalance.utils;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

/**
 * Mood selection preferences, stored as JSON under the class name.
 */
public class MoodSelectionPreference {

    /**
     * readPreference replaces this object, so references taken before a read do not see the loaded
     * values.
     */
    static MoodSelectionPreference moodSelectionPreference;

    public static MoodSelectionPreference getInstance() {
        if (moodSelectionPreference == null) {
            moodSelectionPreference = new MoodSelectionPreference();
        }
        return moodSelectionPreference;
    }

    @Expose
    public boolean shownBeforeSession = false;

    @Expose
    public boolean shownAfterSession = true;

    @Expose
    public boolean shownOnNewJournalEntry = true;

    public void savePreference(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        GsonBuilder builder = new GsonBuilder();
        // Fields must carry @Expose to be saved or restored.
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        String json = gson.toJson(this);
        // The entry is keyed by the simple class name, so a rename orphans saved flags.
        prefsEditor.putString(getClass().getSimpleName(), json);
        prefsEditor.commit();
    }

    public MoodSelectionPreference readPreference(SharedPreferences sharedPreferences) {

        Gson gson;

        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        gson = builder.create();


        // An empty default means Gson returns null for a missing entry, which triggers the default
        // flags below.
        String json = sharedPreferences.getString(getClass().getSimpleName(), "");
        MoodSelectionPreference anPrefernce = gson.fromJson(json, getClass());
        if (anPrefernce != null) {
            moodSelectionPreference = anPrefernce;
        } else {
            moodSelectionPreference = new MoodSelectionPreference();
        }

        return moodSelectionPreference;
    }
}
