/*
 * Drives MainActivity's signed-in tabs against a local CloudServer stub. Before each test the stub
 * starts with one account, the activity is built, and the user signs in through BaseActivity's API
 * client and is stored as the active user; afterwards both are torn down. Shared static helpers
 * come from ReviewTabTest. The tests cover awards won by an uploaded session, the URL the guides
 * tab loads, a journal refresh made with a token the stub never issued, and the alert and sign-out
 * after the account is removed on the stub.
 */
package com.renbevo.innerbalance.fragments;

import static com.renbevo.innerbalance.fragments.ReviewTabTest.SYNCED;
import static com.renbevo.innerbalance.fragments.ReviewTabTest.idle;
import static com.renbevo.innerbalance.fragments.ReviewTabTest.openTab;
import static com.renbevo.innerbalance.fragments.ReviewTabTest.store;
import static com.renbevo.innerbalance.fragments.ReviewTabTest.text;
import static com.renbevo.innerbalance.fragments.ReviewTabTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renbevo.cloudstub.CloudServer;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.adapters.AwardsAdapter;
import com.renbevo.innerbalance.models.User;
import com.renbevo.innerbalance.utils.CommonUtils;
import com.renbevo.innerbalance.views.IBAlertDialog;
import com.renbevo.innerbalance.webapi.IBAPIExecutor;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * The tabs that show the signed-in user's cloud account: awards, and the web pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedInTabsTest {

    private static final String EMAIL = "ann@example.com";

    /**
     * A new stub for each test, started in signIn and stopped in close, so an account removed in
     * one test does not carry into later tests.
     */
    private final CloudServer server = new CloudServer();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private IBApplication app;

    private static RequestBody json(String json) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
    }

    @Before
    public void signIn() throws IOException {
        // The stub must be listening before the login call below, which is sent to it.
        server.start(CloudServer.DEFAULT_PORT);
        server.addAccount(EMAIL, "secret");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (IBApplication) activity.getApplication();
        // As the sign-in screen keeps it: the login answer is the user, made the active one.
        String user = BaseActivity.ibapiInterface.loginUser("device",
                json("{\"Email\":\"" + EMAIL + "\",\"Password\":\"secret\"}")).execute().body().string();
        // The login body parsed as a User supplies the uuid and token from which the tests build
        // request bodies and expected URLs.
        app.user = new Gson().fromJson(user, User.class);
        app.user.save();
        app.user.saveAsActiveUser(BaseActivity.getSharedPreference());
    }

    @After
    public void close() {
        // The activity is taken through pause, stop and destroy before the stub stops, freeing the
        // port for the next test's stub.
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void awardsWonOnTheServerFillTheirSlots() throws Exception {
        // One session, uploaded and so synced here.
        store(app, "s1", 1_700_000_000L, 300, 2.5, 150, SYNCED);
        // The upload sends the same achievement and coherence as the stored row, signed with the
        // user's uuid and token.
        BaseActivity.ibapiInterface.writeSession(app.user.user_uuid, json("{\"Token\":\"" + app.user.userToken
                + "\",\"SessionUuid\":\"s1\",\"Achievement\":150,\"AvgCoherence\":2.5}")).execute();
        openTab(1, 2);

        // Won: practice 1, coherence 1 and 2, achievement 100.
        waitFor(() -> app.user.getAwardsCount() == 4);
        GridView grid = activity.findViewById(R.id.awards_gridview);
        AwardsAdapter awards = (AwardsAdapter) grid.getAdapter();
        for (int slot : new int[]{0, 6, 7, 12}) {
            assertNotNull(awards.getItem(slot));
        }
        assertNull(awards.getItem(1));
        assertEquals("150", ((TextView) activity.findViewById(R.id.txtLifetimeAchievement)).getText().toString());

        // A fresh item view for slot 0 is built and its image clicked; idling lets the detail
        // dialog show before its text is read from the latest dialog's window.
        awards.getView(0, null, grid).findViewById(R.id.imageView_awards).performClick();
        idle();
        assertEquals("Sessions completed: 1", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.award_detail_description));
    }

    @Test
    public void guidesPageIsAskedForWithTheUsersIdTokenLanguageAndOs() {
        openTab(3, -1);
        WebView page = activity.findViewById(R.id.webView);
        assertEquals("https://portal.example/userguidespage?u=" + app.user.user_uuid + "&token=" + app.user.userToken
                + "&lang=" + CommonUtils.getLanguage() + "&os=4", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theJournalTabsSyncWithATokenTheServerNoLongerTakesEnds() throws Exception {
        // lastSync is private and static, so it is read by reflection with a null receiver; the
        // value from before the refresh lets the wait tell a new sync from an old one.
        Field lastSync = IBAPIExecutor.class.getDeclaredField("lastSync");
        lastSync.setAccessible(true);
        long before = lastSync.getLong(null);
        // Changed only in memory, never saved, so the refresh syncs with a token the stub never
        // issued.
        app.user.userToken = "signed-out-elsewhere";
        openTab(2, -1);
        // Pulled down, as the list's refresh layout reports it.
        JournalListFragment.getInstance().onRefresh();
        // Passes once lastSync has moved and no sync is in progress, meaning the sync reached its
        // end; a reflection failure becomes a test failure.
        waitFor(() -> {
            try {
                return lastSync.getLong(null) != before && !IBAPIExecutor.getInstance(app).isSyncInProgress();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aRemovedAccountIsToldOnTheCloudTabAndSignedOut() throws Exception {
        server.removeAccount(EMAIL);
        // As the system keeps it, so registering for it delivers it at once.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        openTab(4, -1);
        WebView page = activity.findViewById(R.id.webView);
        // The cloud tab loads the device login page with the user's uuid, token, an android source
        // and the current language.
        assertEquals("https://portal.example/login_device?u=" + app.user.user_uuid + "&token=" + app.user.userToken
                + "&source=android&lang=" + CommonUtils.getLanguage(), shadowOf(page).getLastLoadedUrl());

        // After the first alert, the sleep and idle give any second alert time to show; exactly
        // one must appear.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof IBAlertDialog);
        Thread.sleep(300);
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof IBAlertDialog).count());
        Dialog alert = ShadowDialog.getLatestDialog();
        // The message is the gdpr_error string, and pressing OK signs the user out, leaving the
        // active uuid at "0".
        assertEquals(activity.getString(R.string.gdpr_error), text(alert.getWindow().getDecorView(), R.id.txtMessage));
        alert.findViewById(R.id.btnOk).performClick();
        assertEquals("0", app.user.user_uuid);
    }
}
