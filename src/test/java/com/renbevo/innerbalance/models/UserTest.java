/*
 * Saves a user, marks it active in the IBSETTINGS preferences and loads it back through a fresh
 * User; then points the active uuid at a missing row and checks that the receiver itself is
 * returned.
 */
package com.renbevo.innerbalance.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Test
    public void activeUserIsSavedAndLoadedBack() {
        SharedPreferences sp = RuntimeEnvironment.getApplication()
                .getSharedPreferences("IBSETTINGS", Context.MODE_PRIVATE);
        User user = new User();
        user.user_uuid = "u-1";
        user.email = "a@example.com";
        user.isDefaultUser = true;
        user.save();
        user.saveAsActiveUser(sp);

        // A blank User loads the active one by the uuid kept in the preferences, bringing back its
        // email and default flag.
        User active = new User().loadAsActiveUser(sp);
        assertEquals("a@example.com", active.email);
        assertTrue(active.isDefaultUser);

        // An active uuid with no row gives back the receiver.
        sp.edit().putString("User_Uuid", "gone").commit();
        User fallback = new User();
        assertSame(fallback, fallback.loadAsActiveUser(sp));
    }
}
