/*
 * Produces preconfigured NotificationCompat builders for the three channels registered by
 * NotificationChannelHelper, and cancels posted notifications. Callers finish a builder, then post
 * it through the NotificationManager with one of the ID constants. Posting again with the same ID
 * replaces the earlier notification, and that same ID is what cancellById removes.
 */
package com.renvatro.android.vigicontrol.helper.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.core.app.NotificationCompat;

import com.renvatro.android.vigicontrol.R;

public class NotificationHelper extends ContextWrapper {

    public static final String IMPORTANT_CHANNEL_ID = "com.renvatro.android.cleanapp.importantChannel";
    /**
     * Distinct values from 1101 to 1109, so each kind of notification replaces only its own
     * previous one.
     */
    public static final int NEW_ASSIGN_NOTIF_ID = 1101;
    public static final int CANCEL_ASSIGN_NOTIF_ID = 1102;
    public static final int BEACON_SERVICE_NOTIF_ID = 1103;
    public static final int MAN_ALIVE_NOTIF_ID = 1104;
    public static final int HEARTBEAT_NOTIF_ID = 1105;
    public static final int MAN_ALIVE_CONFIG_NOTIF_ID = 1106;
    public static final int TRACKING_NOTIF_ID = 1107;
    public static final int CHECKPOINT_NOTIF_ID = 1108;
    public static final int ROUTE_NOTIF_ID = 1109;

    public NotificationHelper(Context base) {
        super(base);
    }

    /**
     * Background channel with the tracking icon; auto-cancel removes the notification when the
     * user taps it.
     */
    public NotificationCompat.Builder getBackgroundNotificationChannel(String title, String message){
        return new NotificationCompat.Builder(this, NotificationChannelHelper.NOTIFICATION_BACKGROUND_SERVICES_CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.icon_tracking_notification)
                .setContentText(message)
                .setAutoCancel(true);
    }

    /**
     * Goes to the man-alive channel; the high priority matters only below Android 8.0, where
     * channel importance does not exist.
     */
    public NotificationCompat.Builder getHighPriorityNotificationChannel(String title, String message){
        return new NotificationCompat.Builder(this, NotificationChannelHelper.NOTIFICATION_MANALIVE_CHANNEL_ID)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.icon_tracking_notification)
                .setContentText(message)
                .setAutoCancel(true);
    }

    /**
     * Event channel; the expanded view repeats the full message, and all event notifications use
     * the channel ID as their group key so they can be bundled.
     */
    public NotificationCompat.Builder getEventNotificationChannel(String title, String message){
        return new NotificationCompat.Builder(this, NotificationChannelHelper.NOTIFICATION_EVENT_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(Notification.PRIORITY_HIGH)
                .setGroup(NotificationChannelHelper.NOTIFICATION_EVENT_CHANNEL_ID)
                .setAutoCancel(true);
    }

    /**
     * Same as the two-argument version, but the collapsed view shows message and the expanded view
     * shows bigMessage.
     */
    public NotificationCompat.Builder getEventNotificationChannel(String title, String message, String bigMessage){
        return new NotificationCompat.Builder(this, NotificationChannelHelper.NOTIFICATION_EVENT_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigMessage))
                .setPriority(Notification.PRIORITY_HIGH)
                .setGroup(NotificationChannelHelper.NOTIFICATION_EVENT_CHANNEL_ID)
                .setAutoCancel(true);
    }

    /**
     * Removes every notification this app has posted, from any channel.
     */
    public void cancellAll(){
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    /**
     * Removes the notification posted with this ID and no tag.
     */
    public void cancellById(int notificationId){
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }
}
