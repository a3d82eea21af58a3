/*
 * Robolectric test of the API executor's journal sync state: it stores a user with a token and two
 * journal entries, starts an upstream journal sync and follows isJournalInSync until the uploads
 * end.
 */
package com.renbevo.innerbalance.webapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renbevo.innerbalance.IBApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IBAPIExecutorTest {

    // Two journal uploads in flight read as a journal sync running, and as none once both end
    // (here without a server, so both fail).
    @Test
    public void journalUploadsInFlightShowAsSyncing() throws InterruptedException {
        IBApplication app = (IBApplication) RuntimeEnvironment.getApplication();
        app.user.user_uuid = "u1";
        app.user.userToken = "token";
        app.user.insert();
        app.user.createJournalEntry().insert();
        app.user.createJournalEntry().insert();
        IBAPIExecutor executor = IBAPIExecutor.getInstance(app);
        executor.getAPIInterface();

        executor.startSync(IBAPIExecutor.SYNC_JOURNAL, IBAPIExecutor.SYNC_UPSTREAM);
        // Checked straight after startSync, before the loop below idles the main looper.
        assertTrue(executor.isJournalInSync());

        // Polls at most 100 times, 50 ms apart, so about 5 seconds; idling the main looper each
        // time lets callbacks posted there run, and the loop ends early once no sync is in
        // progress.
        for (int i = 0; i < 100 && executor.isSyncInProgress(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(executor.isJournalInSync());
    }
}
