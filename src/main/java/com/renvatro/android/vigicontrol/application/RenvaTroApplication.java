/*
 * Process-wide holder for the application's configuration and session state, backed by SQLite
 * tables through DataHelper and by several SharedPreferences files. onCreate sets up map
 * configuration, optional beacon power saving, two packet queues, notification channels and the
 * databases, then loadData copies each single-row table into fields and starts or schedules the
 * background services. Setters write to the table first and then update the field, choosing
 * between insert and editAll from a sentinel field value (null, -1 or 0), so each configuration
 * table keeps one row. Commands to TrackingService are broadcast when foregroundServiceStarted is
 * true and sent as start Intents otherwise. Rounds and events that could not be sent are queued as
 * JSON rows and retried by services that AlarmManager starts later.
 */
package com.renvatro.android.vigicontrol.application;

import com.renvatro.android.vigicontrol.helper.notifications.NotificationHelper;
import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.database.DataHelper;
import com.renvatro.android.vigicontrol.database.Database;
import com.renvatro.android.vigicontrol.database.room.DBEvent;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.helper.locationold.CustomLocationManager;
import com.renvatro.android.vigicontrol.helper.locationold.LocationManagerDelegate;
import com.renvatro.android.vigicontrol.helper.network.NetworkUtil;
import com.renvatro.android.vigicontrol.helper.notifications.NotificationChannelHelper;
import com.renvatro.android.vigicontrol.model.AccountObjective;
import com.renvatro.android.vigicontrol.model.ArrivalMarker;
import com.renvatro.android.vigicontrol.model.CheckpointLegacy;
import com.renvatro.android.vigicontrol.model.Language;
import com.renvatro.android.vigicontrol.model.Login.Login;
import com.renvatro.android.vigicontrol.model.PendingEvent;
import com.renvatro.android.vigicontrol.model.Round;
import com.renvatro.android.vigicontrol.model.RoundPosition;
import com.renvatro.android.vigicontrol.model.SPImage;
import com.renvatro.android.vigicontrol.model.User;
import com.renvatro.android.vigicontrol.model.UserLogin;
import com.renvatro.android.vigicontrol.networking.http.HttpGetRequest;
import com.renvatro.android.vigicontrol.networking.http.HttpRequestListener;
import com.renvatro.android.vigicontrol.networking.retrofit.RetrofitClient;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.receiver.NetworkChangeReceiver;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.FilePacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostPacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.service.impl.BeaconTrackingService;
import com.renvatro.android.vigicontrol.service.impl.HeartBeatService;
import com.renvatro.android.vigicontrol.service.impl.SendPendingEventService;
import com.renvatro.android.vigicontrol.service.impl.SendPendingRoundService;
import com.renvatro.android.vigicontrol.service.impl.TrackingService;
import com.renvatro.android.vigicontrol.service.impl.manalive.ManAliveWrapper;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesManager;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ImageDownloadAsyncTask;
import com.renvatro.android.vigicontrol.utils.ImageDownloadAsyncTaskListener;
import com.renvatro.android.vigicontrol.utils.ToolBox;
import com.renvatro.android.vigicontrol.widget.WidgetProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;

/**
 * Extends MultiDexApplication, so Android creates one instance per process; getAppContext returns
 * that instance through the static appContext field, which is why much of the code reads state
 * through RenvaTroApplication.getAppContext() instead of holding its own reference.
 */
public class RenvaTroApplication extends MultiDexApplication {

    public static final int SWITCH_COMPLETE = 1;
    public final int SWITCH_WITHOUT_LOGIN = 2;
    private static final String TAG = "@-RenvaTroApplication";

    /**
     * Assigned once in onCreate from getApplicationContext(), which for an app process is this
     * Application object; any call to getAppContext() before onCreate returns null.
     */
    private static Context appContext;

    private User user = null;
    private Login login;
    /**
     * In-memory mirror of the user_login table. loadData and addUserLogin rebuild it from the
     * table, while deleteUserLogin and editUserLogin change it in place. clearUserLogins replaces
     * the list object, so a list obtained earlier from getUserLogins keeps its old entries.
     */
    private List<UserLogin> userLogin = new ArrayList<UserLogin>();
    private Language language;
    public ArrayList<RoundPosition> roundPositions;

    /**
     * Queue id returned by SendPacketService.createQueue in onCreate; UserAlarmLocationListener
     * sends its login and logout packets on this queue, apart from manAliveQueueId.
     */
    long userQueueId;
    /**
     * Set from outside through setForegroundServiceStarted; when true, the tracking, no-move and
     * man-alive commands are sent as broadcasts to the running service instead of starting
     * TrackingService again.
     */
    private boolean foregroundServiceStarted = false;
    private boolean beaconServiceStarted = false;
    private boolean heartbeatServiceStarted = false;
    private ArrivalMarker lastArrival = null;
    private Location lastLocation;
    /**
     * Default of 5000 kept whenever the configuration row stores a timer of 0, because loadData
     * only overwrites it with non-zero values.
     */
    private int timer = 5000;
    private int background = 0;
    private int sound;
    private int packetseq = 0;
    private String densityName = "mdpi";
    private BackgroundPowerSaver backgroundPowerSaver;

    /**
     * Starts true and is set back to true each time an image asset is cleared, so readers of
     * isDirtyUI rebuild the UI after a background or logo change.
     */
    private boolean dirtyUI = true;
    private BitmapDrawable bgImageBitmap, bakgroundImageBitmap;
    private Bitmap logoImageBitmap;

    private long manAliveStartMillis = 0;
    private long manAliveEndMillis = 0;
    /**
     * -1 means no manAliveConfig row has been written yet; setManAliveConfiguration inserts a row
     * when it sees -1 and otherwise edits the existing one.
     */
    private int manAliveWaitForUserSeconds = -1;
    private int manAliveOfflineRandomMin = 0;
    private int manAliveOfflineRandomMax = 0;
    /**
     * Boxed Integer, so getManAliveEnabled maps a null value to 0 before unboxing.
     */
    Integer manAliveEnabled = 0;

    /**
     * -1 until a tracking row is read. loadData starts location reporting only when this equals 2
     * (or no-move is enabled), so -1, 0 and 1 all leave it stopped.
     */
    private int trackingEnabled = -1;
    private int trackingSequence = 0;
    private int trackingDistance;
    private int trackingTime;

    private int noMoveEnabled;
    private int noMoveDispersion;
    private int noMoveTimeAlarm;

    /**
     * -1 means no beaconConfig row exists; setCheckpointDistance inserts on -1 and edits
     * otherwise.
     */
    private int checkpointDistance = -1;

    private String manAliveAlarmCode;
    private String noMoveAlarmCode;
    private String arrivalAlarmCode;
    private String departureAlarmCode;
    private String startedListeningBeaconAlarmCode;
    private String stoppedListeningBeaconAlarmCode;

    private String userLoginAlarmCode;
    private String userLogoutAlarmCode;

    private boolean hasAwcc = false;
    private boolean isBtnSeleccionarRondaEnabled = false;
    private boolean userLogOut = false;

    private String sosAlarmCode;
    private String sosCancelAlarmCode;
    private String testAlarmCode;
    private String newsAlarmCode;

    /**
     * Photo id attached as an extra field to the next login or logout packet built by
     * UserAlarmLocationListener, which then resets it to an empty string so it goes with one event
     * only.
     */
    private String lastPhotoId = "";
    private Context currentViewContext;

    private int packetid;
    private String ip;
    private int port;
    private String nombre;
    private String telefono;
    private String alarmSMSNumber;
    private String alarmCallNumber;
    private String pin;
    private String readerEmail;
    private String readerIp;
    private int readerPort;
    private String accountId;

    private boolean HBcontrol;
    private int HBtime;
    private boolean isObjectiveSelected;
    private String OBJECTIVE;
    private List<AccountObjective> Objectives;
    private String smartTrackId;

    public DBEvent getDbEvent() {
        return dbEvent;
    }

    /**
     * Room database obtained in onCreate through DBEvent.Companion.getDatabase, separate from the
     * SQLite tables read through DataHelper and mDb.
     */
    private DBEvent dbEvent;


    public String getSmartTrackId() {

        return smartTrackId;

    }


    public boolean isObjectiveSelected() {

        return isObjectiveSelected;

    }

    public String getOBJECTIVE() {

        return OBJECTIVE;

    }

    /**
     * Objectives are read from SharedPreferencesRepository on each call, not from a field, so the
     * value survives process restarts.
     */
    public String getObjectives() {

        return SharedPreferencesRepository.getObjectives();

    }

    public void setObjectiveSelected(boolean objectiveSelected) {

        isObjectiveSelected = objectiveSelected;

    }

    public void setOBJECTIVE(String OBJECTIVE) {

        this.OBJECTIVE = OBJECTIVE;

    }

    /**
     * Stores the objectives string through the repository; getObjectives reads it back from the
     * same place.
     */
    public void setObjectives(String objectives) {

        SharedPreferencesRepository.setObjetives(objectives);

    }


    public void setSmartTrackId(String smartTrackId) {

        this.smartTrackId = smartTrackId;

    }

    /**
     * Initialisation order matters: the preference managers, the database and the send queues are
     * all set up before loadData, which reads tables, reads the stored user through
     * SharedPreferencesRepository and starts services.
     */
    @Override
    public void onCreate() {

        Log.i(TAG, "onCreate");

        // Assigned before super.onCreate so that getAppContext() already works for anything that
        // runs during the rest of startup.
        appContext = getApplicationContext();

        super.onCreate();
        Constants.loadEventsCodes(this);
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));
        Configuration.getInstance().setUserAgentValue(getPackageName());

        // BackgroundPowerSaver, from the AltBeacon library, is only created on devices that
        // ToolBox reports as beacon-capable; other devices never get one.
        if(ToolBox.isDeviceCompatibleWithBeacons(this.getApplicationContext())){
            backgroundPowerSaver = new BackgroundPowerSaver(this);
        }

        // Tracking defaults set before loadData; loadData overwrites them when the tracking table
        // has a row and writes these same defaults into a new row when it does not.
        trackingDistance = AppParams.TRACKING_DEFAULT_DISTANCE;
        trackingTime = AppParams.TRACKING_DEFAULT_TIME;

        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));
        Configuration.getInstance().setUserAgentValue(getPackageName());

        SendPacketService sendPacketService = SendPacketService.getInstance();

        // Two queues with the same REST_EVENTS sender but separate ids, so login/logout events and
        // man-alive failure events are queued independently of each other.
        userQueueId = sendPacketService.createQueue(new JsonPostPacketSender(AppParams.REST_EVENTS));
        manAliveQueueId = sendPacketService.createQueue(new JsonPostPacketSender(AppParams.REST_EVENTS));

        NotificationChannelHelper notificationChannelHelper = new NotificationChannelHelper(this);
        notificationChannelHelper.createChannels();
        SharedPreferencesManager.getInstance(this);
        mDb = new Database(this);
        mDb.open();

        // Room database for events, kept in dbEvent and exposed through getDbEvent.
        dbEvent = DBEvent.Companion.getDatabase(this);


        // delete old logs
        LogRepository.cleanOldLogs();
        // Reads every persisted setting into fields and then starts or schedules the services, so
        // it must run after mDb is opened and after SharedPreferencesManager is initialised.
        loadData();

        Configuration.getInstance().setUserAgentValue(getPackageName());

        // Registers NetworkChangeReceiver through NetworkUtil so connectivity changes are reported
        // to it for the life of the process.
        NetworkUtil.INSTANCE.registerConnectivityReceiver(this, new NetworkChangeReceiver());


    }

    /**
     * Static handle opened in onCreate and closed in onTerminate; the DataHelper instances used by
     * the setters are created separately for each call.
     */
    public static Database mDb;


    @Override
    public void onTerminate() {
        // "close" the database
        mDb.close();

        super.onTerminate();
    }

    //region Lectura y Almacenamiento de datos
    public boolean isDirtyUI () {
        // The flag is not cleared here; callers reset it with setDirtyUI(false) after refreshing
        // their views.
        return dirtyUI;
    }

    public void setDirtyUI (boolean dirtyUI) {
        this.dirtyUI = dirtyUI;
    }

    public static RenvaTroApplication getAppContext() {
        // Cast succeeds because appContext holds this Application; returns null when called before
        // onCreate has run.
        return (RenvaTroApplication) appContext;
    }

    private void loadData() {
        // Density bucket name used by other code when building resource or image names, derived
        // from the display density, for example mdpi when nothing else is set.
        densityName = ToolBox.getDensityName(appContext.getResources().getDisplayMetrics().density);

        loadImageAssets();

        DataHelper dbHelper = new DataHelper(appContext);
        Cursor cursor = dbHelper.selectAll("server", null, null);
        // Each table is read with a do/while over all rows, so if a table held several rows the
        // last one wins; an empty table leaves the field at its declared default.
        if(cursor.moveToFirst()) {
            do {
                ip = cursor.getString(cursor.getColumnIndex("ip"));
                port = cursor.getInt(cursor.getColumnIndex("port"));
                nombre = cursor.getString(cursor.getColumnIndex("name"));
                telefono = cursor.getString(cursor.getColumnIndex("phone"));
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        cursor = dbHelper.selectAll("user_login", null, null);
        userLogin.clear();
        if(cursor.moveToFirst()) {
            do {
                UserLogin u = new UserLogin(cursor.getString(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("user")),
                        cursor.getString(cursor.getColumnIndex("pass")),
                        cursor.getString(cursor.getColumnIndex("loginString")));
                userLogin.add(u);
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        cursor = dbHelper.selectAll("configuration", null, null);
        if(cursor.moveToFirst()) {
            do {
                pin = cursor.getString(cursor.getColumnIndex("pin"));
                // A stored timer of 0 is ignored so the 5000 default stays; any non-zero value
                // replaces it, for example 3000 gives timer 3000.
                if(cursor.getInt(cursor.getColumnIndex("timer")) != 0) {
                    timer = cursor.getInt(cursor.getColumnIndex("timer"));
                }
                background = cursor.getInt(cursor.getColumnIndex("background"));
                sound = cursor.getInt(cursor.getColumnIndex("sound"));
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        cursor = dbHelper.selectAll("user", null, null);
        if(cursor.moveToFirst()) {
            do {
                User us = new User(cursor.getString(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("user")),
                        cursor.getString(cursor.getColumnIndex("pass")),
                        cursor.getInt(cursor.getColumnIndex("type")));
                // A row whose user column is empty is skipped, so user stays null and getUser_2
                // falls back to the last user stored in preferences.
                if (!us.getUser().equals("")) {
                    user = us;
                }
            } while(cursor.moveToNext());
        }
        if (user != null) {
            Log.d("User", user.getId() + "|" + user.getUser());
        }

        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        cursor = dbHelper.selectAll("language", null, null);
        if(cursor.moveToFirst()) {
            do {
                language = new Language( cursor.getString(cursor.getColumnIndex("language")),
                        cursor.getString(cursor.getColumnIndex("code")));
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // With an empty language table the application falls back to English with code en-us; this
        // fallback is not written back to the table.
        if(language == null) {
            language = new Language("English", "en-us");
        }

        cursor = dbHelper.selectAll("reader", null, null);
        if(cursor.moveToFirst()) {
            do {
                readerIp = cursor.getString(cursor.getColumnIndex("ip"));
                readerPort = cursor.getInt(cursor.getColumnIndex("port"));
                alarmSMSNumber = cursor.getString(cursor.getColumnIndex("messagePhone"));
                alarmCallNumber= cursor.getString(cursor.getColumnIndex("callPhone"));
                readerEmail = cursor.getString(cursor.getColumnIndex("email"));
                sosAlarmCode = cursor.getString(cursor.getColumnIndex("sosAlarmCode"));
                sosCancelAlarmCode = cursor.getString(cursor.getColumnIndex("sosCancelAlarmCode"));
                manAliveAlarmCode = cursor.getString(cursor.getColumnIndex("manAliveAlarmCode"));
                testAlarmCode = cursor.getString(cursor.getColumnIndex("testAlarmCode"));
                newsAlarmCode = cursor.getString(cursor.getColumnIndex("newsAlarmCode"));
                arrivalAlarmCode = cursor.getString(cursor.getColumnIndex("arrivalAlarmCode"));
                departureAlarmCode = cursor.getString(cursor.getColumnIndex("departureAlarmCode"));
                startedListeningBeaconAlarmCode = cursor.getString(cursor.getColumnIndex("startedListeningBeaconAlarmCode"));
                stoppedListeningBeaconAlarmCode = cursor.getString(cursor.getColumnIndex("stoppedListeningBeaconAlarmCode"));
                userLoginAlarmCode = cursor.getString(cursor.getColumnIndex("userLoginAlarmCode"));
                userLogoutAlarmCode = cursor.getString(cursor.getColumnIndex("userLogoutAlarmCode"));
                noMoveAlarmCode = cursor.getString(cursor.getColumnIndex("noMoveAlarmCode"));
                accountId = cursor.getString(cursor.getColumnIndex("accountId"));
                // The hbcontrol column is read as an integer where only 1 means true; 0 or any
                // other value gives false.
                HBcontrol = cursor.getInt(cursor.getColumnIndex("hbcontrol")) == 1;
                HBtime = cursor.getInt(cursor.getColumnIndex("hbtime"));

            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }


        // Holds the last packet id handed out; getPacketid continues from this value after a
        // restart.
        cursor = dbHelper.selectAll("packetid", null, null);
        if(cursor.moveToFirst()) {
            do {
                packetid = cursor.getInt(cursor.getColumnIndex("packetid"));
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        cursor = dbHelper.selectAll("manAliveConfig", null, null);
        if(cursor.moveToFirst()) {
            do {
                manAliveWaitForUserSeconds = cursor.getInt(cursor.getColumnIndex("waitForUserSeconds"));
                manAliveEnabled = cursor.getInt(cursor.getColumnIndex("enabled"));
                manAliveOfflineRandomMin = cursor.getInt(cursor.getColumnIndex("offlineRandomMin"));
                manAliveOfflineRandomMax = cursor.getInt(cursor.getColumnIndex("offlineRandomMax"));
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        cursor = dbHelper.selectAll("tracking", null, null);
        if(cursor.moveToFirst()) {
            do {
                trackingDistance = cursor.getInt(cursor.getColumnIndex("distance"));
                trackingTime = cursor.getInt(cursor.getColumnIndex("time"));
                trackingSequence = cursor.getInt(cursor.getColumnIndex("sequence"));
                trackingEnabled = cursor.getInt(cursor.getColumnIndex("enabled"));
            } while(cursor.moveToNext());
        } else {
            // No tracking row exists yet, so defaults are set and a row is inserted with enabled
            // stored as 0 while the field keeps -1 until the next load. The tracking setters and
            // clearTrackingConfiguration only call editAll, so this is the only place a tracking
            // row is created.
            trackingDistance = AppParams.TRACKING_DEFAULT_DISTANCE;
            trackingTime = AppParams.TRACKING_DEFAULT_TIME;
            trackingSequence = 0;
            trackingEnabled = -1;

            dbHelper.insert("tracking", "distance, time, sequence, enabled", trackingDistance + "," + trackingTime + "," + trackingSequence + "," + "0");

        }

        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        cursor = dbHelper.selectAll("manAliveConfigDatetime", null, null);
        if(cursor.moveToFirst()) {
            do {
                manAliveStartMillis = cursor.getLong(cursor.getColumnIndex("startMillis"));
                manAliveEndMillis = cursor.getLong(cursor.getColumnIndex("endMillis"));
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        Log.i("ManAliveService", "Config |" + manAliveStartMillis + "|" + manAliveEndMillis);


        cursor = dbHelper.selectAll("beaconConfig", null, null);
        if(cursor.moveToFirst()) {
            do {
                checkpointDistance = cursor.getInt(cursor.getColumnIndex("checkpointDistance"));
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        cursor = dbHelper.selectAll("nomoveconfig", null, null);
        if(cursor.moveToFirst()) {
            do {
                noMoveEnabled = cursor.getInt(cursor.getColumnIndex("controlDistanciaEnabled"));
                noMoveDispersion = cursor.getInt(cursor.getColumnIndex("dispercionAdmitida"));
                noMoveTimeAlarm = cursor.getInt(cursor.getColumnIndex("tiempoControlSinMovimiento"));
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        dbHelper.close();

        // Location reporting is only managed for a known user whose type is not
        // USER_TYPE_SUPERIOR. It starts when tracking is 2 or no-move is 1; for example tracking 1
        // with no-move 0 stops it. Without a user neither branch runs.
        if (getAppContext().getUser_2() != null && getAppContext().getUser_2().getType() != Constants.USER_TYPE_SUPERIOR) {
                if ( (getTrackingEnabled() == 2) || (getNoMoveEnabled() == 1)) {
                startGeoLocationReportService();
            } else {
                stopGeoLocationReportService();
            }
        }

        // Each launch tries the beacon service, retries pending rounds after 5 minutes and pending
        // events after 3 minutes with retry number 0.
        startBeaconTrackingService();
        scheduleSendPendingRoundsService();
        scheduleSendPendingEventService(3, 0);

    }


    public void startBeaconTrackingService() {

        // Starts only with a known user, a device that supports beacons and beaconServiceStarted
        // false. The flag is not set here; it changes only through setBeaconServiceStarted and
        // stopBeaconTrackingService.
        if (getUser_2() != null && !beaconServiceStarted && ToolBox.isDeviceCompatibleWithBeacons(getAppContext())) {
            Intent i = new Intent(this, BeaconTrackingService.class);
            Log.d("Beacons", "iniciando beacon tracking service");
            // From API 26 (O) a background start must go through startForegroundService; earlier
            // versions use plain startService.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                startService(i);
            } else{
                startForegroundService(i);
            }
        }
    }

    public void stopBeaconTrackingService() {

        // Stops the service and clears beaconServiceStarted only on beacon-capable devices; on
        // others the flag is left as it is.
        if (ToolBox.isDeviceCompatibleWithBeacons(getAppContext())) {
            Intent i = new Intent(this, BeaconTrackingService.class);
            stopService(i);
            if (beaconServiceStarted) {
                beaconServiceStarted = false;
            }
        }
    }

    public void startGeoLocationReportService() {
        int distance = getTrackingDistance();
        // Example: a trackingTime of 5 minutes becomes 300 seconds in the time extra, and the
        // distance is passed unchanged.
        int timeInSeconds = getTrackingTime() * 60; // en los parametros viene en minutos, lo pasamos a segundos.;

        Bundle bundle = new Bundle();
        bundle.putInt("time", timeInSeconds);
        bundle.putInt("distance", distance);

        // When the service is already in the foreground the new time and distance go out as a
        // broadcast carrying the same action and extras; otherwise the service is started with
        // them.
        if( foregroundServiceStarted ) {
            Intent i = new Intent();
            i.setAction("com.renvatro.android.cleanapp.TRACKING_SERVICE");
            i.putExtras(bundle);
            sendBroadcast(i);
        } else {
            Intent i = new Intent(this, TrackingService.class);
            i.setAction("com.renvatro.android.cleanapp.TRACKING_SERVICE");
            i.putExtras(bundle);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                startService(i);
            } else{
                startForegroundService(i);
            }
        }
    }

    /**
     * Stopping uses the STOP_TRACKING_SERVICE action either as a broadcast to the running service
     * or on the stopService Intent, following the same foregroundServiceStarted switch as
     * starting.
     */
    public void stopGeoLocationReportService() {

        Log.d("Tracking", "deteniendo servicio");

        if (foregroundServiceStarted) {

            Intent i = new Intent();
            i.setAction("com.renvatro.android.cleanapp.STOP_TRACKING_SERVICE");
            sendBroadcast(i);
        } else {
            Intent i = new Intent(this, TrackingService.class);
            i.setAction("com.renvatro.android.cleanapp.STOP_TRACKING_SERVICE");
            stopService(i);
        }
    }

    /**
     * Same dispatch as startGeoLocationReportService but with the NO_MOTION_SERVICE action and no
     * extras.
     */
    public void startNoMoveService() {
        if (foregroundServiceStarted) {
            Intent i = new Intent();
            i.setAction("com.renvatro.android.cleanapp.NO_MOTION_SERVICE");
            sendBroadcast(i);
        } else {
            Intent i = new Intent(this, TrackingService.class);
            i.setAction("com.renvatro.android.cleanapp.NO_MOTION_SERVICE");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                startService(i);
            } else{
                startForegroundService(i);
            }
        }
    }

    /**
     * Sends the MAN_ALIVE_SERVICE action to TrackingService, broadcast when it runs in the
     * foreground and as a start Intent otherwise.
     */
    public void startManAliveConfigService() {
        Log.d("@-RenvaTroApplication", "Starting Man Live Config Service");
        if (foregroundServiceStarted) {
            Intent i = new Intent();
            i.setAction("com.renvatro.android.cleanapp.MAN_ALIVE_SERVICE");
            sendBroadcast(i);
        } else {
            Log.i("@_ManAlive", "iniciando man alive config");
            Intent i = new Intent(this, TrackingService.class);
            i.setAction("com.renvatro.android.cleanapp.MAN_ALIVE_SERVICE");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                startService(i);
            } else{
                startForegroundService(i);
            }
        }
    }

    /**
     * Publishes a man-alive immediately through a new ManAliveWrapper, without going through
     * TrackingService.
     */
    public void forceManAliveNotification() {
        ManAliveWrapper manAliveWrapper = new ManAliveWrapper(this);
        manAliveWrapper.publishManAlive();
    }

    public void cancelManAliveConfigService() {
        Log.d("@-RenvaTroApplication", "Cancelling Man Live Config Service");
        if (foregroundServiceStarted) {
            Intent i = new Intent();
            i.setAction("com.renvatro.android.cleanapp.MAN_ALIVE_SERVICE");
            sendBroadcast(i);
        } else {
            Log.i("@_ManAlive", "iniciando man alive config");
            Intent i = new Intent(this, TrackingService.class);
            i.setAction("com.renvatro.android.cleanapp.MAN_ALIVE_SERVICE");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                startService(i);
            } else{
                startForegroundService(i);
            }
        }
    }

    public void retryManAliveConfigService() {
        Intent i = new Intent(this, TrackingService.class);
        Log.d("@-RenvaTroApplication", "retry Man Live Config Service");
    }

    /**
     * Only broadcasts when the foreground service is running; when foregroundServiceStarted is
     * false the call does nothing.
     */
    public void publishManAliveSendByUser() {
        if (foregroundServiceStarted) {
            Intent i = new Intent();
            i.setAction("com.renvatro.android.cleanapp.MAN_ALIVE_PUBLISH");
            sendBroadcast(i);
        }
    }

    public static String getDeviceSystem() {
        // Manufacturer string RIM is reported as BB10; every other device reports ANDROID.
        if( Build.MANUFACTURER.equals("RIM") ) { return "BB10"; } else { return "ANDROID"; }
    }

    /**
     * Resets the device to an unconfigured state: cancels the heartbeat, removes server and reader
     * settings, images, tracking and man-alive settings, stops beacons, deletes the user and saved
     * logins, drops queued rounds, events and checkpoints, then empties six preference files.
     * commit() writes each file synchronously before the method returns.
     */
    public void clearData() {
        ToolBox.getLogDateString();
        LogRepository.addLog("Application data cleared.");
        cancelHeartBeatService();
        clearIpPort();
        clearIpReaderConfiguration();
        clearImageAssets();
        clearTrackingConfiguration();
        clearManAliveConfiguration();
        stopBeaconTrackingService();
        deleteUser();
        clearUserLogins();
        clearPendingEvents();
        clearPendingRoundsToSend();
        clearCheckpoints();
        // Each preference file is cleared with its own editor; the sequence of commit calls means
        // all six are empty once clearData returns.
        SharedPreferences prefs = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.FIRST_CONFIG_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
        prefs = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.MAN_ALIVE_PATTERNS_PREFERENCES_NAME, 0);
        editor = prefs.edit();
        editor.clear();
        editor.commit();
        prefs = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.LOCAL_ROUND_PREFERENCES_NAME, 0);
        editor = prefs.edit();
        editor.clear();
        editor.commit();
        prefs = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.CHECKPOINTS_PREFERENCES_NAME, 0);
        editor = prefs.edit();
        editor.clear();
        editor.commit();
        prefs = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.MAN_ALIVE_OFFLINE_PREFERENCES_NAME, 0);
        editor = prefs.edit();
        editor.clear();
        editor.commit();
        prefs = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.MAN_ALIVE_RINGTONE_PREFERENCES_NAME, 0);
        editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    public void clearTrackingConfiguration() {
        // The service is stopped before the fields are reset, so it does not keep reporting with
        // the old distance and time.
        stopGeoLocationReportService();

        trackingDistance = AppParams.TRACKING_DEFAULT_DISTANCE;
        trackingTime = AppParams.TRACKING_DEFAULT_TIME;
        trackingSequence = 0;
        trackingEnabled = -1;

        DataHelper dbHelper = new DataHelper(appContext);

        List<String> fields = new ArrayList<String>();
        List<String> key = new ArrayList<String>();
        fields.add("sequence");
        fields.add("enabled");
        fields.add("time");
        fields.add("distance");
        key.add(String.valueOf(trackingSequence));
        key.add(String.valueOf(trackingEnabled));
        key.add(String.valueOf(trackingTime));
        key.add(String.valueOf(trackingDistance));
        // Writes the reset values, including enabled -1, into the existing tracking row; after
        // this loadData reads tracking as -1.
        dbHelper.editAll("tracking", fields, key);
        dbHelper.close();
    }

    /**
     * Clears the in-memory drawable and deletes the file it was decoded from, so loadImageAssets
     * will not bring the image back on the next start.
     */
    public void clearBakgroundImageBitmap() {
        bakgroundImageBitmap = null;

        File file = new File(AppParams.PATH_IMAGE_BACKGROUND_OLD);
        if (file.exists()) {

            file.delete();
        }

        setDirtyUI(true);
    }

    public void clearLogoImageBitmap() {
        logoImageBitmap = null;

        File file = new File(AppParams.PATH_IMAGE_LOGO);
        if (file.exists()) {

            file.delete();
        }

        setDirtyUI(true);
    }

    public void clearBgImageBitmap() {
        bgImageBitmap = null;

        File file = new File(AppParams.PATH_IMAGE_BACKGROUND);
        if (file.exists()) {

            file.delete();
        }

        setDirtyUI(true);
    }

    public void clearImageAssets() {
        // Clears the old background, the logo and the sized background; each clear already marks
        // the UI dirty.
        clearBakgroundImageBitmap();
        clearLogoImageBitmap();
        clearBgImageBitmap();

        setDirtyUI(true);
    }

    public void addUserLogin(UserLogin u) {
        DataHelper dbHelper = new DataHelper(appContext);
        // Single quotes in user, pass and loginString are doubled so the values fit inside the
        // quoted SQL literals built here.
        dbHelper.insert("user_login", "_id,user, pass, loginString", "'" + u.getId() + "','"+ u.getUser().replace("'", "''") + "','" + u.getPass().replace("'", "''") + "','" + u.getLoginString().replace("'", "''") +"'");

        //Get Items
        Cursor cursor = dbHelper.selectAll("user_login", null, null);
        // After the insert the whole list is reloaded from the table, so its order follows the
        // table and it reflects rows written elsewhere.
        userLogin.clear();
        if(cursor.moveToFirst()) {
            do {
                UserLogin uLog = new UserLogin(cursor.getString(cursor.getColumnIndex("_id")),cursor.getString(cursor.getColumnIndex("user")), cursor.getString(cursor.getColumnIndex("pass")),cursor.getString(cursor.getColumnIndex("loginString")));
                userLogin.add(uLog);
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        dbHelper.close();
    }

    public void deleteUserLogin(String id) {
        DataHelper dbHelper = new DataHelper(appContext);
        // Deletes the row by _id and then removes only the first in-memory entry with that id.
        dbHelper.deleteItem("user_login", "_id", id);
        for (int i = 0; i < userLogin.size(); i++) {
            if(userLogin.get(i).getId().equals(id)) {
                userLogin.remove(i);
                break;
            }
        }
    }

    public void clearUserLogins() {
        DataHelper dbHelper = new DataHelper(appContext);
        dbHelper.deleteAll("user_login");
        // A new list object is assigned, so callers holding the previous list from getUserLogins
        // still see the old entries.
        userLogin = new ArrayList<UserLogin>();
    }

    public List<UserLogin> getUserLogins() {
        return userLogin;
    }

    public void editUserLogin(UserLogin u) {
        DataHelper dbHelper = new DataHelper(appContext);
        List<String> fields = new ArrayList<String>();
        List<String> key = new ArrayList<String>();
        fields.add("user");
        fields.add("pass");
        fields.add("loginString");
        key.add(u.getUser().replace("'", "''"));
        key.add(u.getPass().replace("'", "''"));
        key.add(u.getLoginString().replace("'", "''"));
        // Updates the row matching u.getId(), with quotes doubled as in addUserLogin.
        dbHelper.editStringItem("user_login", u.getId(), fields, key);

        dbHelper.close();
        // The edited entry is removed and appended, so it moves to the end of the list; when no
        // entry has that id the list is left unchanged.
        for (int i = 0; i < userLogin.size(); i++) {
            if(userLogin.get(i).getId().equals(u.getId())) {
                userLogin.remove(i);
                userLogin.add(u);
                break;
            }
        }
    }

    /**
     * The sized background is requested through Glide with the old background as fallback, and the
     * logo is decoded synchronously. Any exception leaves the matching field null.
     */
    public void loadImageAssets() {
        try {

            File file;


            file = new File(AppParams.PATH_IMAGE_BACKGROUND);
            File backFile = new File (AppParams.PATH_IMAGE_BACKGROUND_OLD);

            if (file.exists()) {
                getBitmap(file, backFile);
                // Glide delivers the bitmap later in onResourceReady, so this check only sees a
                // drawable left over from an earlier load; a drawable wrapping no bitmap is
                // dropped.
                if (bgImageBitmap != null && bgImageBitmap.getBitmap() == null) {
                    bgImageBitmap = null;
                }
            }

        } catch (Exception e) {
            bgImageBitmap = null;
        }

        try {
            File file;


            file = new File(AppParams.PATH_IMAGE_LOGO);

            if (file.exists()) {
                // inDensity and inTargetDensity of 0 turn off density scaling and inSampleSize 1
                // keeps full size, so the logo is decoded at its stored pixel dimensions.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDensity = 0;
                options.inTargetDensity = 0;
                options.inSampleSize = 1;
                logoImageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            }

        } catch (Exception e) {
            logoImageBitmap = null;
        }
    }

    /**
     * Returns the largest power of two that keeps both halves of the image at or above the
     * requested size. Example: a 4000 wide by 3000 high image with request 1000 by 750 halves to
     * 2000 by 1500; the loop goes 1 to 2 to 4 and stops at 4, decoding to 1000 by 750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height y width image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the requested size in both dimensions keep inSampleSize 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calcular la más grande inSampleSize valor que es una potencia de 2 y mantiene ambas
            // Altura y anchura más grande que el requerido altura y anchura.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Loads a file as a bitmap and stores it in bgImageBitmap; on failure it tries backFile once,
     * passing null as the next fallback so the retry chain ends there.
     */
    private void getBitmap(File bgFile, final File backFile) {
               //instanciamos una URI
        Uri uri = Uri.fromFile(bgFile);

        // Disk and memory caches are skipped so a replaced file on disk is always read again;
        // submit() starts the load without a view target, and the listener does the work.
        Glide.with(getAppContext()).asBitmap().load(uri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // Both the fallback file and the main file end up in bgImageBitmap, so
                // getDrawableBackground returns whichever loaded.
                if (backFile != null && backFile.exists()) {
                    getBitmap(backFile, null);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                // Returning false in both callbacks lets Glide finish its normal handling of the
                // request.
                bgImageBitmap = new BitmapDrawable(appContext.getResources(), resource);
                return false;
            }
        }).submit();

    }

    public void setPushToken(String pushToken) {

        // The push token is stored under the key token in the FIR_PUSH_TOKEN preferences;
        // getPushToken returns an empty string until a token has been stored.
        SharedPreferences prefs = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.FIR_PUSH_TOKEN, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", pushToken);
        editor.commit();
    }

    public String getPushToken() {
        SharedPreferences prefs = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.FIR_PUSH_TOKEN, 0);
        return prefs.getString("token", "");
    }

    //region Getters & Setters
    public String getAppType() {
        // Read from string resources, so the value depends on the build's resources.
        return getString(R.string.apptype);
    }

    public String getIp() {
        return ip;
    }
	
	public String getSMSAlarmNumber() {
        return alarmSMSNumber;
    }
	
	public String getCallAlarmNumber() {
        return alarmCallNumber;
    }

    /**
     * Every call consumes an id: the counter is incremented and written to the packetid table
     * before being returned. Example: stored 41 gives 42 and 42 is persisted, so a restart
     * continues at 43.
     */
    public int getPacketid() {
        ++packetid;
        DataHelper dbHelper = new DataHelper(appContext);
        List<String> fields = new ArrayList<String>();
        List<String> key = new ArrayList<String>();
        fields.add("packetid");
        key.add(String.valueOf(packetid));
        dbHelper.editAll("packetid", fields, key);
        dbHelper.close();
        return packetid;
    }

    /**
     * Network helpers are reset before the server row is deleted; ip becomes null, which makes the
     * next setIpPort insert a new row instead of editing.
     */
    public void clearIpPort() {
        ServiceGenerator.resetServices();
        RetrofitClient.clearClient();
        DataHelper dbHelper = new DataHelper(appContext);
        dbHelper.deleteAll("server");
        dbHelper.close();
        ip = null;
        port = 0;
        nombre = null;
        telefono = null;
    }

    public void setIpPort(String ip, String port, String nombre, String telefono) {
        // A null ip means no server row exists, so the first call inserts and later calls edit the
        // single row.
        if(this.ip == null) {
            DataHelper dbHelper = new DataHelper(appContext);
            // nombre is quoted with replace and must be non-null, while ip, port and telefono go
            // through escapeSqlLiteral, which passes null through.
            dbHelper.insert("server", "ip, port, name, phone", "'" + escapeSqlLiteral(ip) + "','"+ escapeSqlLiteral(port) + "','" + nombre.replace("'", "''") + "','" + escapeSqlLiteral(telefono) +"'");
            dbHelper.close();
        } else {
            DataHelper dbHelper = new DataHelper(appContext);
            List<String> fields = new ArrayList<String>();
            List<String> key = new ArrayList<String>();
            fields.add("ip");
            fields.add("port");
            fields.add("name");
            fields.add("phone");
            key.add(escapeSqlLiteral(ip));
            key.add(escapeSqlLiteral(port));
            key.add(nombre.replace("'", "''"));
            key.add(escapeSqlLiteral(telefono));
            dbHelper.editAll("server", fields, key);
            dbHelper.close();
        }
        this.ip = ip;
        // port must be a decimal integer string; otherwise Integer.valueOf throws
        // NumberFormatException after the table has already been written, and the fields from here
        // on keep their old values.
        this.port = Integer.valueOf(port);
        this.nombre = nombre;
        this.telefono = telefono;
    }

    public int getPort() {
        return this.port;
    }


    public int getTimer() {
        return timer;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        setLanguage(language, true);
    }

    /**
     * Unlike the other setters, the insert or update choice comes from reading the language table
     * itself, not from a sentinel field, because loadData fills language with an English default
     * even when the table is empty.
     */
    public void setLanguage(Language language, boolean refreshWidget) {
        this.language = language;
        Log.d(TAG, "Updating Configuration to " + language.getLanguage() + "," + language.getCode());

        DataHelper dbHelper = new DataHelper(appContext);

        Language lang = null;
        Cursor cursor = dbHelper.selectAll("language", null, null);
        if(cursor.moveToFirst()) {
            do {
                lang = new Language( cursor.getString(cursor.getColumnIndex("language")),
                        cursor.getString(cursor.getColumnIndex("code")));
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // An existing row is overwritten in place; with an empty table a row is inserted, so the
        // table holds one language.
        if(lang != null) {
            List<String> fields = new ArrayList<String>();
            List<String> key = new ArrayList<String>();
            fields.add("language");
            fields.add("code");
            key.add(escapeSqlLiteral(language.getLanguage()));
            key.add(escapeSqlLiteral(language.getCode()));
            dbHelper.editAll("language", fields, key);
        } else {
            dbHelper.insert("language", "language,code", "'" + escapeSqlLiteral(language.getLanguage()) + "','" + escapeSqlLiteral(language.getCode()) + "'");
        }
        dbHelper.close();

        //refrescamos el widget
        if (refreshWidget) {
            // Broadcasts APPWIDGET_UPDATE to WidgetProvider with the ids of all its placed widgets
            // so they redraw in the new language; setLanguage(language, false) skips this.
            Log.d(TAG, "refresh APPWIDGET_UPDATE");
            Intent intent = new Intent(this, WidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetProvider.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(intent);
        }
    }

    /**
     * When no user is cached, the stored JSON is parsed again on every call and the result is not
     * kept, so each call returns a new User object reflecting the current preference value.
     */
    public User getUser_2() {
        User user = this.user;
        // fall back to the last user stored in preferences without caching it
        if (user == null) {
            String lastUser = SharedPreferencesRepository.getLastUser();
            user = new Gson().fromJson(lastUser, User.class);
        }
        return user;
    }

    public void deleteUser() {
        // Clears the cached user and the user table, but not the last user in preferences, so
        // getUser_2 can still return the stored user afterwards.
        user = null;
        DataHelper dbHelper = new DataHelper(appContext);
        dbHelper.deleteAll("user");
        dbHelper.close();
    }

    /**
     * Preferences are written first so getUser_2 can fall back to them; then the user table is
     * inserted into when nothing is cached, or edited by the user's id.
     */
    public void setUser(final User user) {
        SharedPreferencesRepository.setLastUserName(user.getUser());
        SharedPreferencesRepository.setLastUserID(user.getNumericId());
        SharedPreferencesRepository.setLastUser (new Gson().toJson(user));
        // The choice depends on the cached field, not the table, so after deleteUser the next
        // setUser inserts again.
        if (this.user == null) {
            DataHelper dbHelper = new DataHelper(appContext);
            dbHelper.insert("user", "_id,user, pass, type", "'" + user.getId() + "','" + user.getUser().replace("'", "''") + "','" + user.getPass().replace("'", "''") + "','" + user.getType() + "'");
            dbHelper.close();
        } else {
            DataHelper dbHelper = new DataHelper(appContext);
            List<String> fields = new ArrayList<String>();
            List<String> key = new ArrayList<String>();
            fields.add("user");
            fields.add("pass");
            fields.add("type");
            key.add(user.getUser().replace("'", "''"));
            key.add(user.getPass().replace("'", "''"));
            key.add(String.valueOf(user.getType()));
            dbHelper.editStringItem("user", user.getId(), fields, key);
            dbHelper.close();
        }
        this.user = user;
    }

    public String getPin() {
        return pin;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getReaderIp() {
        return readerIp;
    }

    public int getReaderPort() {
        return readerPort;
    }

    public int getBackground() {
        return background;
    }

    public void setIpReaderConfiguration(String ip, String port, String messagePhone, String callPhone, String email, String sosAlarmCode, String sosCancelAlarmCode, String manAliveAlarmCode , String testAlarmCode, String newsAlarmCode, String arrivalAlarmCode, String departureAlarmCode, String startedListeningBeaconAlarmCode, String stopListeningBeaconAlarmCode, String userLoginAlarmCode, String userLogoutAlarmCode, String noMoveAlarmCode, String accountId, boolean HBcontrol, int HBtime) {
        // A null readerIp means no reader row exists, so the first call inserts and later calls
        // edit the one row.
        if(this.readerIp == null) {
            DataHelper dbHelper = new DataHelper(appContext);
            dbHelper.insert("reader", "ip, port, messagePhone, callPhone, email, sosAlarmCode, sosCancelAlarmCode,manAliveAlarmCode, testAlarmCode, newsAlarmCode, arrivalAlarmCode,departureAlarmCode, startedListeningBeaconAlarmCode, stoppedListeningBeaconAlarmCode, userLoginAlarmCode, userLogoutAlarmCode, noMoveAlarmCode, accountId, hbcontrol, hbtime", "'" + escapeSqlLiteral(ip) + "','"+ escapeSqlLiteral(port) + "','" + escapeSqlLiteral(messagePhone) + "','" + escapeSqlLiteral(callPhone) +"','" + escapeSqlLiteral(email) +"','" + escapeSqlLiteral(sosAlarmCode) + "','"+escapeSqlLiteral(sosCancelAlarmCode)+"','"+
                    escapeSqlLiteral(manAliveAlarmCode)+"','"+
                    escapeSqlLiteral(testAlarmCode)+"','"+
                    escapeSqlLiteral(newsAlarmCode)+"','"+
                    escapeSqlLiteral(arrivalAlarmCode)+"','"+
                    escapeSqlLiteral(departureAlarmCode)+"','"+
                    escapeSqlLiteral(startedListeningBeaconAlarmCode)+"','"+
                    escapeSqlLiteral(stopListeningBeaconAlarmCode)+"','"+escapeSqlLiteral(userLoginAlarmCode)+"','"+escapeSqlLiteral(userLogoutAlarmCode)+"','"+escapeSqlLiteral(noMoveAlarmCode) +"','"+escapeSqlLiteral(accountId)+"','"+(HBcontrol?"1":"0")+"','"+(HBtime)+"'");
            dbHelper.close();
        } else {
            DataHelper dbHelper = new DataHelper(appContext);
            List<String> fields = new ArrayList<String>();
            List<String> key = new ArrayList<String>();
            // fields and key are matched by index, so an added or moved column must be added at
            // the same position in both lists; here accountId sits last, unlike in the insert.
            fields.add("ip");
            fields.add("port");
            fields.add("messagePhone");
            fields.add("callPhone");
            fields.add("email");
            fields.add("sosAlarmCode");
            fields.add("sosCancelAlarmCode");
            fields.add("manAliveAlarmCode");
            fields.add("testAlarmCode");
            fields.add("newsAlarmCode");
            fields.add("arrivalAlarmCode");
            fields.add("departureAlarmCode");
            fields.add("startedListeningBeaconAlarmCode");
            fields.add("stoppedListeningBeaconAlarmCode");
            fields.add("userLoginAlarmCode");
            fields.add("userLogoutAlarmCode");
            fields.add("noMoveAlarmCode");
            fields.add("hbcontrol");
            fields.add("hbtime");
            fields.add("accountId");
            key.add(escapeSqlLiteral(ip));
            key.add(escapeSqlLiteral(port));
            key.add(escapeSqlLiteral(messagePhone));
            key.add(escapeSqlLiteral(callPhone));
            key.add(escapeSqlLiteral(email));
            key.add(escapeSqlLiteral(sosAlarmCode));
            key.add(escapeSqlLiteral(sosCancelAlarmCode));
            key.add(escapeSqlLiteral(manAliveAlarmCode));
            key.add(escapeSqlLiteral(testAlarmCode));
            key.add(escapeSqlLiteral(newsAlarmCode));
            key.add(escapeSqlLiteral(arrivalAlarmCode));
            key.add(escapeSqlLiteral(departureAlarmCode));
            key.add(escapeSqlLiteral(startedListeningBeaconAlarmCode));
            key.add(escapeSqlLiteral(stopListeningBeaconAlarmCode));
            key.add(escapeSqlLiteral(userLoginAlarmCode));
            key.add(escapeSqlLiteral(userLogoutAlarmCode));
            key.add(escapeSqlLiteral(noMoveAlarmCode));
            key.add((HBcontrol?"1":"0"));
            key.add(String.valueOf(HBtime));
            key.add(escapeSqlLiteral(accountId));
            dbHelper.editAll("reader", fields, key);
            dbHelper.close();
        }
        this.readerIp = ip;
        // port must parse as an int; a NumberFormatException is thrown after the table write and
        // leaves the in-memory fields unchanged.
        this.readerPort = Integer.parseInt(port);
        this.readerEmail = email;
        this.alarmSMSNumber = messagePhone;
        this.alarmCallNumber = callPhone;
        this.sosAlarmCode = sosAlarmCode;
        this.sosCancelAlarmCode = sosCancelAlarmCode;

        this.manAliveAlarmCode = manAliveAlarmCode;
        this.testAlarmCode = testAlarmCode;
        this.newsAlarmCode = newsAlarmCode;
        this.arrivalAlarmCode = arrivalAlarmCode;
        this.departureAlarmCode = departureAlarmCode;
        this.startedListeningBeaconAlarmCode = startedListeningBeaconAlarmCode;
        this.stoppedListeningBeaconAlarmCode = stopListeningBeaconAlarmCode;
        this.userLoginAlarmCode = userLoginAlarmCode;
        this.userLogoutAlarmCode = userLogoutAlarmCode;
        this.noMoveAlarmCode = noMoveAlarmCode;
        this.HBcontrol = HBcontrol;
        this.HBtime = HBtime;
        this.accountId = accountId;
        LogRepository.addLog("Account id:" + accountId + " set correctly");
    }

    /**
     * Doubles single quotes so a value fits inside a quoted SQL literal, for example it's becomes
     * it''s; null is returned as null.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * readerIp becomes null here, so the next setIpReaderConfiguration inserts a new row.
     */
    public void clearIpReaderConfiguration() {
        DataHelper dbHelper = new DataHelper(appContext);
        dbHelper.deleteAll("reader");
        dbHelper.close();
        this.accountId = null;
        this.readerIp = null;
        this.readerPort = 0;
        this.readerEmail = null;
        this.alarmSMSNumber = null;
        this.alarmCallNumber = null;
        this.sosAlarmCode = null;
        this.sosCancelAlarmCode = null;
        this.manAliveAlarmCode = null;
        this.testAlarmCode = null;
        this.newsAlarmCode = null;
        this.arrivalAlarmCode = null;
        this.departureAlarmCode = null;
        this.startedListeningBeaconAlarmCode = null;
        this.stoppedListeningBeaconAlarmCode = null;
        this.userLoginAlarmCode = null;
        this.userLogoutAlarmCode = null;
        this.noMoveAlarmCode = null;
        this.setHBcontrol(false);
        this.setHBtime(0);
    }

    public void setAlarmConfiguration(String pin, int timer, int background, int sound ){
        // A null pin means no configuration row yet; pin must itself be non-null because of the
        // replace call.
        if(this.pin == null) {
            DataHelper dbHelper = new DataHelper(appContext);
            dbHelper.insert("configuration", "pin, timer, background, sound", "'" + pin.replace("'", "''") + "','"+ timer + "','" + background + "','" + sound +"'");
            dbHelper.close();
        } else {
            DataHelper dbHelper = new DataHelper(appContext);
            List<String> fields = new ArrayList<String>();
            List<String> key = new ArrayList<String>();
            fields.add("pin");
            fields.add("timer");
            fields.add("background");
            fields.add("sound");
            key.add(pin.replace("'", "''"));
            key.add(String.valueOf(timer));
            key.add(String.valueOf(background));
            key.add(String.valueOf(sound));
            dbHelper.editAll("configuration", fields, key);
            dbHelper.close();
        }
        this.pin = pin;
        this.timer = timer;
        this.background = background;
        this.sound = sound;
    }

    public String getReaderEmail() {
        return readerEmail;
    }

    public String getProtocol() {
        // The protocol comes from the GLOBAL_PARAMETERS preferences and defaults to
        // Constants.PROTOCOL_HTTP; checkSEGUIMIENTOVCCA uses it as the URL scheme.
        SharedPreferences prefs = getSharedPreferences("GLOBAL_PARAMETERS", 0);
        String pro = prefs.getString("PROTOCOL", Constants.PROTOCOL_HTTP);
        return pro;
    }

    public void setProtocol(String protocol) {
            SharedPreferences prefs = getSharedPreferences("GLOBAL_PARAMETERS", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PROTOCOL", protocol);
            Log.d("protocol changed", protocol);
            editor.commit();
    }

    public int getSound() {
        return sound;
    }

    /**
     * Changes only the field; the stored value changes through setAlarmConfiguration, which
     * loadData reads back at the next start.
     */
    public void setSound(int sound) {
        this.sound = sound;
    }

    /**
     * The sized background wins over the old background; null means neither image is available.
     */
    public BitmapDrawable getDrawableBackground() {
        if(bgImageBitmap != null) {
            return bgImageBitmap;
        } else if(bakgroundImageBitmap != null) {
            return bakgroundImageBitmap;
        } else {
            return null;
        }
    }

    public BitmapDrawable getBakgroundImageBitmap() {
        return bakgroundImageBitmap;
    }

    public void setBakgroundImageBitmap(BitmapDrawable image) {
        this.bakgroundImageBitmap = image;
    }

    public BitmapDrawable getBGImageBitmap() {
        return bgImageBitmap;
    }

    public Bitmap getLogoImageBitmap() {
        return logoImageBitmap;
    }

    public void setLogoImageBitmap(Bitmap image) {
        this.logoImageBitmap = image;
    }

    public String getSosAlarmCode() {
        return sosAlarmCode;
    }

    public String getSosCancelAlarmCode() {
        return sosCancelAlarmCode;
    }

    public String getManAliveAlarmCode() {
        return manAliveAlarmCode;
    }

    public String getTestAlarmCode() {
        return testAlarmCode;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }
    //endregion

    public String getDensityName() {
        // Set once in loadData from the display density.
        return densityName;
    }

    /**
     * Pre-increment, so the first value after resetPacketSeq is 1; the counter lives only in
     * memory and restarts at 0 with the process.
     */
    public int getPacketSeq() {
        return ++packetseq;
    }

    public void resetPacketSeq() {
        packetseq = 0;
    }

    public void setManAliveConfiguration(int manAliveWaitForUserSeconds, int manAliveEnabled, int manAliveOfflineRandomMin, int manAliveOfflineRandomMax) {
        // -1 means no manAliveConfig row exists; clearManAliveConfiguration sets it back to -1 so
        // a later call inserts again.
        if (this.manAliveWaitForUserSeconds == -1) {
            DataHelper dbHelper = new DataHelper(appContext);
            // The concatenation is built first and then passed through String.valueOf, giving a
            // values list such as 30,1,5,10 for wait 30, enabled 1, min 5 and max 10.
            dbHelper.insert("manAliveConfig", "waitForUserSeconds, enabled, offlineRandomMin, offlineRandomMax", String.valueOf(manAliveWaitForUserSeconds + "," + String.valueOf(manAliveEnabled) + "," + String.valueOf(manAliveOfflineRandomMin) + "," + String.valueOf(manAliveOfflineRandomMax)));
            dbHelper.close();
        } else {
            DataHelper dbHelper = new DataHelper(appContext);
            List<String> fields = new ArrayList<String>();
            List<String> key = new ArrayList<String>();
            fields.add("waitForUserSeconds");
            fields.add("enabled");
            fields.add("offlineRandomMin");
            fields.add("offlineRandomMax");
            key.add(String.valueOf(manAliveWaitForUserSeconds));
            key.add(String.valueOf(manAliveEnabled));
            key.add(String.valueOf(manAliveOfflineRandomMin));
            key.add(String.valueOf(manAliveOfflineRandomMax));
            dbHelper.editAll("manAliveConfig", fields, key);
            dbHelper.close();
        }
        this.manAliveWaitForUserSeconds = manAliveWaitForUserSeconds;
        this.manAliveEnabled = manAliveEnabled;
        this.manAliveOfflineRandomMin = manAliveOfflineRandomMin;
        this.manAliveOfflineRandomMax = manAliveOfflineRandomMax;

    }


    public void setManAliveConfigurationDatetime(long manAliveStartMillis, long manAliveEndMillis) {
        // A start of 0 means no row has been written; storing a start of 0 therefore makes the
        // next call insert again instead of editing.
        if (this.manAliveStartMillis == 0 ) {
            DataHelper dbHelper = new DataHelper(appContext);
            dbHelper.insert("manAliveConfigDatetime", "startMillis, endMillis", manAliveStartMillis + "," + manAliveEndMillis );
            dbHelper.close();
        } else {
            DataHelper dbHelper = new DataHelper(appContext);
            List<String> fields = new ArrayList<String>();
            List<String> key = new ArrayList<String>();

            fields.add("startMillis");
            fields.add("endMillis");
            key.add(String.valueOf(manAliveStartMillis));
            key.add(String.valueOf(manAliveEndMillis));
            dbHelper.editAll("manAliveConfigDatetime", fields, key);
            dbHelper.close();
        }
        this.manAliveStartMillis = manAliveStartMillis;
        this.manAliveEndMillis = manAliveEndMillis;

    }

    public long getManAliveStartMillis() {
        return manAliveStartMillis;
    }

    public long getManAliveEndMillis() {
        return manAliveEndMillis;
    }

    public int getManAliveWaitForUserSeconds() {
        return manAliveWaitForUserSeconds;
    }

    public int getManAliveOfflineRandomMin() {
        return manAliveOfflineRandomMin;
    }

    public int getManAliveOfflineRandomMax() {
        return manAliveOfflineRandomMax;
    }

    public int getManAliveEnabled() {
        // A null Integer is reported as 0, the same as disabled.
        if (manAliveEnabled == null) return 0;
        return manAliveEnabled;
    }

    /**
     * Also resets manAliveEnabled to 0 in memory, leaving the manAliveConfig table untouched, and
     * clears the MAN_ALIVE preferences with apply, which writes asynchronously.
     */
    public void clearManAliveDateTimeConfiguration() {
        DataHelper dbHelper = new DataHelper(appContext);
        dbHelper.deleteAll("manAliveConfigDatetime");
        dbHelper.close();

        this.manAliveStartMillis = 0;
        this.manAliveEndMillis = 0;
        this.manAliveEnabled = 0;

        SharedPreferences prefs = getSharedPreferences(AppParams.MAN_ALIVE_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Deletes the config row, resets the fields, then also clears the start and end times through
     * clearManAliveDateTimeConfiguration.
     */
    public void clearManAliveConfiguration() {

        DataHelper dbHelper = new DataHelper(appContext);
        dbHelper.deleteAll("manAliveConfig");
        dbHelper.close();

        // -1 marks that no row exists, so the next configuration is inserted again
        this.manAliveWaitForUserSeconds = -1;
        this.manAliveEnabled = 0;
        this.manAliveOfflineRandomMax = 0;
        this.manAliveOfflineRandomMin = 0;
        clearManAliveDateTimeConfiguration();
    }

    public int getTrackingEnabled() {
        return trackingEnabled;
    }

    /**
     * Table first, then field; editAll relies on the row that loadData inserts when the tracking
     * table is empty.
     */
    public void setTrackingEnabled(int value) {
        DataHelper dbHelper = new DataHelper(appContext);
        List<String> fields = new ArrayList<String>();
        List<String> key = new ArrayList<String>();
        fields.add("enabled");
        key.add(String.valueOf(value));
        dbHelper.editAll("tracking", fields, key);
        dbHelper.close();
        trackingEnabled = value;
    }

    public int getTrackingDistance() {
        return trackingDistance;
    }

    public void setTrackingDistance(int value){
        DataHelper dbHelper = new DataHelper(appContext);
        List<String> fields = new ArrayList<String>();
        List<String> key = new ArrayList<String>();
        fields.add("distance");
        key.add(String.valueOf(value));
        dbHelper.editAll("tracking", fields, key);
        dbHelper.close();
        trackingDistance = value;
    }

    public int getTrackingTime() {
        return trackingTime;
    }

    public void setTrackingTime(int value){
        DataHelper dbHelper = new DataHelper(appContext);
        List<String> fields = new ArrayList<String>();
        List<String> key = new ArrayList<String>();
        fields.add("time");
        key.add(String.valueOf(value));
        dbHelper.editAll("tracking", fields, key);
        dbHelper.close();
        trackingTime = value;
    }

    /**
     * Every call increments and persists the sequence, so reading it twice returns two different
     * numbers, for example 7 then 8.
     */
    public int getTrackingSequence() {
        ++trackingSequence;
        DataHelper dbHelper = new DataHelper(appContext);
        List<String> fields = new ArrayList<String>();
        List<String> key = new ArrayList<String>();
        fields.add("sequence");
        key.add(String.valueOf(trackingSequence));
        dbHelper.editAll("tracking", fields, key);
        dbHelper.close();
        return trackingSequence;
    }

    /**
     * The three no-move values are written by column name and then copied to the fields that
     * startGeoLocationReportService callers and loadData check.
     */
    public void setNoMoveConfiguration(int noMoveEnabled, int noMoveDispersion, int noMoveTime) {
        DataHelper dbHelper = new DataHelper(appContext);
        List<String> fields = new ArrayList<String>();
        List<String> key = new ArrayList<String>();
        fields.add("controlDistanciaEnabled");
        key.add(String.valueOf(noMoveEnabled));
        fields.add("dispercionAdmitida");
        key.add(String.valueOf(noMoveDispersion));
        fields.add("tiempoControlSinMovimiento");
        key.add(String.valueOf(noMoveTime));
        dbHelper.editAll("nomoveconfig", fields, key);
        this.noMoveEnabled = noMoveEnabled;
        this.noMoveDispersion = noMoveDispersion;
        this.noMoveTimeAlarm = noMoveTime;
    }

    public String getNoMoveAlarmCode() {
        return noMoveAlarmCode;
    }

    public int getNoMoveEnabled() {
        return noMoveEnabled;
    }

    public int getNoMoveDispersion() { return noMoveDispersion; }

    public int getNoMoveTimeAlarm() {
        return noMoveTimeAlarm;
    }

    public int getCarreteHabilitado() {
        return carreteHabilitado;
    }

    public void setCarreteHabilitado(int carreteHabilitado) {
        this.carreteHabilitado = carreteHabilitado;
    }


    private int carreteHabilitado;

    public String getNewsAlarmCode() {
        return newsAlarmCode;
    }

    public void setNewsAlarmCode(String newsAlarmCode) {
        this.newsAlarmCode = newsAlarmCode;
    }

    public String getArrivalAlarmCode() {
        return arrivalAlarmCode;
    }

    public void setArrivalAlarmCode(String arrivalAlarmCode) {
        this.arrivalAlarmCode = arrivalAlarmCode;
    }

    public String getDepartureAlarmCode() {
        return departureAlarmCode;
    }

    public void setDepartureAlarmCode(String departureAlarmCode) {
        this.departureAlarmCode = departureAlarmCode;
    }

    public String getStartedListeningBeaconAlarmCode() {
        return startedListeningBeaconAlarmCode;
    }

    public void setStartedListeningBeaconAlarmCode(String startedListeningBeaconAlarmCode) {
        this.startedListeningBeaconAlarmCode = startedListeningBeaconAlarmCode;
    }

    public String getStoppedListeningBeaconAlarmCode() {
        return stoppedListeningBeaconAlarmCode;
    }

    public void setStoppedListeningBeaconAlarmCode(String stoppedListeningBeaconAlarmCode) {
        this.stoppedListeningBeaconAlarmCode = stoppedListeningBeaconAlarmCode;
    }

    public int getCheckpointDistance() {
        return checkpointDistance;
    }

    public void setCheckpointDistance(int value) {
        // First call with no row inserts; later calls edit the row, based on the -1 sentinel.
        if (this.checkpointDistance == -1) {
            DataHelper dbHelper = new DataHelper(appContext);
            dbHelper.insert("beaconConfig", "checkpointDistance", String.valueOf(value));
            dbHelper.close();
        } else {
            DataHelper dbHelper = new DataHelper(appContext);
            List<String> fields = new ArrayList<String>();
            List<String> key = new ArrayList<String>();
            fields.add("checkpointDistance");
            key.add(String.valueOf(value));
            dbHelper.editAll("beaconConfig", fields, key);
            dbHelper.close();
        }
            checkpointDistance = value;

    }

    public String getUserLoginAlarmCode() {
        return userLoginAlarmCode;
    }

    public void setUserLoginAlarmCode(String value){

       this.userLoginAlarmCode = value;

    }
    public String getUserLogoutAlarmCode() {
        return userLogoutAlarmCode;
    }

    public void setUserLogoutAlarmCode(String value){

        this.userLogoutAlarmCode = value;

    }

    /**
     * Starts BeaconTrackingService through AlarmManager about five seconds from now, waking the
     * device if needed.
     */
    public void wakeUpBeaconTrackingService() {
        Intent beaconService = new Intent(this, BeaconTrackingService.class);

        // Request code 0 with the same Intent gives an equal PendingIntent each time, so a second
        // call replaces the pending alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, beaconService, PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 5);

        //Set the alarm that will start the service with a delay.
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

    }

    public void notifyUserLogin(String accountId,long userId,SendPacketServiceListener listener) {
        // Builds the login event after a location fix; the packet is sent on userQueueId once the
        // location arrives.
        UserAlarmLocationListener userLocationListener = new UserAlarmLocationListener(Constants.USER_LOGIN,accountId,userId,listener);
        userLocationListener.send();
    }

    public void notifyUserLogout(String accountId,long userId,SendPacketServiceListener listener) {
        UserAlarmLocationListener userLocationListener = new UserAlarmLocationListener(Constants.USER_LOGOUT,accountId,userId,listener);
        userLocationListener.send();
    }

    /**
     * Patterns are stored per user name in MAN_ALIVE_PATTERNS preferences; with no user or no
     * saved pattern an empty array is returned.
     */
    public char[] getManAliveUnlockPattern() {
        SharedPreferences prefs = getSharedPreferences(AppParams.MAN_ALIVE_PATTERNS_PREFERENCES_NAME, 0);
        String patternArrString = "";
        if(getUser_2() != null) {
            patternArrString = prefs.getString(getUser_2().getUser(), "");
        }
        return patternArrString.toCharArray();
    }

    public void setManAliveUnlockPattern(String pattern) {
        // Without a known user the pattern is not stored.
        if(getUser_2() != null) {
            SharedPreferences prefs = getSharedPreferences(AppParams.MAN_ALIVE_PATTERNS_PREFERENCES_NAME, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getUser_2().getUser(), pattern);
            editor.commit();
        }
    }

    public String getManAliveRingtone() {
        SharedPreferences prefs = getSharedPreferences(AppParams.MAN_ALIVE_RINGTONE_PREFERENCES_NAME, 0);
        // Defaults to the Postman ringtone name with ringtoneCustom false until
        // setManAliveRingtone is called.
        return prefs.getString("ringtone", "Postman");
    }

    public boolean isManAliveRingtoneCustom() {
        SharedPreferences prefs = getSharedPreferences(AppParams.MAN_ALIVE_RINGTONE_PREFERENCES_NAME, 0);
        return prefs.getBoolean("ringtoneCustom", false);
    }

    public void setManAliveRingtone(String ringtone, boolean custom) {
        SharedPreferences prefs = getSharedPreferences(AppParams.MAN_ALIVE_RINGTONE_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ringtone", ringtone);
        editor.putBoolean("ringtoneCustom", custom);
        editor.commit();
    }

    public boolean isHBcontrol() {
        return HBcontrol;
    }

    public void setHBcontrol(boolean HBcontrol) {
        this.HBcontrol = HBcontrol;
    }

    public int getHBtime() {
        return HBtime;
    }

    public void setHBtime(int HBtime) {
        this.HBtime = HBtime;
    }

    private String getLastPhotoId() {
        return lastPhotoId;
    }

    public void setLastPhotoId(String lastPhotoId) {
        this.lastPhotoId = lastPhotoId;
    }

    public boolean getHasAwcc(){
        return hasAwcc;
    }
    public void setHasAwcc(boolean value){
        this.hasAwcc = value;
    }

    public boolean getIsBtnSeleccionarRondaEnabled(){
        return isBtnSeleccionarRondaEnabled;
    }
    public void setIsBtnSeleccionarRondaEnabled(boolean value){
        this.isBtnSeleccionarRondaEnabled = value;
    }

    public boolean getUserLogOut(){
        return userLogOut;
    }
    public void setuserLogOut(boolean value){
        this.userLogOut = value;
    }

    public String getDeviceIdLegacy() {
        // Returns the telephony device id only with READ_PHONE_STATE granted; otherwise an empty
        // string.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            return tm.getDeviceId();
        }
        return "";
    }


    public String getDeviceId_2(){
        String deviceId;
        // Above Android P the stored or newly generated UUID is used. On P and earlier the
        // telephony id is tried first, falling back to the UUID when it is null, empty or the
        // placeholder compared here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            deviceId = getUuid();
        } else {
            deviceId = getDeviceIdLegacy();
            if (deviceId == null || deviceId.isEmpty() || deviceId.equals("000000000000000")) {
                deviceId = getUuid();
            }
            // On older versions the chosen id is written back as the stored UUID, so a later
            // getUuid returns the telephony id instead of generating one.
            SharedPreferencesRepository.setUuidImei(deviceId);
        }
        return deviceId;
    }

    private String getUuid() {
        // Generated once with UUID.randomUUID and persisted, so the same id is returned on later
        // calls and after restarts until the preference is cleared.
        String deviceId = SharedPreferencesRepository.getUuidImei();
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            SharedPreferencesRepository.setUuidImei(deviceId);
        }
        return deviceId;
    }

    public Context getCurrentViewContext() {
        return currentViewContext;
    }

    public void setCurrentViewContext(Context currentViewContext) {
        this.currentViewContext = currentViewContext;
    }

    //region DelayedRounds
    public ArrayList<Round> getPendingRoundsToSend() {
        // Rebuilds queued rounds from rounds_queue, parsing each row's positions JSON with the
        // keys that addPendingRoundToSend writes.
        ArrayList<Round> pendingRounds = new ArrayList<Round>();
        DataHelper dbHelper = new DataHelper(appContext);
        Cursor cursor = dbHelper.selectAll("rounds_queue", null, null);
        pendingRounds.clear();
        if(cursor.moveToFirst()) {
            do {
                Round r = new Round();
                r.setDbId(String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                r.setName(cursor.getString(cursor.getColumnIndex("name")));
                r.setId(cursor.getString(cursor.getColumnIndex("roundId")));
                r.setNextPositionToSend(cursor.getInt(cursor.getColumnIndex("nextPositionToSend")));

                String positionsJsonString = cursor.getString(cursor.getColumnIndex("positions"));
                ArrayList<RoundPosition> positions = new ArrayList<RoundPosition>();
                JSONArray positionsArray = null;
                try {
                    positionsArray = new JSONArray(positionsJsonString);
                    for(int i = 0; i < positionsArray.length(); i++) {
                        RoundPosition pos = new RoundPosition();
                        pos.setDate(new Date(positionsArray.getJSONObject(i).getLong("date")));
                        pos.setPosition(positionsArray.getJSONObject(i).getInt("positionNumber"));
                        pos.setLatitude(positionsArray.getJSONObject(i).getDouble("latitude"));
                        pos.setLongitude(positionsArray.getJSONObject(i).getDouble("longitude"));
                        pos.setAccuracy(positionsArray.getJSONObject(i).getInt("accuracy"));
                        pos.setPositionSource(positionsArray.getJSONObject(i).getString("method"));
                        // beacon, qr, manual and nfc are optional keys defaulting to empty
                        // strings, while date, positionNumber, coordinates, accuracy, method and
                        // name must be present.
                        pos.setBeacon(positionsArray.getJSONObject(i).optString("beacon", ""));
                        pos.setQrCode(positionsArray.getJSONObject(i).optString("qr", ""));
                        pos.setManualCheckpointId(positionsArray.getJSONObject(i).optString("manual", ""));
                        pos.setNfc(positionsArray.getJSONObject(i).optString("nfc", ""));
                        pos.setName(positionsArray.getJSONObject(i).getString("name"));
                        positions.add(pos);
                    }
                } catch (JSONException e) {
                    // On malformed JSON the positions parsed before the failure are kept and the
                    // round is still returned with them.
                    e.printStackTrace();
                }
                r.setPositions(positions);
                pendingRounds.add(r);
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return pendingRounds;
    }

    public void removePendingRoundToSend(String id) {
        DataHelper dbHelper = new DataHelper(appContext);
        // Removes one queued round by its table _id, the value stored by setDbId when reading.
        dbHelper.deleteItem("rounds_queue", "_id", String.valueOf(id));
        dbHelper.close();
    }

    public void clearPendingRoundsToSend() {
        DataHelper dbHelper = new DataHelper(appContext);
        dbHelper.deleteAll("rounds_queue");
        dbHelper.close();
    }

    public void editPendingRoundToSend(String id, String roundId, int nextPositionToSend) {
        DataHelper dbHelper = new DataHelper(appContext);
        List<String> fields = new ArrayList<String>();
        List<String> key = new ArrayList<String>();
        fields.add("roundId");
        fields.add("nextPositionToSend");
        key.add(roundId.replace("'", "''"));
        key.add(String.valueOf(nextPositionToSend));
        // Records which position is sent next so a later retry resumes from there instead of
        // resending earlier positions.
        dbHelper.editItem("rounds_queue", id, fields, key);
        dbHelper.close();
    }

    /**
     * Serialises the round's positions to JSON, with dates as epoch milliseconds, and inserts one
     * rounds_queue row.
     */
    public void addPendingRoundToSend(Round round) {
        ArrayList<RoundPosition> positions = round.getPositions();
        JSONArray positionsArray = new JSONArray();
        // A JSONException on one position drops only that position; the others are still queued.
        for (int i = 0; i < positions.size(); i++) {
            JSONObject json = new JSONObject();
            try {
                json.put("date", positions.get(i).getDate().getTime());
                json.put("positionNumber", positions.get(i).getPosition());
                json.put("latitude", positions.get(i).getLatitude());
                json.put("longitude", positions.get(i).getLongitude());
                json.put("accuracy", positions.get(i).getAccuracy());
                json.put("method", positions.get(i).getPositionSource());
                json.put("beacon", positions.get(i).getBeacon());
                json.put("qr", positions.get(i).getQrCode());
                json.put("manual", positions.get(i).getManualCheckpointId());
                json.put("nfc", positions.get(i).getNfc());
                json.put("name", positions.get(i).getName());
                positionsArray.put(json);
            } catch (JSONException e1) {

            }
        }

        DataHelper dbHelper = new DataHelper(appContext);
        // Name and positions JSON are quote-escaped; nextPositionToSend is written unquoted as a
        // number.
        dbHelper.insert("rounds_queue", "name, roundId, positions, nextPositionToSend", "'" + round.getName().replace("'", "''") + "','"+ round.getId() + "','" + positionsArray.toString().replace("'", "''") + "'," + round.getNextPositionToSend());
    }

    /**
     * Retries pending rounds about five minutes from now; an equal PendingIntent replaces any
     * earlier alarm, so each call pushes the retry back.
     */
    public void scheduleSendPendingRoundsService() {
        Intent pendingRoundService = new Intent(this, SendPendingRoundService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, pendingRoundService, PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 5);

        //Set the alarm that will start the service with minute delay.
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }
    //endregion DelayedRounds

    //region DelayedEventAlarm
    long manAliveQueueId;
    /**
     * The current user must be known, because getNumericId is called on getUser_2 without a null
     * check.
     */
    public void notifyManAliveFailed(String name, String alarmCode, SendPacketServiceListener listener) {
        ManAliveFailedLocationListener manAliveFailedLocationListener = new ManAliveFailedLocationListener(getAppContext().getUser_2().getNumericId(), name,alarmCode,getAppContext().getAccountId(),listener);
        manAliveFailedLocationListener.send();
    }

    /**
     * Waits for a location fix, then sends a man-alive failure event on manAliveQueueId with the
     * user id, alarm name, code and account captured at construction.
     */
    public class ManAliveFailedLocationListener implements LocationManagerDelegate {
        SendPacketServiceListener listener;
        long userId;
        String accountId;
        String alarmCode;
        String alarmName;
        public ManAliveFailedLocationListener(long userId,String alarmName,String alarmCode,String accountId,SendPacketServiceListener listener) {
            this.userId = userId;
            this.listener = listener;
            this.accountId = accountId;
            this.alarmCode = alarmCode;
            this.alarmName = alarmName;
        }

        public void send() {
            // Starts a location request with this object as delegate; the packet is only built in
            // locationManagerFinshedWithCoords.
            CustomLocationManager.startRetrievingCurrentLocationWithDelegate(this, null);
        }

        @Override
        public void locationManagerFinshedWithCoords(CustomLocationManager manager, Double coordX, Double coordY, float horizontalAccuracy, String positionSource) {
            // The packet id is taken when the fix arrives, not at construction, so ids follow the
            // order in which fixes complete.
            int packetid = getAppContext().getPacketid();

            EventPacket packet = new EventPacket(listener, new Date().getTime(), alarmName, packetid, 0, alarmCode, accountId, getAppContext().getDeviceId_2(),
                    coordY.toString(), coordX.toString(), String.valueOf(horizontalAccuracy), positionSource, "", "", "", "", "", userId,"","","",ToolBox.getBatteryLevel(RenvaTroApplication.this),"");

            SendPacketService.getInstance().sendPacket(packet, manAliveQueueId);
        };
    }


    /**
     * Queues a file event as a delayed_events_queue row with type FILE_EVENT and the content type
     * and file in its JSON data.
     */
    public void addPendingFileToSend(FilePacket packet) {
        JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("contentType", packet.getContentType());
            eventJson.put("file", packet.getFile());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DataHelper dbHelper = new DataHelper(RenvaTroApplication.getAppContext());
        dbHelper.insert("delayed_events_queue", "type, data", Constants.FILE_EVENT + ",'" + eventJson.toString().replace("'", "''") + "'");
    }

    /**
     * Copies every EventPacket field into JSON and queues it with type ALARM_EVENT; a
     * JSONException stops at the failing key but the row with the keys added so far is still
     * inserted.
     */
    public void addPendingAlarmToSend(EventPacket packet) {
        JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("date", packet.getDate());
            eventJson.put("alarmName", packet.getAlarmName());
            eventJson.put("packetid", packet.getPacketid());
            eventJson.put("packetseq",packet.getPacketseq());
            eventJson.put("alarm", packet.getAlarm());
            eventJson.put("accountid", packet.getAccountid());
            eventJson.put("latitude", packet.getLatitude());
            eventJson.put("longitude", packet.getLongitude());
            eventJson.put("accuracy",  packet.getAccuracy());
            eventJson.put("positionSource", packet.getPositionSource());
            eventJson.put("identificacionAlarma", packet.getIdentificacionAlarma());
            eventJson.put("photoId", packet.getPhotoId());
            eventJson.put("qrCode", packet.getQrCode());
            eventJson.put("beacon", packet.getBeacon());
            eventJson.put("message", packet.getMessage());
            eventJson.put("eventUser", packet.getEventUser());
            eventJson.put("audioId", packet.getAudioId());
            eventJson.put("videoId", packet.getVideoId());
            eventJson.put("imei", packet.getImei());
            eventJson.put("checkpointId", packet.getCheckpointId());
            eventJson.put("nfc", packet.getNfc());
            eventJson.put("contentType", packet.getContentType());
            eventJson.put("battery",packet.getBattery());


        } catch (JSONException e) {
            e.printStackTrace();
        }
        DataHelper dbHelper = new DataHelper(RenvaTroApplication.getAppContext());
        dbHelper.insert("delayed_events_queue", "type, data", Constants.ALARM_EVENT + ",'" + eventJson.toString().replace("'", "''") + "'");
    }

    public void removePendingEventToSend(String id) {
        DataHelper dbHelper = new DataHelper(appContext);
        // Deletes one queued event by its _id, as returned in PendingEvent.getDbId.
        dbHelper.deleteItem("delayed_events_queue", "_id", String.valueOf(id));
        dbHelper.close();
    }

    public void clearPendingEvents() {
        DataHelper dbHelper = new DataHelper(appContext);
        dbHelper.deleteAll("delayed_events_queue");
        dbHelper.close();
    }

    /**
     * Returns raw rows with type and the JSON data string; parsing the data is left to the caller.
     */
    public ArrayList<PendingEvent> getPendingEventsToSend() {
        ArrayList<PendingEvent> pendingEvents = new ArrayList<PendingEvent>();
        DataHelper dbHelper = new DataHelper(this);

        Cursor cursor = dbHelper.selectAll("delayed_events_queue", null, null);
        if(cursor.moveToFirst()) {
            do {
                PendingEvent p = new PendingEvent();
                p.setDbId( String.valueOf( cursor.getInt(cursor.getColumnIndex("_id")) ) );
                p.setType(cursor.getInt(cursor.getColumnIndex("type")));
                p.setData(cursor.getString(cursor.getColumnIndex("data")));
                pendingEvents.add(p);
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return pendingEvents;
    }

    public void startSendPendingEventService() {
        // Runs the sender immediately with startService and no RETRY_NUMBER extra.
        startService(new Intent(this, SendPendingEventService.class));
    }

    public void scheduleSendPendingEventService(int timeInMinutes, int retryNumber) {
        Intent pendingRoundService = new Intent(this, SendPendingEventService.class);
        pendingRoundService.putExtra("RETRY_NUMBER", retryNumber);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, so the latest
        // retry number is delivered. The alarm replaces any earlier one; loadData schedules 3
        // minutes with retry 0.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, pendingRoundService, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, timeInMinutes);
        //Set the alarm that will start the service with minute delay.
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Replaces the whole checkpoint table with the given list; reference and description are
     * quote-escaped.
     */
    public void setCheckpoints(List<CheckpointLegacy> checkpoints) {
        DataHelper dbHelper = new DataHelper(appContext);
        dbHelper.deleteAll("checkpoints");
        for(CheckpointLegacy checkpoint : checkpoints) {
            dbHelper.insert("checkpoints", "_id, type, reference, name, tolerance, onlySms", "'" + checkpoint.getId() + "','"+ checkpoint.getType() + "','" + checkpoint.getReference().replace("'","''") + "','" + checkpoint.getDescription().replace("'","''") + "','" + checkpoint.getTolerance() + "','" + checkpoint.getOnlySms() +"'");
        }
        dbHelper.close();
    }

    public ArrayList<CheckpointLegacy> getCheckpoints() {
        return getCheckpoints(null);
    }

    /**
     * A null type returns all checkpoints; otherwise only rows whose type column matches.
     */
    public ArrayList<CheckpointLegacy> getCheckpoints(Integer type) {
        Cursor cursor;
        DataHelper dbHelper = new DataHelper(appContext);
        if(type != null) {
            cursor = dbHelper.selectItem("checkpoints", "type", String.valueOf(type));
        } else {
            cursor = dbHelper.selectAll("checkpoints", null, null);
        }
        ArrayList<CheckpointLegacy> checkpoints = new ArrayList<CheckpointLegacy>();
        if(cursor.moveToFirst()) {
            do {
                checkpoints.add(new CheckpointLegacy(cursor.getString(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("type")), cursor.getInt(cursor.getColumnIndex("onlySms")), cursor.getInt(cursor.getColumnIndex("tolerance")), cursor.getString(cursor.getColumnIndex("reference"))));
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return checkpoints;
    }

    public void clearCheckpoints() {
        DataHelper dbHelper = new DataHelper(appContext);
        dbHelper.deleteAll("checkpoints");
        dbHelper.close();
    }
    //endregion

    //region Connectivity Helper
    private static boolean isNetworkConnected =true;
    /**
     * Registered once in isOnline and kept for the life of the process, so later calls only read
     * isNetworkConnected, which starts true.
     */
    private static ConnectivityManager.NetworkCallback defaultNetworkCallback;
    public static boolean isAirplaneModeOn(Context context) {
        // Before API 17 the setting is read from the System table; later versions read it from
        // Global.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    public boolean isOnline(Context context) {
        // Only on Android 10 (Q) is connectivity taken from a default-network callback; the first
        // call registers it and returns the initial true, and later calls return the last value
        // from onAvailable or onLost.
        if (Build.VERSION.SDK_INT==Build.VERSION_CODES.Q){
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );

                NetworkRequest.Builder builder = new NetworkRequest.Builder();

                if (defaultNetworkCallback == null) {
                    ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable (Network network) {

                            isNetworkConnected = true; // Global Static Variable
                        }

                        @Override
                        public void onLost (Network network) {
                            isNetworkConnected = false; // Global Static Variable
                        }
                    };
                    connectivityManager.registerDefaultNetworkCallback(callback);
                    defaultNetworkCallback = callback;
                }

                return isNetworkConnected;
            }  catch (Exception e){
              // If registration throws, the cached flag is returned as it stands.
              return isNetworkConnected;

            }

        }else {
            // On other versions the active NetworkInfo is checked, and connecting counts as
            // online.
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }
    }
    //endregion


    public class UserAlarmLocationListener implements LocationManagerDelegate {
        /**
         * Inner class that turns a location fix into a login or logout event packet, sent on
         * userQueueId with the last photo id attached.
         */
        SendPacketServiceListener listener;
        String alarmName;
        String userName;
        long userId;
        String alarmCode;
        private String eventZone;
        public UserAlarmLocationListener(String alarmName,String accountId,long vigilanteId,SendPacketServiceListener listener) {
            this.alarmName = alarmName;
            this.userName = accountId;
            this.userId = vigilanteId;
            this.listener = listener;
            // Any alarmName other than USER_LOGIN is treated as logout, taking the logout alarm
            // code and zone string.
            if( alarmName.equals(Constants.USER_LOGIN) ) {
                alarmCode = RenvaTroApplication.this.getUserLoginAlarmCode();
                eventZone = "10";
            } else {
                alarmCode = RenvaTroApplication.this.getUserLogoutAlarmCode();
                eventZone = "11";
            }
        }

        public void send() {
            CustomLocationManager.startRetrievingCurrentLocationWithDelegate(this, null);
        }

        /**
         * The packet carries the account id from getAccountId and the user id given to the
         * constructor, plus the current battery level.
         */
        @Override
        public void locationManagerFinshedWithCoords(CustomLocationManager manager, Double coordX, Double coordY, float horizontalAccuracy, String positionSource) {
            int packetid = getAppContext().getPacketid();

            EventPacket packet = new EventPacket(listener, new Date().getTime(), alarmName, packetid, 0, alarmCode, getAccountId(), getAppContext().getDeviceId_2(),
                    coordY.toString(), coordX.toString(), String.valueOf(horizontalAccuracy), positionSource, eventZone, getLastPhotoId(), "", "", "", userId,"","","",ToolBox.getBatteryLevel(RenvaTroApplication.this),"");
            SendPacketService.getInstance().sendPacket(packet, userQueueId);
            // Clears the photo id after it has been attached, so it is sent with one event only.
            if( !getLastPhotoId().isEmpty() ) { setLastPhotoId(""); }
        };
    }

    // HeartBeat

    public void startHeartBeatService() {
        // Schedules only when the heartbeat flag is false; the 0-minute delay still goes through
        // the next-attempt check in scheduleHeartBeatService.
        if( !heartbeatServiceStarted ) { scheduleHeartBeatService(0); }
    }

    /**
     * Example: stored attempt 10:00, now 9:58, called with 15 gives an alarm at 10:00 and nothing
     * stored. Now 10:05 with 15 schedules 10:20 and stores it.
     */
    public void scheduleHeartBeatService(int timeInMinutes) {
        Log.i("HeartBeat", "Iniciando HeartBeat");
        long now = Calendar.getInstance().getTimeInMillis();
        Intent pendingRoundService = new Intent(this, HeartBeatService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, pendingRoundService, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Only a past or zero next attempt makes a new one; otherwise the stored time is re-armed,
        // so repeated calls do not postpone a pending heartbeat.
        if (now > getHeartBeatNextAttempt()){
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, timeInMinutes);
            long nextAttempt = calendar.getTimeInMillis();
            //Set the alarm that will start the service with minute delay.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, nextAttempt, pendingIntent);
            setHeartBeatNextAttempt(nextAttempt);
            // The pattern uses hh, a 12-hour clock, and only feeds the log line.
            String pattern = "dd/MM/yy hh:mm:ss";
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            Log.i("scheduleHeartBeat", format.format(new Date(now)) + " | " + format.format(new Date(nextAttempt)));
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, getHeartBeatNextAttempt(), pendingIntent);
            Log.i("HeartBeat", "Programando alarma heartbeat");
        }
    }

    public void cancelHeartBeatService() {
        // Storing 0 makes the next scheduleHeartBeatService take the new-attempt branch; the alarm
        // is cancelled through an equal PendingIntent.
        setHeartBeatNextAttempt(0);
        Intent heartBeat = new Intent(this, HeartBeatService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, heartBeat, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        if( heartbeatServiceStarted ) { heartbeatServiceStarted = false; }
    }

    /**
     * The next attempt time is kept in HEART_BEAT preferences as epoch milliseconds, so it
     * survives restarts; 0 means none.
     */
    public long getHeartBeatNextAttempt() {
        SharedPreferences prefs = getSharedPreferences("HEART_BEAT", 0);
        return prefs.getLong("NEXT_ATTEMPT", 0);
    }

    public void setHeartBeatNextAttempt(long nextAttempt) {
        SharedPreferences prefs = getSharedPreferences("HEART_BEAT", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("NEXT_ATTEMPT", nextAttempt);
        editor.commit();
    }

    /**
     * Walks the running services reported by ActivityManager and returns true when one has the
     * class name built here.
     */
    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.renvatro.android.vigicontrol".concat(".service.SenderService").equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void downloadAppImages(ImageDownloadAsyncTaskListener downloadResult, Login authLogin) {

        // Three downloads from the login's image base URL: the old background as given, and the
        // sized background and logo with ToolBox.setDPI applied to their paths.
        SPImage background = new SPImage("", AppParams.PATH_IMAGE_BACKGROUND_OLD, authLogin.getImage() + AppParams.URL_IMAGE_BACKGROUND_OLD, 0);
        SPImage sizedBackground = new SPImage("", AppParams.PATH_IMAGE_BACKGROUND, authLogin.getImage() + ToolBox.setDPI(AppParams.URL_IMAGE_BACKGROUND), 1);
        SPImage sizedLogo = new SPImage("", AppParams.PATH_IMAGE_LOGO, authLogin.getImage() + ToolBox.setDPI(AppParams.URL_IMAGE_LOGO), 1);

        // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of on the serial
        // default executor; results go to downloadResult.
        new ImageDownloadAsyncTask(downloadResult).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, background, sizedBackground, sizedLogo);
    }

    public ArrivalMarker getLastArrival() {
        return lastArrival;
    }
    public void setLastArrival(ArrivalMarker value){
    this.lastArrival= value;
    }

    public boolean getForegroundServiceStarted() {return foregroundServiceStarted;}
    /**
     * The Boolean argument is unboxed, so passing null throws NullPointerException; the same holds
     * for the two setters below.
     */
    public void setForegroundServiceStarted(Boolean value) {this.foregroundServiceStarted = value;}

    public void setBeaconServiceStarted(Boolean value) {this.beaconServiceStarted = value;}
    public void setHeartbeatServiceStarted(Boolean value) {this.heartbeatServiceStarted = value;}


    public Location getLastLocation() { return lastLocation; }
    public void setLastLocation(Location value) {this.lastLocation = value;}


    public boolean isValidVersion(String version) {
        String wsVersion = SharedPreferencesRepository.getPackageVersion();
        String[] ws = wsVersion.split("\\.");
        String[] ver = version.split("\\.");
        return checkVersions(ver, ws);
    }

    /**
     * Both versions need exactly four dot-separated parts; any other count or a non-numeric part
     * returns false.
     */
    private boolean checkVersions(String[] ver, String[] ws) {
        try {
            if (ver.length != ws.length || ws.length != 4) {
                return false;
            }
            for (int i = 0; i < 4; i++) {
                int w = Integer.parseInt(ws[i]);
                int v = Integer.parseInt(ver[i]);
                // The first differing part decides the result; equal parts throughout return true.
                if (w != v) {
                    return w > v;
                }
            }
            return true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Ends the session but keeps server and reader configuration, unlike clearData. The man-alive
     * notification is cancelled, services stop and session preferences are cleared.
     */
    public void logout() {

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationHelper.MAN_ALIVE_NOTIF_ID);

        // The user is captured first because deleteUser and setLastUser("") remove both sources
        // getUser_2 reads, and the log line at the end still needs the name.
        User lastUser = RenvaTroApplication.getAppContext().getUser_2();
        RenvaTroApplication.getAppContext().clearManAliveDateTimeConfiguration();
        RenvaTroApplication.getAppContext().deleteUser();
        RenvaTroApplication.getAppContext().stopGeoLocationReportService();
        RenvaTroApplication.getAppContext().stopBeaconTrackingService();
        RenvaTroApplication.getAppContext().setLastArrival(null);

        // BeaconsStorage and the offline man-alive preferences are cleared with apply, which
        // writes asynchronously.
        SharedPreferences prefs = getSharedPreferences("BeaconsStorage", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

        prefs = getSharedPreferences(AppParams.MAN_ALIVE_OFFLINE_PREFERENCES_NAME, 0);
        editor = prefs.edit();
        editor.clear();
        editor.apply();

        RenvaTroApplication.getAppContext().cancelHeartBeatService();

        // LIMPIO LAS SHE
        SharedPreferencesRepository.setVigiControlUserId("");
        // Per-user selector values in SharedPreferencesRepository are blanked so the next login
        // starts without the previous selection.
        SharedPreferencesRepository.setAccountIdForSelector("");
        SharedPreferencesRepository.setNameForSelector("");
        SharedPreferencesRepository.setSmartTrackIdForSelector("");
        SharedPreferencesRepository.setTokenForSelector("");
        SharedPreferencesRepository.setObjetiveSelectedByUser(false);
        SharedPreferencesRepository.setLastUser("");

        if (lastUser != null) {
            LogRepository.addLog("User logout: " + lastUser.getUser());
        }
    }

    /**
     * Static, so the value is shared across the process; it stays -1 until checkSEGUIMIENTOVCCA
     * gets a successful response.
     */
    private static int sEGUIMIENTOVCCAEnabled = -1;
    public static int getSEGUIMIENTOVCCAEnabled(){
        return sEGUIMIENTOVCCAEnabled;
    }
    public void setSEGUIMIENTOVCCAEnabled(int value){
        sEGUIMIENTOVCCAEnabled = value;
    }

    public void checkSEGUIMIENTOVCCA() {
        String ip = String.valueOf(getAppContext().getIp());
        int port = getAppContext().getPort();
        // Built from the stored protocol, ip and port plus the user token and a URI-encoded filter
        // on par_ccodigo; a null ip becomes the text null through String.valueOf.
        String URL = getProtocol() + "://" + ip + ":" + port + "/rest/search/t_parametros?Oauth_Token=" + SharedPreferencesRepository.getUserToken() + "&filter=" + Uri.encode("[{\"property\":\"par_ccodigo:IN\",\"value\":\"SEGUIMIENTOVCCA\"}]");
        HttpGetRequest request = new HttpGetRequest(URL, new HttpRequestListener() {
            @Override
            public void onRequestFinished(boolean success, String response) {
                if(success) {
                    try {
                        // No rows gives 0; otherwise par_ivalor of the first row is parsed. A
                        // parse or JSON error keeps the previous value, and a failed request only
                        // logs.
                        int sEGUIMIENTOVCCAEnabled = 0;
                        if(new JSONObject(response).getJSONArray("rows").length() > 0)
                            sEGUIMIENTOVCCAEnabled = Integer.parseInt(new JSONObject(response).getJSONArray("rows").getJSONObject(0).getString("par_ivalor"));
                        setSEGUIMIENTOVCCAEnabled(sEGUIMIENTOVCCAEnabled);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("checkSEGUIMIENTOVCCA", "Error recuperando SEGUIMIENTOVCCA");
                }
            }

            @Override
            public void onProgressUpdated(int progress) {

            }
        });
        request.execute();
    }

    /**
     * The login is held only in memory and is null after a restart until setLogin is called.
     */
    public Login getLogin() {
        return login;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    /**
     * Kept only in memory with no persistence, so it is null after a restart.
     */
    private String signature;
    public String getSignature(){ return signature; }
    public void setSignature(String signature) { this.signature = signature; }
}
