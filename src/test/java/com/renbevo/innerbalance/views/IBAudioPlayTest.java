/*
 * Builds MainActivity, switches the session timer preference on, and drives the layout's
 * IBAudioPlay view straight into RUNNING, checking that a timer is created.
 */
package com.renbevo.innerbalance.views;

import static org.junit.Assert.assertNotNull;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.utils.SessionPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions.SessionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IBAudioPlayTest {

    @Test
    public void runningWithoutInitiatedStartsTheSessionTimer() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SessionPreference pref = SessionPreference.getInstance().readPreference(BaseActivity.getSharedPreference());
        // timerOn is saved to the shared preferences before the view is taken from the activity's
        // layout and changes state.
        pref.timerOn = true;
        pref.savePreference(BaseActivity.getSharedPreference());
        IBAudioPlay audioPlay = controller.get().findViewById(R.id.IBAudioPlay);

        // RUNNING is reached with no earlier initiated state.
        audioPlay.onStateChange(SessionState.RUNNING);

        assertNotNull(audioPlay.timer);
        // The view is moved to STOPPED, and then the activity is torn down before the test ends.
        audioPlay.onStateChange(SessionState.STOPPED);
        controller.pause().stop().destroy();
    }
}
