/*
 * Runs a foreground service that scans for beacons while the application has a user, picks the
 * nearest beacon in each ranging result, and reports entering, leaving and arriving at checkpoint
 * beacons as location-tagged event packets. onCreate posts the notification, creates a send queue,
 * registers a parser layout and binds to the beacon library. Scanning is configured only in
 * onBeaconServiceConnect, whose anonymous range notifier processes at most one result per
 * WINDOW_CHECK. processClosestBeacon compares each result with the static beacon field to choose
 * start, stop or arrival events. Each event is posted to the main looper, waits for a current
 * location, then goes to the beacon queue.
 */
package com.renvatro.android.vigicontrol.service.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.dialogs.ArrivalAlertDialog;
import com.renvatro.android.vigicontrol.features.flowinit.SplashActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.helper.locationold.CustomLocationManager;
import com.renvatro.android.vigicontrol.helper.locationold.LocationManagerDelegate;
import com.renvatro.android.vigicontrol.helper.notifications.NotificationHelper;
import com.renvatro.android.vigicontrol.model.ArrivalMarker;
import com.renvatro.android.vigicontrol.model.CheckpointLegacy;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostPacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ToolBox;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconTrackingService extends Service implements BeaconConsumer, RangeNotifier {

    protected static final String BEACON_TAG = "BeaconRangingService";
    public static final String BEACONS_STORAGE = "BeaconsStorage";
    public static final String LAST_RANGED_BEACON = "LastRangedBeacon";
    /**
     * Minimum gap in milliseconds between two processed ranging results: 20000 ms is 20 seconds.
     */
    public static final long WINDOW_CHECK = 20000;

    /**
     * Starting at Long.MIN_VALUE makes the first ranging result always pass the window test,
     * because any current time minus 20000 is larger.
     */
    public long lastCheck = Long.MIN_VALUE;

    BeaconManager beaconManager;
    /**
     * Set only when a user exists and the device supports beacons; every packet from
     * BeaconPacketLocationListener goes to this queue.
     */
    long beaconQueueId;
    /**
     * Beacon of the checkpoint zone the device is in, or null outside any zone. Being static, it
     * is shared by all instances of the service.
     */
    public static Beacon beacon = null;
    /**
     * Reset to false on each zone change or exit, and set to true only in sendBeaconArrival.
     */
    public static boolean beaconArrivalSent = false;

    public BeaconTrackingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            //Restarting service after being killed
            return START_STICKY_COMPATIBILITY;
        }

        // Even when the system restarts the service with a null intent, it is kept sticky with the
        // compatibility variant.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // The foreground notification is posted before any check, so startForeground has run even
        // on the stopSelf path below.
        showNotificationAndStart();
        Log.d(BEACON_TAG, "creado");
        LogRepository.addLog("BeaconTrackingService onCreate: creado");
        // With no user the service stops itself. With a user but an unsupported device, only the
        // started flag is set and no scanning happens.
        if (RenvaTroApplication.getAppContext().getUser_2() != null) {
            if (ToolBox.isDeviceCompatibleWithBeacons(this)) {

                beaconQueueId = SendPacketService.getInstance().createQueue(new JsonPostPacketSender(AppParams.REST_EVENTS));

                beaconManager = BeaconManager.getInstanceForApplication(this);
                beaconManager.getBeaconParsers().add(new BeaconParser().
                        setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

                BeaconManager.setDebug(true);
                // Binding is asynchronous. Scan periods, the range notifier and ranging are set up
                // only once the library calls onBeaconServiceConnect.
                beaconManager.bind(this);
                Log.d(BEACON_TAG, "iniciado");
                LogRepository.addLog("BeaconTrackingService onCreate: iniciado");
            }
            RenvaTroApplication.getAppContext().setBeaconServiceStarted(true);
        } else {
            stopSelf();
        }
    }

    public void showNotificationAndStart() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationHelper(this.getApplicationContext()).getBackgroundNotificationChannel(
                getText(R.string.app_name).toString(),
                getText(R.string.beacon).toString());

        builder.setContentIntent(pendingIntent);

        startForeground(NotificationHelper.BEACON_SERVICE_NOTIF_ID, builder.build());
    }

    @Override
    public void onDestroy() {
        stopSelf();

        RenvaTroApplication.getAppContext().setBeaconServiceStarted(false);
        if (ToolBox.isDeviceCompatibleWithBeacons(this)) {
            // beaconManager stays null when onCreate skipped setup, so unbind is guarded.
            if (beaconManager != null) {
                beaconManager.unbind(this);
            }
        }
        Log.d("BeaconTrackingService", "Service Destroyed");
        LogRepository.addLog("BeaconTrackingService onDestroy: Service Destroyed");
        beaconManager = null;
    }

    /**
     * Joins the three identifiers as hex text separated by slashes. This string is the key matched
     * against checkpoint references and the value put in broadcasts and packets. A null beacon
     * gives an empty string.
     */
    public static String getBeaconString(Beacon beacon) {
        if (beacon != null) {
            return beacon.getId1().toHexString() + "/" + beacon.getId2().toHexString() + "/" + beacon.getId3().toHexString();
        } else {
            return "";
        }
    }

    @Override
    public void onBeaconServiceConnect() {

        // Scans last 3.2 s, with 31 s between them, in both foreground and background.
        // updateScanPeriods applies the values to the running scanner and may throw
        // RemoteException.
        beaconManager.setForegroundBetweenScanPeriod(31000l);
        beaconManager.setForegroundScanPeriod(3200l);

        beaconManager.setBackgroundBetweenScanPeriod(31000l);
        beaconManager.setBackgroundScanPeriod(3200l);
        try {
            beaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                Log.d(BEACON_TAG, String.valueOf(beacons));
                Log.d(BEACON_TAG, "Notificado");
                Log.d(BEACON_TAG, "CheckpointLegacy distance configured:" + RenvaTroApplication.getAppContext().getCheckpointDistance());
                // An empty result is processed as no nearby beacon, subject to the same window
                // check.
                if (beacons.size() > 0) {
                    Log.i(BEACON_TAG, "El primer beacon detectado se encuentra a una distancia de " + beacons.iterator().next().getDistance() + " metros.");

                    Beacon choosedBeacon = null;
                    //Obtaining the closest beacon
                    for (Beacon b : beacons) {
                        if (choosedBeacon == null) {
                            choosedBeacon = b;
                        }
                        if (b.getDistance() < choosedBeacon.getDistance()) {
                            choosedBeacon = b;
                        }
                    }

                    // Results inside the window are dropped, nearest choice included. With
                    // lastCheck 100000, time 115000 fails the test (100000 < 95000 is false),
                    // while 121000 passes (100000 < 101000).
                    if (lastCheck < System.currentTimeMillis() - WINDOW_CHECK) {

                        processClosestBeacon(choosedBeacon);
                        lastCheck = System.currentTimeMillis();
                    }
                } else if (lastCheck < System.currentTimeMillis() - WINDOW_CHECK) {
                    processClosestBeacon(null);
                    lastCheck = System.currentTimeMillis();
                }

            }
        });

        try {
            // A region with all identifiers null matches every beacon the registered parsers
            // decode.
            beaconManager.startRangingBeaconsInRegion(new Region("myMonitoringUniqueId", null, null, null));

        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only beacons whose id string equals some checkpoint reference count. An unknown nearby
     * beacon returns early, before state, broadcast or wake-up are touched, so it does not end the
     * current zone. A null argument means nothing was ranged and ends any current zone.
     */
    private void processClosestBeacon(Beacon closestBeacon) {
        //If closestBeacon is different to null, means valid distance to valid beacon
        if (closestBeacon != null) {
            Log.i(BEACON_TAG, closestBeacon.getId1().toHexString() + "/" + closestBeacon.getId2().toHexString() + "/" + closestBeacon.getId3().toHexString());
            Log.i(BEACON_TAG, "Distance to closest beacon " + closestBeacon.getDistance() + " meters.");


            boolean beaconFound = false;
            List<CheckpointLegacy> checkpoints = RenvaTroApplication.getAppContext().getCheckpoints(1);

            RenvaTroApplication.getAppContext().getCheckpointDistance();

            for (CheckpointLegacy c : checkpoints) {

                if (c.getReference().equals(getBeaconString(closestBeacon))) {
                    beaconFound = true;
                    c.getTolerance();
                    Log.d(BEACON_TAG, "CheckpointLegacy distance found:" + c.getTolerance());
                    break;
                }
            }

            if (beaconFound == false) {
                //No valid beacon
                Log.d(BEACON_TAG, "No valid Beacon");
                return;
            }

            // With no current zone this is an entry. A different id is a zone change, sending stop
            // for the old zone, then start for the new one. The same id sends nothing. Start and
            // stop events go out only for users whose type is not USER_TYPE_SUPERIOR, but the
            // arrival is recorded for every user.
            if (beacon == null) {
                Log.i(BEACON_TAG, "entra en zona");
                //entrando en zona
                if (RenvaTroApplication.getAppContext().getUser_2() != null && RenvaTroApplication.getAppContext().getUser_2().getType() != Constants.USER_TYPE_SUPERIOR) {
                    //Avisar ingreso de zona
                    notifyBeacon(Constants.BEACON_START, getBeaconString(closestBeacon));
                }
                beaconArrivalSent = false;
                sendBeaconArrival(closestBeacon);
            } else if (!getBeaconString(beacon).equals(getBeaconString(closestBeacon))) {
                //Cambiando zona
                Log.i(BEACON_TAG, "cambio de zona");
                if (RenvaTroApplication.getAppContext().getUser_2() != null && RenvaTroApplication.getAppContext().getUser_2().getType() != Constants.USER_TYPE_SUPERIOR) {
                    //Avisar yendose de zona
                    notifyBeacon(Constants.BEACON_STOP, getBeaconString(beacon));
                    //Avisar entrando de zona
                    notifyBeacon(Constants.BEACON_START, getBeaconString(closestBeacon));
                }
                beaconArrivalSent = false;
                sendBeaconArrival(closestBeacon);
            }


            // Replaced even when the id is unchanged, so the field holds the latest reading.
            beacon = closestBeacon;
        } else {
            Log.i(BEACON_TAG, "no hay beacons cercanos");
            // A stop event is sent only if there was a zone to leave. Repeated empty results just
            // keep beacon null.
            if (beacon != null) {
                if (RenvaTroApplication.getAppContext().getUser_2() != null && RenvaTroApplication.getAppContext().getUser_2().getType() != Constants.USER_TYPE_SUPERIOR) {
                    //Avisar yendose de zona
                    notifyBeacon(Constants.BEACON_STOP, getBeaconString(beacon));
                }
                Log.i(BEACON_TAG, "sale de zona");
                beaconArrivalSent = false;
            }
            beacon = null;
        }
        // Runs for every processed result except the unknown-beacon early return.
        notifyBroadcast();
        if (RenvaTroApplication.getAppContext().getUser_2() != null) {
            RenvaTroApplication.getAppContext().wakeUpBeaconTrackingService();
        }
    }

    /**
     * Persists the beacon id, marks the arrival as sent, and sends a ROUND_ARRIVAL event only for
     * users who are not superior. It then records an ArrivalMarker whose third field is the beacon
     * id.
     */
    private void sendBeaconArrival(Beacon closestBeacon) {
        Log.i(BEACON_TAG, "Disparar anuncio beacon arribo " + closestBeacon.getDistance() + " metros.");
        setLastRangedBeacon(getBeaconString(closestBeacon));
        beaconArrivalSent = true;
        if (RenvaTroApplication.getAppContext().getUser_2() != null && RenvaTroApplication.getAppContext().getUser_2().getType() != Constants.USER_TYPE_SUPERIOR) {
            //Avisar estoy en medio del recorrido
            LogRepository.addLog(Constants.ROUND_ARRIVAL + "| CLICK ALARM: " + RenvaTroApplication.getAppContext().getArrivalAlarmCode());
            notifyBeacon(Constants.ROUND_ARRIVAL, getBeaconString(closestBeacon));
        }
        RenvaTroApplication.getAppContext().setLastArrival(new ArrivalMarker("", "", getBeaconString(closestBeacon), ""));
    }

    private void notifyBroadcast() {
        Intent intent = new Intent("com.renvatro.android.vigicontrol.BEACON_UPDATE");
        // The extra holds the current zone's id, or an empty string when outside any zone.
        intent.putExtra("beacon", beacon != null ? getBeaconString(beacon) : "");

        sendBroadcast(intent);
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {

    }

    private void setLastRangedBeacon(String beacon) {
        SharedPreferences prefs = getSharedPreferences(BEACONS_STORAGE, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_RANGED_BEACON, beacon);
        // commit writes synchronously, so the id is stored before sendBeaconArrival continues.
        editor.commit();
    }

    private String getLastRangedBeacon() {
        SharedPreferences pref = getSharedPreferences(BEACONS_STORAGE, MODE_PRIVATE);
        return pref.getString(LAST_RANGED_BEACON, "");
    }

    /**
     * Posting to the main looper moves location retrieval and packet building onto the main
     * thread. Posts from one call sequence run in call order, so a stop is dispatched before the
     * following start.
     */
    public void notifyBeacon(String alarmName, String beacon) {
        Handler h = new Handler(this.getMainLooper());
        Runnable r = new BeaconRunnable(alarmName, beacon);
        h.post(r);
    }

    private class BeaconRunnable implements Runnable {

        String alarmName;
        String beacon;


        public BeaconRunnable(String alarmName, String beacon) {
            this.alarmName = alarmName;
            this.beacon = beacon;
        }

        @Override
        public void run() {
            BeaconPacketLocationListener locationListener = new BeaconPacketLocationListener(alarmName, beacon);
            locationListener.send();
        }
    }

    /**
     * Maps the event name to an alarm code and zone value from application settings. Any other
     * name leaves both null. Nothing is sent until CustomLocationManager reports coordinates.
     */
    public class BeaconPacketLocationListener implements LocationManagerDelegate {

        private String alarmName;
        private String beacon;

        private String alarmCode;
        private String eventZone;

        public BeaconPacketLocationListener(String alarmName, String beacon) {
            this.alarmName = alarmName;
            this.beacon = beacon;

            if (alarmName.equals(Constants.BEACON_START)) {
                alarmCode = RenvaTroApplication.getAppContext().getStartedListeningBeaconAlarmCode();
                eventZone = "6";
            } else if (alarmName.equals(Constants.BEACON_STOP)) {
                alarmCode = RenvaTroApplication.getAppContext().getStoppedListeningBeaconAlarmCode();
                eventZone = "7";
            } else if (alarmName.equals(Constants.ROUND_ARRIVAL)) {
                alarmCode = RenvaTroApplication.getAppContext().getArrivalAlarmCode();
                eventZone = "4";
            }
        }

        public void send() {
            // The packet is built and queued in locationManagerFinshedWithCoords, not here.
            CustomLocationManager.startRetrievingCurrentLocationWithDelegate(this, null);
        }

        @Override
        public void locationManagerFinshedWithCoords(CustomLocationManager locationManager, Double lng, Double lat, float accuracy, String locationSource) {

            // The user is checked again when the coordinates arrive. If it has been cleared
            // meanwhile, the event is dropped.
            if (RenvaTroApplication.getAppContext().getUser_2() != null) {
                ToolBox.getLogDateString();
                String coords = " (Lat:" + lat.toString() + ", Long:" + lng.toString() + ", Acur:" + String.valueOf(accuracy) + ")";
                LogRepository.addLog(alarmName + " " + beacon + " " + coords);
                int packetid = RenvaTroApplication.getAppContext().getPacketid();
                EventPacket packet = new EventPacket(new SendPacketServiceListener() {

                    @Override
                    public void onSendProgress(final int progress) {

                    }

                    @Override
                    public void onSendComplete(final String packetId, final long queueId, String smsSuccessful) {

                        // Only a successfully sent arrival opens the alert. FLAG_ACTIVITY_NEW_TASK
                        // is required because the activity is started from a service context.
                        if (alarmName.equals(Constants.ROUND_ARRIVAL)) {
                            //showing alert
                            Intent intent = new Intent(RenvaTroApplication.getAppContext(), ArrivalAlertDialog.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            BeaconTrackingService.this.startActivity(intent);
                        }
                    }

                    @Override
                    public void onSendFailed(final String packetId, final long queueId) {
                    }
                }, new Date().getTime(), alarmName, packetid, 0, alarmCode, RenvaTroApplication.getAppContext().getAccountId(), RenvaTroApplication.getAppContext().getDeviceId_2(), lat.toString(), lng.toString(), String.valueOf(accuracy), locationSource, eventZone, "", "", beacon, "", RenvaTroApplication.getAppContext().getUser_2().getNumericId(), "", "", "", ToolBox.getBatteryLevel(BeaconTrackingService.this), "");

                SendPacketService.getInstance().sendPacket(packet, beaconQueueId);
            }
        }
    }
}
