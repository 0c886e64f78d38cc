/*
 * Handles the broadcast that NotificationSender.send() schedules. It reads the title and text
 * extras, makes sure the notification channel exists on Android O and later, and posts a system
 * notification showing them.
 */
package com.dorreno.seriesly.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dorreno.seriesly.R;

public class NotificationReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getExtras().getString("title");
        String content = intent.getExtras().getString("text");

        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. On those versions a notification posted to a channel id
        // that was never created is not shown, so the channel must be created before notify().
        // Creating it again with the same id on each broadcast is allowed and does not reset
        // settings the user has changed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "Seriesly";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_MAX);

            // Configure the notification channel.
            notificationChannel.setDescription("Sample Channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // This channel id must equal NOTIFICATION_CHANNEL_ID above, or the notification lands on a
        // channel that does not exist.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "Seriesly");
        notification.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setSmallIcon(R.mipmap.seriesly_icon)
                .setTicker("Tutorialspoint")
                .setContentTitle(title)
                .setContentText(content)
                .setContentInfo("info");

        // Id 1 is fixed, so each alarm's notification replaces the one still shown from an earlier
        // alarm rather than stacking beside it.
        notificationManager.notify(1, notification.build());

    }
}
