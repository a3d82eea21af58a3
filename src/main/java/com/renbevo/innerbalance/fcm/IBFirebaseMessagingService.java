/*
 * Handles Firebase Cloud Messaging callbacks: each incoming message is shown as a local
 * notification, and each new token is stored and sent to the web API as a user update. The
 * notification's title, body, tap target and sound come from the message's data map, with defaults
 * for missing keys. On Android O and later, a channel for each sound name is rebuilt with that
 * sound before posting. The application and API interface are cached in static fields shared
 * across service instances.
 */
package com.renbevo.innerbalance.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.SplashActivity;
import com.renbevo.innerbalance.webapi.IBAPIExecutor;
import com.renbevo.innerbalance.webapi.IBAPIInterface;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IBFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "IBFirebaseMessagingService";
    private static IBAPIInterface ibapiInterface;
    private static IBApplication ibApplication;

    @Override
    public void onNewToken(String token) {
        // Takes the same path as the instance ID service, but sendRegistrationToServer applies a
        // stricter user id check.
        super.onNewToken(token);
        Log.d(TAG, "New token, ID : " + FirebaseInstanceId.getInstance().getId());
        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //Displaying data in log
        //It is optional
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        //Checking if message contains data
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        //Checking if message contains notification
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        Log.d(TAG, "Message :: " + remoteMessage.getData() + "::" + remoteMessage.getCollapseKey() + "::" + remoteMessage.getFrom() + "::" + remoteMessage.getNotification());
        // Called for every message, so one with an empty data map and no notification still posts
        // the default title with an empty body.
        sendNotification(remoteMessage);
    }


    private void sendNotification(final RemoteMessage remoteMessage) {

        // These defaults cover absent data keys. The try block reads body, title, link and sound
        // in that order, and each null result is replaced before moving on.
        String messageBody = "";
        String messageTitle = "Inner Balance";
        String soundtoplay = null;
        Intent intent = null;
        Uri mSound = null;
        try {
            messageBody = remoteMessage.getData().get("body");
            if (messageBody == null) {
                messageBody = "";
            }
            messageTitle = remoteMessage.getData().get("title");
            if (messageTitle == null) {
                messageTitle = "Inner Balance";
            }
            String linkString = remoteMessage.getData().get("link");
            // A link value opens that URI with ACTION_VIEW in whatever app handles it; without
            // one, a tap opens SplashActivity.
            Uri link = linkString != null ? Uri.parse(linkString) : null;
            if (link != null) {
                intent = new Intent(Intent.ACTION_VIEW, link);
            } else {
                Intent customintent = new Intent(this, SplashActivity.class);
                intent = customintent;
            }
            soundtoplay = remoteMessage.getData().get("sound");
            if (soundtoplay == null) {
                soundtoplay = "celesta";
            }
            // Matching ignores case and accepts either a hyphen or an underscore for the chime.
            // Any other name, such as "bell", falls back to the system's default notification
            // sound but still keeps its own name in the channel id.
            if (soundtoplay.equalsIgnoreCase("celesta")) {
                mSound = Uri.parse("android.resource://" +
                        this.getPackageName() + "/" + R.raw.celesta);
            } else if (soundtoplay.equalsIgnoreCase("as100-chime") || soundtoplay.equalsIgnoreCase("as100_chime")) {
                mSound = Uri.parse("android.resource://" +
                        this.getPackageName() + "/" + R.raw.as100_chime);
            } else {
                mSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // NEW_TASK together with CLEAR_TASK starts the target in a fresh task, clearing any task
        // already holding it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, every message reuses one PendingIntent slot
        // and replaces its intent with the newest. FLAG_IMMUTABLE satisfies recent Android
        // releases, which require the mutability to be stated.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Appending the sound name gives each sound its own channel, e.g. the default id followed
        // by "celesta".
        String channelId = getString(R.string.default_notification_channel_id) + soundtoplay;
        // The vibration pattern is a 0 ms delay, 500 ms of vibration, then a 1000 ms pause.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.icn_logo)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{0l, 500l, 1000l})
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O, sound is a channel setting that is fixed once the channel exists, so the
        // channel is rebuilt with the chosen sound each time. Older releases take the sound from
        // the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = null;
            // A failed lookup is swallowed and treated as if no channel existed.
            try {
                channel = notificationManager.getNotificationChannel(channelId);
            } catch (Exception e) {
            }

            if (channel == null) {
                channel = new NotificationChannel(channelId,
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
            }
            // Configure the notification channel.
            channel.setDescription("notification");
            AudioAttributes att = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            channel.setSound(null, null);
            channel.setSound(mSound, att);
            try {
                // Deleting before creating lets a changed sound URI take effect for the same
                // channel id; errors are ignored so that creation still runs.
                notificationManager.deleteNotificationChannel(channelId);
            } catch (Exception e) {
            }

            notificationManager.createNotificationChannel(channel);


        } else {
            notificationBuilder.setSound(null);
            notificationBuilder.setSound(mSound);
        }

        // The fixed id 0 makes each new message replace the notification already shown instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());

    }

    private void sendRegistrationToServer(String token) {
        if (ibApplication == null) {
            ibApplication = (IBApplication) getApplication();
        }
        if (ibapiInterface == null) {
            ibapiInterface = IBAPIExecutor.getInstance(ibApplication).getAPIInterface();
        }
        SharedPreferences sharedPreferences = getSharedPreferences("uuidPref", 0);
        String userId = sharedPreferences.getString("uuid", null);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("fcmtoken", token);
        // commit writes synchronously, unlike the apply used by the instance ID service.
        editor.commit();

        // Only send the token once a real user id is known
        if (userId == null || TextUtils.isEmpty(userId) || userId.equalsIgnoreCase("0") || userId.equalsIgnoreCase("-1")) {
            return;
        }

        // The request body is {"FcmToken": token}. The callbacks only log, so a failed send is not
        // retried here.
        ArrayMap<String, Object> returnMap = new ArrayMap<>();
        returnMap.put("FcmToken", token);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new JSONObject(returnMap).toString());
        ibapiInterface.updateUser(userId, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d("IBFirebaseInstance", "Success" + response.toString());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("IBFirebaseInstance", "Failure" + t.toString());
            }
        });

    }
}
