/*
 * Registers the app's three notification channels with the system; the public channel IDs are the
 * ones NotificationHelper's builders post to.
 */
package com.renvatro.android.vigicontrol.helper.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

public class NotificationChannelHelper extends ContextWrapper {

    public NotificationChannelHelper(Context base) {
        super(base);
    }

    /**
     * The system stores channels under these IDs, so builders must use the same strings for their
     * notifications to reach a registered channel.
     */
    public static final String NOTIFICATION_BACKGROUND_SERVICES_CHANNEL_ID = "10001";
    private static final String NOTIFICATION_BACKGROUND_SERVICES_CHANNEL_NAME = "BACKGROUND SERVICES";
    public static final String NOTIFICATION_EVENT_CHANNEL_ID = "10002";
    private static final String NOTIFICATION_EVENT_CHANNEL_NAME = "EVENT";
    public static final String NOTIFICATION_MANALIVE_CHANNEL_ID = "10003";
    private static final String NOTIFICATION_MANALIVE_CHANNEL_NAME = "MAN ALIVE";

    public void createChannels() {

        // Channels exist only from Android 8.0 (API 26); on older versions nothing is registered
        // and builder priority applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Background channel: default importance with lights, and contents hidden on a secure
            // lock screen.
            NotificationChannel backgroundChannel = new NotificationChannel(NOTIFICATION_BACKGROUND_SERVICES_CHANNEL_ID, NOTIFICATION_BACKGROUND_SERVICES_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            backgroundChannel.enableLights(true);
            backgroundChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // Event channel: high importance with lights, shown in full on the lock screen.
            NotificationChannel eventChannel = new NotificationChannel(NOTIFICATION_EVENT_CHANNEL_ID, NOTIFICATION_EVENT_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            eventChannel.enableLights(true);
            eventChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Man-alive channel: high importance with vibration, shown in full on the lock screen.
            NotificationChannel manAliveChannel = new NotificationChannel(NOTIFICATION_MANALIVE_CHANNEL_ID, NOTIFICATION_MANALIVE_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            manAliveChannel.enableVibration(true);
            manAliveChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if(manager != null){
                // Creating an ID that is already registered leaves the user's settings for it in
                // place, so repeated calls do not reset them.
                manager.createNotificationChannel(backgroundChannel);
                manager.createNotificationChannel(eventChannel);
                manager.createNotificationChannel(manAliveChannel);
            }

        }
    }
}
