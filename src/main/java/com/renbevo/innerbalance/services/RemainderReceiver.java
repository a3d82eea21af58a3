/*
 * Runs when a reminder alarm fires: it vibrates the device and then posts a notification with a
 * bundled sound that invites the user to a session. On Android 8.0 and above, the sound is
 * attached to notification channel "1", which is created just before posting; on older versions,
 * the sound goes on the notification itself. Both paths post under notification id 0, so a new
 * reminder replaces one that is still showing.
 */
package com.renbevo.innerbalance.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.renbevo.innerbalance.R;

public class RemainderReceiver extends BroadcastReceiver {

    /**
     * On Android 8.0 and above, the notification is built and posted only while this field is
     * still null.
     */
    NotificationChannel notificationChannel;

    @Override
    public void onReceive(Context context, Intent intent) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(2000);
        // Resolves the raw resource by package and file name, so renaming either one changes what
        // this address points to.
        Uri alarmSound = Uri.parse("android.resource://" + "com.renbevo.innerbalance" + "/raw/tibetan_singing_bowls");

        // if Android version is >=8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationChannel == null) {
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                // From Android 8.0, the channel's sound overrides the sound set on a notification,
                // and once a channel exists the app cannot change that sound, so it must be set
                // before createNotificationChannel.
                notificationChannel = new NotificationChannel(
                        "1",
                        "Take a moment to find your Inner Balance.",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                // Sets the sound played for notifications posted to this channel
                notificationChannel.setSound(alarmSound, att);

                // The channel given to this builder is replaced by setChannelId("1") below, so the
                // notification goes to the channel created here.
                Notification notification = new NotificationCompat.Builder(context, "Inner Balance")
                        .setSmallIcon(R.drawable.icn_logo)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setTicker("Inner Balance")
                        .setContentTitle("Inner Balance")
                        .setContentText("Take a moment to find your Inner Balance.")
                        .setAutoCancel(true)
                        .setSound(alarmSound)
                        .setChannelId("1")
                        .build();

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating a channel whose id already exists does not reset its sound or
                // importance.
                notificationManager.createNotificationChannel(notificationChannel);
                notificationManager.notify(0, notification);
            }
        } else {
            // This builder takes no channel, which versions before 8.0 do not use.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.icn_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setTicker("Inner Balance")
                    .setContentTitle("Inner Balance")
                    .setContentText("Take a moment to find your Inner Balance.")
                    .setSound(alarmSound)
                    .setAutoCancel(true);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification builder = notification.build();
            // Looks up the platform's "right_icon" view id by name; getIdentifier returns 0 when
            // no such id exists.
            int right_icon_id = context.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                if (right_icon_id != 0) {
                    // On Android 6.0 and older, hides that view in the notification's content
                    // layout.
                    builder.contentView.setViewVisibility(right_icon_id, View.INVISIBLE);
                }
            }
            notificationManager.notify(0, builder);
        }
    }
}
