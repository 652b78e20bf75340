/*
 * Prepares one low-priority, ongoing notification that the playback service posts under
 * NOTIFICATION_ID. The constructor registers the "tts_channel_id" channel on API 26 and later when
 * it is not yet registered, then configures one reusable Notification.Builder. buildNotification
 * sets the text and builds from that same builder on each call.
 */
package com.mellanex.radiogomer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class ServiceNotification {
    /**
     * startForeground, notify and cancel all use this id, so each post replaces the single
     * notification.
     */
    public static final int NOTIFICATION_ID = 1;


    Context context;
    private Notification.Builder builder;

    NotificationManager notificationManager;



    public ServiceNotification(Context context) {
        this.context = context;


        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
            String channelId = "tts_channel_id";

            // Creation is skipped when a channel with this id is already registered.
            if (notificationManager.getNotificationChannel(channelId) == null) {

                CharSequence name = this.context.getString(R.string.strServiceNotification);
                String description = this.context.getString(R.string.strServiceNotificationNotEnable);
                // Low importance shows the notification without sound.
                int importance = NotificationManager.IMPORTANCE_LOW;

                NotificationChannel channel =
                        new NotificationChannel(channelId, name, importance);

                channel.setDescription(description);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.enableLights(false);
                channel.enableVibration(false);

                // Register the channel with the system
                notificationManager.createNotificationChannel(channel);
            }
        }


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel id must match the one registered above, or the notification is not shown
            // on API 26 and later.
            this.builder = new Notification.Builder(this.context, "tts_channel_id");
            builder.setColorized(true);
        } else {
            this.builder = new Notification.Builder(this.context);
            // Before API 26 there are no channels, so the low priority is set on each notification
            // instead.
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_launcher);
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }

        // Ongoing stops the user from swiping it away; alerting only once keeps repeated notify
        // calls quiet.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);

    }

    @TargetApi(Build.VERSION_CODES.N)
    public final Notification buildNotification() {
        // The builder is shared, so each call rebuilds a new Notification with the same settings:
        // no title and the app name as text.
        builder.setContentTitle(null);
        builder.setContentText(context.getString(R.string.app_name));



        return builder.build();
    }

}
