/*
 * Checks that the static stateAudio flag survives a save and a read of SessionDisplayPreference
 * through the IBSETTINGS preferences, and resets the flag after each test.
 */
package com.renbevo.innerbalance.utils;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionDisplayPreferenceTest {

    // The field is static, so it would outlive this test.
    @After
    public void unmute() {
        SessionDisplayPreference.stateAudio = false;
    }

    @Test
    public void mutedSoundtrackStaysMutedAfterRestart() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("IBSETTINGS", Context.MODE_PRIVATE);
        SessionDisplayPreference.stateAudio = true;
        // The flag is true when saved, so the stored value is the muted one.
        SessionDisplayPreference.getInstance().savePreference(prefs);

        // A restart starts the static field from its default again.
        SessionDisplayPreference.stateAudio = false;
        // Reading must set the static field back from the stored value, turning false into true.
        SessionDisplayPreference.getInstance().readPreference(prefs);

        assertTrue(SessionDisplayPreference.stateAudio);
    }
}
