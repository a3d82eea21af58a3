/*
 * Checks the push messaging service two ways: a new token is sent to the server under this
 * install's uuid, and an incoming data message becomes a notification that opens the splash
 * screen.
 */
package com.renbevo.innerbalance.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;

import com.google.firebase.messaging.RemoteMessage;
import com.renbevo.innerbalance.CloudTestBase;
import com.renbevo.innerbalance.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IBFirebaseMessagingServiceTest extends CloudTestBase {

    @Test
    public void newTokenReachesTheServerForThisInstall() throws Exception {
        // The install id is written before the service is created; commit writes it at once rather
        // than in the background.
        app.getSharedPreferences("uuidPref", 0).edit().putString("uuid", "install-1").commit();
        // setupService creates the service and runs its onCreate.
        IBFirebaseMessagingService service = Robolectric.setupService(IBFirebaseMessagingService.class);
        service.onNewToken("token-1");
        // The upload happens off the test thread, so the test polls the server until it records
        // the token for this install.
        waitFor(() -> "token-1".equals(server.pushToken("install-1")));
        // A second token must replace the first for the same install rather than be ignored.
        service.onNewToken("token-2");
        waitFor(() -> "token-2".equals(server.pushToken("install-1")));
    }

    @Test
    public void pushMessageIsShownAndOpensTheApp() {
        IBFirebaseMessagingService service = Robolectric.setupService(IBFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "New guide").addData("body", "Breathe with it today").build());

        // The notification is looked up by id 0, the id the service posts under.
        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("New guide", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Breathe with it today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must start SplashActivity, the app's normal entry point.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Android 12+ refuses a PendingIntent that states no mutability.
        assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
    }
}
