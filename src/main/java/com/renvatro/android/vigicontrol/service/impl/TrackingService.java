/*
 * Runs a foreground location service that posts tracking fixes and no-movement or low-battery
 * events to two send queues. onCreate posts the notification, creates the tracking and events
 * queues, holds a partial wake lock, and in init resets state, builds location requests and
 * registers a receiver for the app's action broadcasts. Start commands and broadcasts both go
 * through processAction. While no fix has been sent yet, onStartCommand checks location settings
 * and requests time-based fused updates. Each update goes through processLocation, which filters
 * by accuracy and dispatches to the no-movement and tracking checks according to the application
 * flags.
 */
package com.renvatro.android.vigicontrol.service.impl;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.flowinit.SplashActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.helper.notifications.NotificationHelper;
import com.renvatro.android.vigicontrol.model.User;
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostPacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.service.connectivity.impl.TrackingPacket;
import com.renvatro.android.vigicontrol.service.impl.manalive.ManAliveWrapper;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.ToolBox;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TrackingService extends Service
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static String TAG = "@-" + TrackingService.class.getSimpleName();
    /**
     * Accuracy limit in meters: a fix reporting a radius under 20 m is accepted at once.
     */
    private static final float MIN_ACC = 20F;
    /**
     * Number of consecutive imprecise fixes rejected before the next one is accepted whatever its
     * accuracy.
     */
    private static final int COUNT_RETRY = 10;
    private static final int TIMER_IDLE = 0;
    private static final int TIMER_RUNNING = 1;

    private FusedLocationProviderClient fuseClient;
    boolean firstLocation;
    boolean isRetrying;
    boolean isSent;
    boolean isStarted;
    int minDistanceMeters;
    int minTimeSecs;
    int retries;
    int retriesByTime;
    /**
     * Anchor for no-movement detection: it moves only when a fix lies farther than the dispersion
     * radius from it.
     */
    private Location lastMovingLocation;
    /**
     * Last fix handed to sendLocation, whether or not a packet was built; checkTrackingLocation
     * measures distance from it.
     */
    private Location lastLocation;
    boolean batteryLowReported;
    User currentUser;
    private LocationRequest mLocationRequestByTime;
    private LocationSettingsRequest mLocationSettingsRequestByTime;
    private LocationRequest mLocationRequestByDistance;
    private LocationSettingsRequest mLocationSettingsRequestByDistance;
    private ManAliveWrapper manAliveWrapper;
    PowerManager.WakeLock wakeLock;

    long queueId;
    long noMoveQueueId;
    private int timerState;
    private long lastMovingTime = 0;
    /**
     * Wall-clock milliseconds of the last tracking send; zero until the first fix is processed.
     */
    private long lastTrackingTime = 0;

    @Override
    public void onCreate() {
        showNotificationAndStart();
        Log.d("@_"+ TAG,"Tracking ServiceTest Created");
        writeLogAndDebug("Tracking ServiceTest Created");
        // Tracking fixes and events go to separate queues with different REST targets, and the ids
        // are kept for every later sendPacket or EventSender call.
        queueId = SendPacketService.getInstance().createQueue(new JsonPostPacketSender(AppParams.REST_TRACKING));
        noMoveQueueId = SendPacketService.getInstance().createQueue(new JsonPostPacketSender(AppParams.REST_EVENTS));
        // The wake lock and init come after startForeground, so the service is already foreground
        // when receivers and location requests are set up.
        startWakeLock();
        init();
    }

    private void startWakeLock(){
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it has no timeout and is
        // released only in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"renvatro:SP_tag");
        wakeLock.acquire();
    }

    public void init(){
        timerState = TIMER_IDLE;
        firstLocation = true;
        isRetrying = false;
        isSent = false;
        batteryLowReported = false;
        retries = 0;
        retriesByTime = 0;
        lastTrackingTime = 0;
        // Starting the no-movement clock at init means the first no-movement alarm cannot fire
        // until one full alarm period after the service starts.
        lastMovingTime = System.currentTimeMillis();
        lastLocation = null;
        // This clears the flag that showNotificationAndStart set in onCreate; it becomes true
        // again when processAction calls showNotificationAndStart, before any settings-check
        // callback reads it.
        isStarted = false;
        fuseClient = LocationServices.getFusedLocationProviderClient( this);
        initLocationRequest();
        Log.d(TAG,"Service Init");
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.renvatro.android.cleanapp.MAN_ALIVE_SERVICE");
        filter.addAction("com.renvatro.android.cleanapp.NO_MOTION_SERVICE");
        filter.addAction("com.renvatro.android.cleanapp.STOP_TRACKING_SERVICE");
        filter.addAction("com.renvatro.android.cleanapp.TRACKING_SERVICE");
        filter.addAction("com.renvatro.android.cleanapp.MAN_ALIVE_PUBLISH");

        // Not exported, so only broadcasts from this app reach processAction. It must be
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(this, serviceReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        RenvaTroApplication.getAppContext().setForegroundServiceStarted(true);
    }

    public void showNotificationAndStart() {

        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Tapping the notification relaunches the app through its launcher activity.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationHelper(
                getApplicationContext()).getBackgroundNotificationChannel(
                getText(R.string.app_name).toString(),
                getNotifString(getText(R.string.heartbeat).toString()));
        builder.setContentIntent(pendingIntent);

        // Posting the same notification id again replaces the notification text instead of adding
        // a second one.
        startForeground(NotificationHelper.TRACKING_NOTIF_ID, builder.build());
        isStarted = true;
    }

    private String getNotifString(String txtNotificacion){
        // 2 = tracking enabled
        if(RenvaTroApplication.getAppContext().getTrackingEnabled()==2) {
            String description = getText(R.string.descripcion_notificacion_tracking).toString();
            // With tracking enabled (flag 2), a base text "X" becomes "X - " followed by the
            // tracking description, and an empty base becomes the description alone.
            txtNotificacion = txtNotificacion.isEmpty() ? description : txtNotificacion + " - " + description;
        }
        return txtNotificacion;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Bundle extras = intent.getExtras();
        // The action runs before the firstLocation check so that tracking time and distance are
        // set and isStarted is true again before settings are checked.
        processAction(intent.getAction() == null ? "" : intent.getAction(), extras);

        // Once the first fix has been sent, later start commands update settings only and do not
        // request location updates again.
        if(firstLocation) {
            writeLogAndDebug("Service Started. Time: "+ String.valueOf(minTimeSecs) + ". Distance: "+ String.valueOf(minDistanceMeters));
            writeLogAndDebug("Getting first location");
            checkLocationsSettings();
        }
        // Asks the system to restart the service with the last intent if the process is killed, so
        // the tracking action and extras are replayed.
        return START_REDELIVER_INTENT;
    }

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("@_"+ TAG,"Receiving Broadcast");
            if (intent != null)
                processAction(intent.getAction() == null ? "" : intent.getAction(), intent.getExtras());
        }
    };

    private void processAction(String action, Bundle extras){
        // Actions not listed here, including NO_MOTION_SERVICE and the empty action, only refresh
        // the notification below.
        switch (action) {
            case "com.renvatro.android.cleanapp.TRACKING_SERVICE":
                minDistanceMeters = extras.getInt("distance", AppParams.TRACKING_DEFAULT_DISTANCE);
                // The default is stored in minutes and converted to seconds, so a default of 5
                // gives 300.
                minTimeSecs = extras.getInt("time", AppParams.TRACKING_DEFAULT_TIME * 60);
                break;
            case "com.renvatro.android.cleanapp.MAN_ALIVE_SERVICE":
                // The wrapper is created at most once and only when the man-alive flag is 1; later
                // broadcasts reuse it.
                if(manAliveWrapper==null && RenvaTroApplication.getAppContext().getManAliveEnabled()==1) {
                    Log.d("@_"+ TAG,"Man Alive Wrapper is null");
                    manAliveWrapper = new ManAliveWrapper(this);
                    if(!manAliveWrapper.isStarted()) {
                        Log.d("@_"+ TAG, "First Get Next Alarm");
                        manAliveWrapper.getNextAlarm();
                    }
                }
                break;
            case "com.renvatro.android.cleanapp.MAN_ALIVE_PUBLISH":
                Log.d("@_"+ TAG,"Publish Man Alive by User");
                if(manAliveWrapper != null)
                    manAliveWrapper.publishManAlive();
                break;
            case "com.renvatro.android.cleanapp.STOP_TRACKING_SERVICE":
                // Passing true removes the foreground notification; stopSelf then leads to
                // onDestroy, which stops updates and releases the wake lock.
                stopForeground(true);
                stopSelf();
                break;
        }
        // Runs after every action, so the notification text follows the current tracking flag and
        // isStarted is set again.
        showNotificationAndStart();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void sendLocation(Location location) {
        lastLocation = location;
        long trackingSequence = RenvaTroApplication.getAppContext().getTrackingSequence();
        // A Date holds an instant, so the GMT calendar does not change the value; it only fixes
        // how the calendar reads it.
        Date gmtTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
        currentUser = RenvaTroApplication.getAppContext().getUser_2();

        // Without a stored user nothing is queued, but lastLocation has already moved, so the next
        // distance check measures from this fix.
        if (currentUser != null ) {
            TrackingPacket packet = new TrackingPacket(location,
                    gmtTime,
                    trackingSequence,
                    ToolBox.getBatteryLevel(this),
                    currentUser.getUser(),
                    RenvaTroApplication.getAppContext().getDeviceId_2());

            SendPacketService.getInstance().sendPacket(packet, queueId);
        }
    }

    public void sendNoMovement(Location location){
        writeLogAndDebug("Alarm Sin Movimiento");
        EventSender.sendNoMovement(this, location, noMoveQueueId);
    }

    public void checkByDistance(Location location) {
        writeLogAndDebug("Enviando ubicacion obtenida: "+String.valueOf(location.getLatitude()) +" - "+String.valueOf(location.getLongitude()) +" - "+String.valueOf(location.getAccuracy()));
        sendLocation(location);
    }

    public void writeLogAndDebug(String text){
        Log.d(TAG,text);
        LogRepository.addLog("TrackingService: "+text);
    }

    public void reportBatteryLow(Location location){
        // Reports once per low-battery episode; checkBattery clears the flag when the level rises
        // above the threshold.
        if(batteryLowReported)
            return;
        writeLogAndDebug("Reporting low battery");
        batteryLowReported = true;
        // The low-battery event is an event: it goes on the events queue, like no-movement.
        EventSender.lowBatteryEvent(this, location, noMoveQueueId);
    }

    public void checkBattery(Location location){
        // A level of 10 or below counts as low. This runs only on the tracking path, just before a
        // tracking send.
        if(ToolBox.getBatteryLevel(this) <= 10){
            reportBatteryLow(location);
        }
        else{
            batteryLowReported = false;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Schedule a restart of the service one second after the task is removed
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        restartService.setPackage(getPackageName());
        // Request code 1 with an explicit component and package builds a service intent separate
        // from the notification's activity intent.
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so the restart fires one second later or at
        // the next wake-up.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePI);
    }

    @Override
    public void onDestroy() {
        // isStarted goes false at the end, so a settings check that completes after destruction
        // does not request updates again.
        unregisterReceiver(serviceReceiver);
        RenvaTroApplication.getAppContext().setForegroundServiceStarted(false);
        stopLocationUpdateTime();
        wakeLock.release();
        Log.d("@_"+ TAG,"Service Destroyed");
        writeLogAndDebug("Service Destroyed");
        isStarted = false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Rebuilds both requests so the distance request takes the current minDistanceMeters.
        initLocationRequest();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "onConnectionSuspended " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


    private void processFirstLocation(Location l, String aux){
        lastTrackingTime = System.currentTimeMillis();
        writeLogAndDebug(aux);
        retries = 0;
        writeLogAndDebug("Sending First location");
        firstLocation = false;
        sendLocation(l);
    }

    private void processLocation(Location l, String aux) {

        // The raw fix is stored even when it is then rejected as imprecise.
        RenvaTroApplication.getAppContext().setLastLocation(l);

        // Accept the fix if it is accurate enough or after too many imprecise retries
        if (l != null && (l.getAccuracy() < MIN_ACC || retries >= COUNT_RETRY)) {
            Log.d(TAG,"Processing location \n NoMoveEnabled="+RenvaTroApplication.getAppContext().getNoMoveEnabled()+
                    " // trackingEnabled="+RenvaTroApplication.getAppContext().getTrackingEnabled());
            Log.d(TAG,aux);
            retries = 0;
            // The two checks are independent: no-movement runs when its flag is 1, tracking when
            // its flag is 2, and both can run on the same fix.
            if(RenvaTroApplication.getAppContext().getNoMoveEnabled()==1)
                checkNoMoveLocation(l);
            if(RenvaTroApplication.getAppContext().getTrackingEnabled()==2)
                checkTrackingLocation(l);
        } else {
            retries++;
        }

    }

    private LocationCallback mLocCallbackTime = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                Location l = locationResult.getLastLocation();
                String auxUpdMsg = "Listener by Time triggered: " + "ACC: " + l.getAccuracy() + " via " + l.getProvider();
                // Only the newest fix in a batched result is processed; earlier fixes in the batch
                // are dropped.
                processLocation(locationResult.getLastLocation(), auxUpdMsg);
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
        }
    };

    private void checkTrackingLocation(Location l){

        // The tracking time is in minutes, so a setting of 5 gives a cutoff 300000 ms before now;
        // a last send older than that forces a new send.
        long timeMaxForLocation = System.currentTimeMillis() - ((RenvaTroApplication.getAppContext().getTrackingTime() * 60) * 1000);

        float distanceLast =0;
        if(lastLocation != null)
            distanceLast = Math.abs(lastLocation.distanceTo(l));

        // The first fix is sent without the time, distance or battery checks.
        if (firstLocation) {
            processFirstLocation(l,"Primer punto de tracking");
        } else if ((lastTrackingTime < timeMaxForLocation) || distanceLast > RenvaTroApplication.getAppContext().getTrackingDistance()){
            lastTrackingTime = System.currentTimeMillis();
            writeLogAndDebug("Enviando tracking");
            checkBattery(l);
            checkByDistance(l);
        }
    }

    private void checkNoMoveLocation(Location l){
        if (lastMovingLocation == null)
            lastMovingLocation = l;
        float distance = Math.abs(lastMovingLocation.distanceTo(l));
        // With a 15-minute alarm, the deadline is 900000 ms after the last movement or the last
        // no-movement event.
        long timeMaxForMoving = lastMovingTime + RenvaTroApplication.getAppContext().getNoMoveTimeAlarm()*1000 * 60;

        // Movement is measured from the anchor, not from the previous fix, so slow drift triggers
        // movement only once its total exceeds the dispersion radius.
        if(distance > RenvaTroApplication.getAppContext().getNoMoveDispersion()) {
            lastMovingLocation = l;
            lastMovingTime = System.currentTimeMillis();
            writeLogAndDebug("El objetivo se ha movido "+ String.format(Locale.getDefault(), "%2f",distance) + "m");
        } else
            if(System.currentTimeMillis() > timeMaxForMoving) {
                sendNoMovement(l);
                // Resetting the clock here repeats the event once per alarm period for as long as
                // the target stays within the radius.
                lastMovingTime = System.currentTimeMillis();
            }
    }

    private void initLocationRequest() {

        mLocationRequestByTime = new LocationRequest();
        // Asks for a fix about every 10 s and accepts others at up to one every 7 s.
        mLocationRequestByTime.setInterval(10 * 1000);
        mLocationRequestByTime.setFastestInterval(7 * 1000);
        // Lets the provider batch fixes and deliver them up to 150 s late; the callback keeps only
        // the last fix of each batch.
        mLocationRequestByTime.setMaxWaitTime(150 * 1000);
        mLocationRequestByTime.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        Log.d(TAG,"Location Request Created");
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequestByTime);
        mLocationSettingsRequestByTime = builder.build();

        mLocationRequestByDistance = new LocationRequest();
        // Uses minDistanceMeters as it stands when the requests are built.
        mLocationRequestByDistance.setSmallestDisplacement(minDistanceMeters);
        mLocationRequestByDistance.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequestByDistance);
        mLocationSettingsRequestByDistance = builder.build();
    }

    private void checkLocationsSettings() {
        SettingsClient client = LocationServices.getSettingsClient(this);

        Task<LocationSettingsResponse> taskByTime = client.checkLocationSettings(mLocationSettingsRequestByTime);

        client.checkLocationSettings(mLocationSettingsRequestByTime).addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Log.d(TAG,"All location settings are satisfied. The client can initialize");
                // Skips requesting updates if the service was destroyed, or isStarted was cleared,
                // while the check was pending.
                if (!isStarted)
                    return;
                startLocationUpdateByTime();
            }
        });

        // A failed settings check only logs; the service keeps running without location updates
        // until another start command arrives while firstLocation is still true.
        taskByTime.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG,"Change location settings. The client can't initialize");
            }
        });
    }

    private void startLocationUpdateByTime() {
        // Either fine or coarse permission is enough; without both, the method returns and no
        // updates are requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG,"Must give the app access to location permission");
            return;
        }
        Log.d(TAG,"Request Location Updates By Time");
        // Fixes are delivered on the looper of the calling thread, which for this success listener
        // is the main thread.
        fuseClient.requestLocationUpdates(mLocationRequestByTime, mLocCallbackTime, Looper.myLooper());
    }

    private void stopLocationUpdateTime() {
        Log.d(TAG,"Request Stop Location Updates");
        // Removes updates by callback, so the call applies whether or not updates were ever
        // requested.
        fuseClient.removeLocationUpdates(mLocCallbackTime);
    }

}
