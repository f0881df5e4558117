/*
 * Registers two notification channels and hands out builders bound to them. On Android O and
 * later, createChannels has to run before posting, since notifications that name an unregistered
 * channel are not shown there. The background channel uses default importance, private lock-screen
 * visibility and the tracking icon, while the event channel uses high importance and public
 * visibility. Builders are returned unbuilt, so callers still call build() and post through a
 * NotificationManager.
 */
package com.renvatro.android.vigicontrol.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.renvatro.android.vigicontrol.R;

public class NotificationHelper {

    private Context mContext;

    /**
     * These ids identify the channels to the system. Once a channel exists, only the user can
     * change its importance, so a changed setting below takes effect only under a new id.
     */
    private static final String NOTIFICATION_BACKGROUND_SERVICES_CHANNEL_ID = "10001";
    private static final String NOTIFICATION_BACKGROUND_SERVICES_CHANNEL_NAME = "BACKGROUND SERVICES";
    private static final String NOTIFICATION_EVENT_CHANNEL_ID = "10002";
    private static final String NOTIFICATION_EVENT_CHANNEL_NAME = "EVENT";

    public NotificationHelper(Context context) {
        mContext = context;
    }

    /**
     * Creating a channel whose id already exists adds nothing, so this can run on every start.
     * Below Android O it does nothing.
     */
    public void createChannels() {
        if(mContext != null) {
            // create android channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel
                NotificationChannel defaultChannel = new NotificationChannel(NOTIFICATION_BACKGROUND_SERVICES_CHANNEL_ID,
                        NOTIFICATION_BACKGROUND_SERVICES_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT);
                defaultChannel.enableLights(true);
                // Sets whether notifications posted to this channel appear on the lockscreen or not
                defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                NotificationChannel eventChannel = new NotificationChannel(NOTIFICATION_EVENT_CHANNEL_ID,
                                NOTIFICATION_EVENT_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                eventChannel.enableLights(true);
                eventChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                eventChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.createNotificationChannel(defaultChannel);
                    manager.createNotificationChannel(eventChannel);
                }
            }
        }
    }

    public NotificationCompat.Builder getBackgroundNotificationChannel(String title, String message) {
        return new NotificationCompat.Builder(mContext, NOTIFICATION_BACKGROUND_SERVICES_CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.icon_tracking_notification)
                .setContentText(message)
                .setAutoCancel(true);
    }

    /**
     * PRIORITY_HIGH is what versions before O use for ranking, since they ignore channels.
     */
    public NotificationCompat.Builder getEventNotificationChannel(String title, String message) {
        return new NotificationCompat.Builder(mContext, NOTIFICATION_EVENT_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
    }

    /**
     * Removes every notification this app has posted, from both channels.
     */
    public void cancellAll() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
