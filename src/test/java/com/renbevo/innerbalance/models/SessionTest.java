/*
 * Exercises Session rows through DBFlow. One test saves a session with an IBI row and two
 * coherence children, reads it back through the user's valid-sessions cursor, checks the count,
 * maximum and achievement queries, and checks that deleting it removes the children. The other
 * saves two sessions in an async transaction and checks that the success callback runs on the main
 * looper.
 */
package com.renbevo.innerbalance.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;
import com.raizlabs.android.dbflow.structure.database.transaction.ProcessModelTransaction;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.database.IBDatabase;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Each session gets an end time of 60 and the synced status; callers add only the scores they
     * check.
     */
    private static Session session(String uuid, User user) {
        Session session = new Session();
        session.session_uuid = uuid;
        session.user = user;
        session.ibi_end_time = 60;
        session.sync_status_2 = UserPrefDefinitions.sync_status.object_synced.getValue();
        return session;
    }

    @Test
    public void sessionAndChildRowsAreReadBackByTheReviewQueries() {
        User user = ((IBApplication) RuntimeEnvironment.getApplication()).user;
        Session session = session("s-1", user);
        session.avg_coh_score = 2.5;
        session.achievement = 7;
        session.save();
        // Children are created through the session so they belong to it; insert assigns the
        // generated id checked below.
        LiveIBI ibi = session.createLiveIBI();
        ibi.live_ibi = 812.7;
        ibi.insert();
        for (double score : new double[]{3.5, 1.5}) {
            CoherenceScore coherence = session.createCoherenceScore();
            coherence.cScore = score;
            coherence.insert();
        }
        assertTrue(ibi.id > 0);

        Cursor cursor = user.getValidSessionsCursor(Session_Table.avg_coh_score, false);
        assertTrue(cursor.moveToFirst());
        Session row = new Session();
        // The cursor row is loaded into a new Session through the model adapter, so the checks
        // below run on a copy read from the database, not on the saved instance.
        row.getModelAdapter().loadFromCursor(FlowCursor.from(cursor), row);
        cursor.close();
        assertEquals(2.5, row.avg_coh_score, 0);
        assertEquals(user.user_uuid, row.user.user_uuid);
        assertEquals(2, row.fetchCoherenceScoresCount());
        assertEquals(3.5, row.getMaxCoherenceScore(), 0);
        assertEquals(7, user.getOverallAchievement());

        // Deleting the copy read back also clears the coherence rows counted through the original
        // instance, and leaves the user with no sessions.
        row.delete();
        assertEquals(0, session.fetchCoherenceScoresCount());
        assertEquals(0, user.getSessionCount());
    }

    @Test
    public void asyncSaveReportsSuccessOnTheMainThread() throws InterruptedException {
        User user = ((IBApplication) RuntimeEnvironment.getApplication()).user;
        ArrayList<Session> sessions = new ArrayList<>(Arrays.asList(session("a", user), session("b", user)));
        final Looper[] callbackLooper = new Looper[1];
        FlowManager.getDatabase(IBDatabase.class).beginTransactionAsync(new ProcessModelTransaction.Builder<>(
                (ProcessModelTransaction.ProcessModel<Session>) (model, wrapper) -> model.save())
                .addAll(sessions).build())
                .error((transaction, error) -> { throw new AssertionError(error); })
                .success(transaction -> callbackLooper[0] = Looper.myLooper())
                .build().execute();

        // Polls up to 500 times at 10 ms, idling the main looper each time so a success callback
        // posted there can run.
        for (int i = 0; i < 500 && callbackLooper[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The callback's looper must be the main one, and both sessions must be saved.
        assertSame(Looper.getMainLooper(), callbackLooper[0]);
        assertEquals(2, user.getSessionCount());
    }
}
