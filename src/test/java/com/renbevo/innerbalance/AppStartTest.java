package com.renbevo.innerbalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbevo.innerbalance.activities.HeartCloudActivity;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.activities.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start as Android runs it: IBApplication, then the launcher activity, then the screens
 * it opens. Also the README's start command: it prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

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

    @Test
    public void startReachesMainScreen() throws Exception {
        Activity splash = open(Robolectric.buildActivity(SplashActivity.class));

        // A first launch online asks the user to sign in to the cloud; they skip it.
        ShadowActivity.IntentForResult signIn = nextStarted(splash);
        assertEquals(HeartCloudActivity.class.getName(), signIn.intent.getComponent().getClassName());
        Activity heartCloud = open(Robolectric.buildActivity(HeartCloudActivity.class, signIn.intent));
        heartCloud.findViewById(R.id.txtSkip).performClick();
        shadowOf(splash).receiveResult(signIn.intent, shadowOf(heartCloud).getResultCode(), null);

        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity mainActivity = open(Robolectric.buildActivity(MainActivity.class, main));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, MainActivity.tabHost.getTabWidget().getTabCount());
        System.out.println("Screen reached: " + mainActivity.getClass().getSimpleName() + "\n" + texts(mainActivity.getWindow().getDecorView()));
    }

    // SplashActivity routes from a Timer thread after 500 ms.
    private static ShadowActivity.IntentForResult nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no screen started", null);
        return null;
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(((TextView) view).getText()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
