/*
 * Drives the sign-in screen against the cloud server that CloudTestBase starts. A correct password
 * makes that account the active user and uploads a journal entry written beforehand. A wrong
 * password, or a server that answers 200 with no body, shows the Unable_to_verify_account alert
 * and leaves the user uuid at "0". Each test fills the form through signIn, then waits on the main
 * looper, where the answers are handled.
 */
package com.renbevo.innerbalance.activities;

import static com.renbevo.innerbalance.utils.UserPrefDefinitions.sync_status.object_synced;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.renbevo.cloudstub.CloudServer;
import com.renbevo.innerbalance.CloudTestBase;
import com.renbevo.innerbalance.R;
import com.sun.net.httpserver.HttpServer;
import com.renbevo.innerbalance.models.JournalEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class HeartCloudActivityTest extends CloudTestBase {

    // Closed after the test: left alive, a later test's day/night change would recreate it.
    private ActivityController<HeartCloudActivity> controller;

    @After
    public void closeActivity() {
        controller.close();
    }

    /**
     * Builds and sets up a fresh screen, types the shared account's email and the given password,
     * and taps the sign-in group. The answer is not yet handled on return, so callers wait with
     * waitFor or alertMessage.
     */
    private HeartCloudActivity signIn(String password) {
        controller = Robolectric.buildActivity(HeartCloudActivity.class).setup();
        HeartCloudActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.txtEmail)).setText(EMAIL);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        activity.findViewById(R.id.vgSignIn).performClick();
        return activity;
    }

    @Test
    public void signInMakesTheAccountActiveAndSyncsWhatTheGuestWrote() throws Exception {
        // Written before sign-in, so the entry still belongs to the user the app started with.
        JournalEntry entry = app.user.createJournalEntry();
        entry.save();
        HeartCloudActivity activity = signIn(PASSWORD);
        // The screen finishes itself once sign-in succeeds, which marks when the result code and
        // the stored user can be read.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(EMAIL, app.user.email);
        assertEquals(userUuid, prefs.getString("User_Uuid", null));
        // The guest's entry is now the account's, and the sync after sign-in uploads it.
        waitFor(() -> JournalEntry.getJournalEntry(entry.journal_uuid, userUuid).sync_status == object_synced.getValue());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        HeartCloudActivity activity = signIn("not-the-password");

        assertEquals(activity.getString(R.string.Unable_to_verify_account), alertMessage());
        assertEquals("0", app.user.user_uuid);
    }

    @Test
    public void emptyAnswerToSignInIsReported() throws Exception {
        // The cloud stand-in always sends the account, so a server that answers 200 with no body
        // takes its port.
        server.stop();
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), CloudServer.DEFAULT_PORT), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 tells HttpServer to send no body, so the app gets a 200 with nothing
            // to parse.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            HeartCloudActivity activity = signIn(PASSWORD);

            assertEquals(activity.getString(R.string.Unable_to_verify_account), alertMessage());
            assertEquals("0", app.user.user_uuid);
        } finally {
            // Stopped in finally, so the port is free for the next test's server even when an
            // assertion fails.
            empty.stop(0);
        }
    }
}
