/*
 * Robolectric tests of the settings' Login and sync page, run against the test server through
 * helpers inherited from CloudTestBase (signIn, api, server, waitFor, alertMessage). Each test
 * signs in first, then opens the page with openLoginAndSync inside try-with-resources, so the
 * screen is destroyed when the test ends. Clicks run on the main looper, but logout and sync
 * finish on other threads, so their results are awaited with waitFor before any assertion. The
 * tests cover logging out, a two-way sync gated by the Wi-Fi-only switch, and an account that the
 * server removes while it is signed in.
 */
package com.renbevo.innerbalance.fragments;

import static com.renbevo.innerbalance.utils.UserPrefDefinitions.sync_status.object_created;
import static com.renbevo.innerbalance.utils.UserPrefDefinitions.sync_status.object_modifed;
import static com.renbevo.innerbalance.utils.UserPrefDefinitions.sync_status.object_synced;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.renbevo.innerbalance.CloudTestBase;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.SettingsActivity;
import com.renbevo.innerbalance.models.JournalEntry;
import com.renbevo.innerbalance.models.Session;
import com.renbevo.innerbalance.models.User;
import com.renbevo.innerbalance.webapi.IBAPIExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginAndSyncFragmentTest extends CloudTestBase {

    // Closing the controller destroys the screen, which frees the settings' shared fragments.
    private ActivityController<SettingsActivity> openLoginAndSync() {
        // setup() takes the activity through create, start and resume, so the window and its rows
        // exist before they are searched.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        ArrayList<View> rows = new ArrayList<>();
        // Finds the row by its shown label; if no view carries the label, rows.get(0) throws and
        // the test fails here.
        controller.get().getWindow().getDecorView().findViewsWithText(rows, "Login and sync", View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        // Runs the work the click queued, such as the fragment change, so callers can look up the
        // page's views right away.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Builds an unsaved session with only the owner, uuid, end time and sync state set; callers
     * either save it or send its JSON.
     */
    private static Session session(User user, String uuid, int syncStatus) {
        Session session = new Session();
        session.user = user;
        session.session_uuid = uuid;
        session.ibi_end_time = 1;
        session.sync_status_2 = syncStatus;
        return session;
    }

    @Test
    public void logOutLeavesTheGuest() throws Exception {
        signIn();
        try (ActivityController<SettingsActivity> settings = openLoginAndSync()) {
            settings.get().findViewById(R.id.txtLogout).performClick();
            // Logout finishes off the main thread, and the user uuid turns to "0" only once the
            // guest is in place.
            waitFor(() -> app.user.user_uuid.equals("0"));

            // The stored uuid key is removed, not merely given a new value.
            assertNull(prefs.getString("User_Uuid", null));
            assertEquals(View.VISIBLE, settings.get().findViewById(R.id.txtLogin).getVisibility());
        }
    }

    @Test
    public void syncUploadsWhatIsNewHereAndDownloadsWhatIsNewThere() throws Exception {
        User user = signIn();
        // Uploaded from another device of the account.
        api().writeSession(userUuid, json(session(user, "remote", 0).getSessionJSON())).execute();
        // The entry is sent to the server but never saved here, so finding it locally later proves
        // that it was downloaded.
        JournalEntry remoteEntry = user.createJournalEntry();
        api().writeJournalEntry(userUuid, json(remoteEntry.getJournalEntryJSON())).execute();
        // Made here.
        session(user, "local", object_created.getValue()).save();
        JournalEntry localEntry = user.createJournalEntry();
        localEntry.save();
        // Deleted here by an account that has logged out since: not this account's to send.
        User other = new User();
        other.user_uuid = "other";
        other.save();
        Session othersSession = session(other, "others", object_modifed.getValue());
        othersSession.is_deleted = 1;
        othersSession.save();

        try (ActivityController<SettingsActivity> settings = openLoginAndSync()) {
            View sync = settings.get().findViewById(R.id.settings_login_sync_text9);
            // With Wi-Fi-only on and the shadow reporting no Wi-Fi network, the first sync stops
            // with an alert before anything is transferred.
            settings.get().findViewById(R.id.swWifiOnly).performClick();
            sync.performClick();
            assertEquals(app.getString(R.string.Sync_failed_wifi_unavailable), alertMessage());

            ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
            // Reports a connected Wi-Fi network, so the second attempt passes the Wi-Fi check.
            shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            sync.performClick();
            // Waits until both remote items are stored locally and both local items are marked
            // synced.
            waitFor(() -> Session.fetchSessions("remote", userUuid) != null
                    && JournalEntry.getJournalEntry(remoteEntry.journal_uuid, userUuid) != null
                    && Session.fetchSessions("local", userUuid).sync_status_2 == object_synced.getValue()
                    && JournalEntry.getJournalEntry(localEntry.journal_uuid, userUuid).sync_status == object_synced.getValue());
            // The other account's session is checked only after the whole sync has ended, so a
            // late upload or removal cannot slip past the assertion.
            waitFor(() -> !IBAPIExecutor.getInstance(app).isSyncInProgress());
            assertNotNull(Session.fetchSessions("others", "other"));
            // Uploaded without a mood.
            assertEquals("NoMood", JournalEntry.getJournalEntry(remoteEntry.journal_uuid, userUuid).mood);
        }
    }

    @Test
    public void aRemovedAccountLeavesTheGuestOnScreen() throws Exception {
        signIn();
        try (ActivityController<SettingsActivity> settings = openLoginAndSync()) {
            // The account is removed on the server after sign-in, so the page still shows the
            // signed-in state when sync is tapped.
            server.removeAccount(EMAIL);
            settings.get().findViewById(R.id.settings_login_sync_text9).performClick();
            assertEquals(app.getString(R.string.gdpr_error), alertMessage());
            // Confirming the error dialog leads to the guest state that the assertions below
            // check.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();

            assertEquals("0", app.user.user_uuid);
            assertEquals(View.VISIBLE, settings.get().findViewById(R.id.txtLogin).getVisibility());
            assertEquals(View.GONE, settings.get().findViewById(R.id.vgSync).getVisibility());
        }
    }
}
