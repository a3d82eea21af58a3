package com.renbevo.innerbalance.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renbevo.innerbalance.CloudTestBase;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.utils.AppPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends CloudTestBase {

    // Closed after the test: an activity left alive would be recreated by a later test's
    // day/night change (AppCompat's mode is static in this JVM).
    private final List<ActivityController<?>> opened = new ArrayList<>();

    private <T extends Activity> T open(ActivityController<T> controller) {
        opened.add(controller);
        return controller.setup().get();
    }

    @After
    public void closeActivities() {
        opened.forEach(ActivityController::close);
    }

    // The splash routes from a Timer thread after 500 ms.
    private static String started(Activity from) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).peekNextStartedActivity().getComponent().getClassName();
    }

    private <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        assertEquals(type.getName(), started(from));
        Intent intent = shadowOf(from).getNextStartedActivity();
        return open(Robolectric.buildActivity(type, intent));
    }

    @Test
    public void removedAccountIsSignedOutAtStart() throws Exception {
        signIn();
        server.removeAccount(EMAIL);
        SplashActivity splash = open(Robolectric.buildActivity(SplashActivity.class));

        assertEquals(splash.getString(R.string.gdpr_error), alertMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals("0", app.user.user_uuid);
        assertNull(prefs.getString("User_Uuid", null));
        started(splash);
    }

    @Test
    public void introLeadsThroughOverviewAndSignInToTheWelcomePage() throws Exception {
        // The first start was offline: the main screen was reached, the intro is still to come.
        AppPreference start = AppPreference.getInstance().readPreference(prefs);
        start.isFirstLaunch = false;
        start.savePreference(prefs);
        OverViewActivity overview = next(open(Robolectric.buildActivity(SplashActivity.class)), OverViewActivity.class);
        // Back closes the intro video, which leads on to sign-in; the user skips it.
        ShadowDialog.getLatestDialog().cancel();
        HeartCloudActivity signIn = next(overview, HeartCloudActivity.class);
        signIn.findViewById(R.id.txtSkip).performClick();
        WelcomePageActivity welcome = next(signIn, WelcomePageActivity.class);
        welcome.findViewById(R.id.start_training).performClick();

        assertEquals(MainActivity.class.getName(), started(welcome));
        assertTrue(app.user.isDefaultUser);
    }
}
