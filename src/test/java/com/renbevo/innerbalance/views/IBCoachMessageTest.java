/*
 * Robolectric test of the coach message view inside a set-up MainActivity: each test feeds session
 * state changes and scored points to the view found by R.id.txtCoach and checks which message
 * array it holds.
 */
package com.renbevo.innerbalance.views;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.renbevo.hmbase.Elapsed;
import com.renbevo.hmbase.Point;
import com.renbevo.hmbase.RBG;
import com.renbevo.hmbase.Score;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.utils.UserPrefDefinitions.SessionState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IBCoachMessageTest {

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final IBCoachMessage coach = controller.get().findViewById(R.id.txtCoach);

    @After
    public void closeMainScreen() {
        controller.pause().stop().destroy();
    }

    /**
     * Only the coherence varies; the other score values are zero or unset, with a 16-entry zero
     * array.
     */
    private static Point scored(double coherence) {
        return new Point(new Elapsed(), new Score(RBG.Unset, 0, 0, coherence, 0, new double[16]));
    }

    /**
     * Coherence that stays low over several scores brings the extended low-coherence coaching.
     */
    @Test
    public void sameBandScoresShowExtendedCoaching() {
        coach.onStateChange(SessionState.INITIATED);
        coach.onStateChange(SessionState.RUNNING);
        // Two scores of the same low coherence, 0.1, follow the session start.
        coach.onDataReceived(scored(0.1), null);
        coach.onDataReceived(scored(0.1), null);

        // assertSame checks the very array object, not equal contents.
        assertSame(coach.extRedMessageArray, coach.curArray);
    }

    /**
     * A session that ended without data queues the welcome list; a new session drops it.
     */
    @Test
    public void newSessionDropsTheQueuedWelcome() {
        coach.onStateChange(SessionState.INITIATED);
        coach.onStateChange(SessionState.STOPPED);
        coach.onStateChange(SessionState.INITIATED);

        assertNull(coach.nextArray);
    }
}
