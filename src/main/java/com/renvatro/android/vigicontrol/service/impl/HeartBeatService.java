/*
 * Runs a foreground service that sends one heartbeat event packet per start, schedules the next
 * start, and stops itself once the send completes or fails. onStartCommand picks the coordinates:
 * a forced start asks the fused provider for the last location, any other start uses 0,0. execute
 * then builds and queues the packet. If heartbeat control is off or there is no IP, nothing is
 * sent or scheduled and the service stops.
 */
package com.renvatro.android.vigicontrol.service.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.flowinit.SplashActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.helper.location.FuseHelper;
import com.renvatro.android.vigicontrol.helper.notifications.NotificationHelper;
import com.renvatro.android.vigicontrol.service.connectivity.Packet;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostPacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ToolBox;

import java.util.Date;

import org.osmdroid.util.GeoPoint;

public class HeartBeatService extends Service {

    final String TAG = "@-HeartBeatService";

    public static final String EXTRA_FORCED = "EXTRA_FORCED";
    private Handler locationHandler;
    private GeoPoint userLocation;
    /**
     * Kept between starts. A sticky restart with a null intent reuses the previous value.
     */
    private boolean isForced = false;
    /**
     * Sent as the packet's location source and left at "OFF" by every path in this class.
     */
    private String locationMethod = "OFF";


    public void showNotificationAndStart() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationHelper(this.getApplicationContext()).getBackgroundNotificationChannel(
                getText(R.string.app_name).toString(),
                getText(R.string.heartbeat).toString());

        builder.setContentIntent(pendingIntent);

        startForeground(NotificationHelper.HEARTBEAT_NOTIF_ID, builder.build());
        // Set here and cleared in onDestroy, so it tracks whether the service is running.
        RenvaTroApplication.getAppContext().setHeartbeatServiceStarted(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Started");
        if (intent != null) {
            // A missing extra defaults to true, so any intent without EXTRA_FORCED counts as
            // forced.
            isForced = intent.getBooleanExtra(EXTRA_FORCED, true);
        }
        if (isForced) {
            FuseHelper fuseHelper = new FuseHelper(this);
            // The result arrives asynchronously, so execute runs from this callback, not from
            // onStartCommand.
            fuseHelper.getLastLocation(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        userLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
                    } else {
                        // With no last known location, the heartbeat is still sent, with 0,0
                        // coordinates.
                        userLocation = new GeoPoint(0.0, 0.0);
                        LogRepository.addLog("HeartBeat: Error al obtener LOCATION");
                        Log.d(TAG, "HeartBeat: Error al obtener LOCATION");
                    }
                    execute();
                }
            });
        } else {
            userLocation = new GeoPoint(0.0, 0.0);
            execute();
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showNotificationAndStart();
        Log.i(TAG, "Created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RenvaTroApplication.getAppContext().setHeartbeatServiceStarted(false);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    public void execute() {
        Log.i(TAG, "Execute");

        if (RenvaTroApplication.getAppContext().getIp() != null && RenvaTroApplication.getAppContext().isHBcontrol()) {
            // A new queue is created for every heartbeat.
            long queueId = SendPacketService.getInstance().createQueue(new JsonPostPacketSender(AppParams.REST_EVENTS));
            String lat = String.valueOf(userLocation.getLatitude());
            String lng = String.valueOf(userLocation.getLongitude());
            // Stays 0 if the user is missing and reading its id throws.
            long userCode = 0;

            try {
                userCode = RenvaTroApplication.getAppContext().getUser_2().getNumericId();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Packet packet = new EventPacket(new SendPacketServiceListener() {

                @Override
                public void onSendComplete(final String packetId, final long queueId, String smsSuccessful) {
                    try {
                        Log.i(TAG, smsSuccessful);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, smsSuccessful);
                    }
                    // Each send result ends the service, so one start covers one heartbeat.
                    stopSelf();
                }

                @Override
                public void onSendFailed(final String packetId, final long queueId) {
                    Log.i(TAG, "Response ERROR");
                    stopSelf();
                }


                @Override
                public void onSendProgress(final int progress) {
                }

            }, new Date().getTime(), "HEART_BEAT", RenvaTroApplication.getAppContext().getPacketid(), 0, Constants.EVENT_ALARM_HEARTBEAT, RenvaTroApplication.getAppContext().getAccountId(), RenvaTroApplication.getAppContext().getDeviceId_2(), lat, lng, "0", locationMethod, "1", "", "", "", "", userCode, "", "", "", ToolBox.getBatteryLevel(this), "");

            // Heartbeats are sent without the SMS fallback on failure.
            packet.setSendSmsOnFail(false);
            SendPacketService.getInstance().sendPacket(packet, queueId);
            Log.i(TAG, "Heartbeat sent");

            // The next run is scheduled right after queuing, without waiting for the send result.
            // Only this branch schedules, so a disabled heartbeat ends the chain.
            RenvaTroApplication.getAppContext().scheduleHeartBeatService(RenvaTroApplication.getAppContext().getHBtime());
        } else {
            stopSelf();
        }
    }
}
