package com.dorreno.seriesly.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorreno.seriesly.R;

/**
 * Turns incoming Firebase Cloud Messaging messages that carry a notification payload into system
 * notifications. Tapping one opens the activity whose intent action is the message's click action,
 * with the post and series fields from the data map passed as string extras.
 */
public class NotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // getNotification() is null for data-only messages: they carry no title or text to show.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        String title = remoteMessage.getNotification().getTitle();
        String message = remoteMessage.getNotification().getBody();
        String click_action = remoteMessage.getNotification().getClickAction();

        // The channel id is read from the channel_name string resource, so it has to match a
        // channel that exists on Android O and later for the notification to appear.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.channel_name))
                .setSmallIcon(R.mipmap.seriesly_icon)
                .setContentText(message)
                .setContentTitle(title);

        // The intent is implicit: it resolves to whichever activity declares this action in its
        // intent filter.
        Intent resultIntent = new Intent(click_action);
        //send parameters to next activity
        resultIntent.putExtra("postId", remoteMessage.getData().get("postId"));
        resultIntent.putExtra("postPublisherId", remoteMessage.getData().get("postPublisherId"));
        resultIntent.putExtra("postHasImage", remoteMessage.getData().get("postHasImage"));
        resultIntent.putExtra("postImageId", remoteMessage.getData().get("postImageId"));
        resultIntent.putExtra("postText", remoteMessage.getData().get("postText"));
        resultIntent.putExtra("postTimestamp", remoteMessage.getData().get("postTimestamp"));
        //series details
        resultIntent.putExtra("postSeriesName", remoteMessage.getData().get("postSeriesName"));
        resultIntent.putExtra("postSeriesId", remoteMessage.getData().get("postSeriesId"));
        resultIntent.putExtra("postEpisodeAiredSeason", remoteMessage.getData().get("postEpisodeAiredSeason"));
        resultIntent.putExtra("postEpisodeAiredEpisodeNumber", remoteMessage.getData().get("postEpisodeAiredEpisodeNumber"));

        // The cast keeps only the low 32 bits of the milliseconds, so two messages handled in the
        // same millisecond share an id and the second replaces the first.
        int notificationId = (int) System.currentTimeMillis(); //create a unique ID for each notification

        // The notification's id is the request code, so each notification keeps its own
        // PendingIntent with its own message's extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(notificationId, builder.build());

    }
}
