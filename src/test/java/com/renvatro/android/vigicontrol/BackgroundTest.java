/*
 * Covers the background side of the app: position tracking, no-movement detection, the man-alive
 * control window, heartbeats, resending queued events and rounds, and restarts after boot.
 * Robolectric records service starts and alarms without running them. The tests therefore read the
 * recorded intents and alarms, build each service with a ServiceController, and run it by hand.
 * Location fixes go straight into the service's private callback. Failures come from stopping the
 * stub server, and recovery from restarting it on the same port. Private fields and methods are
 * reached by reflection where the code gives no other way to set a time or reload stored settings.
 */
package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.helper.location.FuseHelper;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.model.Round;
import com.renvatro.android.vigicontrol.model.RoundPosition;
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.FilePacket;
import com.renvatro.android.vigicontrol.service.impl.HeartBeatService;
import com.renvatro.android.vigicontrol.service.impl.SendPendingEventService;
import com.renvatro.android.vigicontrol.service.impl.SendPendingRoundService;
import com.renvatro.android.vigicontrol.service.impl.TrackingService;
import com.renvatro.android.vigicontrol.service.impl.manalive.ManAliveConfigService;
import com.renvatro.android.vigicontrol.service.impl.manalive.ManAliveSchedulerService;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Constants;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

public class BackgroundTest extends AppTest {

    /** The intents the app started the service with (Robolectric records starts; it runs nothing). */
    private List<Intent> started(Class<? extends Service> service) {
        List<Intent> found = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(service.getName()))
                found.add(next);
        }
        return found;
    }

    private Intent started(Class<? extends Service> service, String action) {
        // Also empties the queue. When no start of the service carries the action, the test fails
        // with both names.
        return started(service).stream().filter(i -> action.equals(i.getAction())).findFirst()
                .orElseThrow(() -> new AssertionError(service.getSimpleName() + " not started with " + action));
    }

    /** The alarms the app set that start the service. */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms(Class<? extends Service> service) {
        // Keeps only alarms set with a PendingIntent whose saved intent targets the service.
        // Alarms without an operation are skipped.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        return alarms.getScheduledAlarms().stream().filter(a -> a.operation != null
                && service.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .collect(Collectors.toList());
    }

    private static Intent intentOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** The fused provider's answer: the service's own location callback gets the fix. */
    private static void fix(TrackingService service, double lat, double lng) throws Exception {
        ((LocationCallback) field(service, "mLocCallbackTime"))
                .onLocationResult(LocationResult.create(Collections.singletonList(fix("fused", lat, lng, 5))));
    }

    private void battery(int level) {
        // A sticky broadcast stays available to any receiver that registers later. With the scale
        // at 100, the level is also the percentage: 8 means 8%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void trackingSendsPositionsByDistanceReportsLowBatteryAndStops() throws Exception {
        loginAs("guardia", "guardia123");
        ServiceController<TrackingService> controller = Robolectric.buildService(TrackingService.class,
                started(TrackingService.class, "com.renvatro.android.cleanapp.TRACKING_SERVICE")).create().startCommand(0, 1);
        TrackingService service = controller.get();
        fix(service, -34.6037, -58.3816);
        waitFor("first position", () -> server.positions().size() == 1);
        fix(service, -34.6037, -58.3817); // a few metres: under the account's 500 m, nothing new
        battery(8);
        fix(service, -34.6100, -58.3816); // ~700 m south
        waitFor("second position", () -> server.positions().size() == 2);
        assertEquals(IMEI, server.positions().get(1).get("sp_cIMEI").getAsString());
        assertEquals(8, server.positions().get(1).get("sp_iBatt").getAsInt());
        // The third fix goes out with the level set just before it, so the server holds a battery
        // value of 8, and a separate VCLB event is sent with zone 0.
        JsonObject low = waitForEvent("low battery", e -> "VCLB".equals(e.get("eventCid").getAsString()));
        assertEquals("0", low.get("eventZone").getAsString());

        RenvaTroApplication.getAppContext().stopGeoLocationReportService();
        // The service must end through stopSelf after the application asks it to stop. Only after
        // that does destroy run onDestroy.
        waitFor("the service stops itself", () -> shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void noMoveEventAfterStandingStill() throws Exception {
        // account 102 watches movement: 300 m in 20 minutes
        serveEdited("\"Equipo guardia 1\", \"accountId\": \"101\"", "\"Equipo guardia 1\", \"accountId\": \"102\"");
        loginAs("nocturno", "nocturno123");
        TrackingService service = Robolectric.buildService(TrackingService.class,
                started(TrackingService.class, "com.renvatro.android.cleanapp.NO_MOTION_SERVICE")).create().startCommand(0, 1).get();
        // The first fix sets the reference point. The next one is about 0.0001 degrees of latitude
        // away, roughly 11 m, well under 300 m.
        fix(service, -34.6611, -58.3672);
        // 21 minutes standing still (the service reads the wall clock, which the test cannot move)
        Field lastMoving = TrackingService.class.getDeclaredField("lastMovingTime");
        lastMoving.setAccessible(true);
        // Moving the stored time back 21 minutes passes the account's 20-minute limit, so the next
        // small fix counts as standing still.
        lastMoving.setLong(service, lastMoving.getLong(service) - 21 * 60000);
        fix(service, -34.6612, -58.3672);
        JsonObject event = waitForEvent("no movement", e -> "0".equals(e.get("eventZone").getAsString()));
        assertEquals("102", event.get("accountId").getAsString());
        // The event carries the latest fix, not the first one.
        assertEquals(-34.6612, event.getAsJsonObject("positionInfo").get("latitude").getAsDouble(), 1e-6);
        assertTrue(server.positions().isEmpty()); // tracking is off on this account
    }

    @Test
    public void manAliveWindowOpensOnHomeAndCloses() throws Exception {
        // the account asks every 0 minutes: the window opens as soon as the answer comes
        serveEdited("\"manAliveIntervalMin\": \"30\", \"manAliveIntervalMax\": \"60\"",
                "\"manAliveIntervalMin\": \"0\", \"manAliveIntervalMax\": \"0\"");
        HomeActivity home = loginAs("guardia", "guardia123");
        Robolectric.buildService(TrackingService.class,
                started(TrackingService.class, "com.renvatro.android.cleanapp.MAN_ALIVE_SERVICE")).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        View button = home.findViewById(R.id.viewManAlive);
        // Robolectric runs the wrapper's own thread without waiting out its delays, so the window opens and closes
        // at once: Home's tasks are run one by one to see both states.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Each state is remembered once it is seen, because the window can open and close between
        // two checks.
        boolean armed = false;
        boolean notified = false;
        long deadline = System.currentTimeMillis() + 20000;
        // Stops only when the button has been long-clickable and notification 1104 has been
        // posted, and both are gone again. The loop fails after 20 s.
        while (!(armed && notified && !button.isLongClickable() && shadowOf(notifications).getNotification(1104) == null)) {
            assertTrue("the man-alive window on Home", System.currentTimeMillis() < deadline);
            // When the main looper is idle, the test sleeps 5 ms so other threads can post their
            // work. Otherwise it runs one queued task and checks the state.
            if (main.isIdle()) Thread.sleep(5);
            else main.runOneTask();
            armed |= button.isLongClickable();
            notified |= shadowOf(notifications).getNotification(1104) != null;
        }
    }

    @Test
    public void manAliveOfflineRetriesThenRandomSchedule() throws Exception {
        loginAs("guardia", "guardia123");
        server.stop();
        long before = System.currentTimeMillis();
        Robolectric.buildService(TrackingService.class,
                started(TrackingService.class, "com.renvatro.android.cleanapp.MAN_ALIVE_SERVICE")).create().startCommand(0, 1);
        // two retries 20 s apart, then the offline schedule: min 10 + random(10) minutes
        waitFor("offline schedule", () -> app.getSharedPreferences(AppParams.MAN_ALIVE_OFFLINE_PREFERENCES_NAME, 0).getBoolean("offline", false));
        long start = RenvaTroApplication.getAppContext().getManAliveStartMillis();
        // The lower bound adds the 10-minute minimum to the time before the start. The upper bound
        // adds the maximum of 20 minutes to the time of the check. The message prints the start as
        // a date.
        assertTrue(new Date(start).toString(), start >= before + 10 * 60000 && start < new Date().getTime() + 20 * 60000);
    }

    @Test
    public void manAliveConfigServiceSetsTheControlWindowOnlineAndOffline() throws Exception {
        // no server set yet: nothing to fetch, the service ends
        assertTrue(shadowOf(Robolectric.buildService(ManAliveConfigService.class).create().startCommand(0, 1).get()).isStoppedBySelf());

        loginAs("guardia", "guardia123");
        long before = System.currentTimeMillis();
        ManAliveConfigService online = Robolectric.buildService(ManAliveConfigService.class).create().startCommand(0, 1).get();
        waitFor("the next control", () -> shadowOf(online).isStoppedBySelf());
        // The online window must open no earlier than the time taken before the fetch, within the
        // helper's 2-minute tolerance.
        assertControlWindowSet(before);

        // the third fetch in a row that fails sets the offline window: min 10 + random(10) minutes
        app.getSharedPreferences(AppParams.MAN_ALIVE_OFFLINE_PREFERENCES_NAME, 0).edit().putInt("retries", 2).commit();
        server.stop();
        ManAliveConfigService offline = Robolectric.buildService(ManAliveConfigService.class).create().startCommand(0, 1).get();
        waitFor("the offline control", () -> shadowOf(offline).isStoppedBySelf());
        assertTrue(app.getSharedPreferences(AppParams.MAN_ALIVE_OFFLINE_PREFERENCES_NAME, 0).getBoolean("offline", false));
        // The offline window opens at least 10 minutes later.
        assertControlWindowSet(before + 10 * 60000);
    }

    /** The alarms that open and close the stored control window in ManAliveSchedulerService, opening after notBefore. */
    private void assertControlWindowSet(long notBefore) {
        long start = RenvaTroApplication.getAppContext().getManAliveStartMillis();
        // Allows the window to open up to 2 minutes before notBefore.
        assertTrue(new Date(start).toString(), start >= notBefore - 2 * 60000);
        List<ShadowAlarmManager.ScheduledAlarm> window = alarms(ManAliveSchedulerService.class);
        // Exactly two alarms must target the scheduler: one for the start of the window and one
        // for the end.
        assertEquals(2, window.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : window) {
            // The alarm whose action is manAliveStart must fire at the stored start. The other one
            // must fire at the stored end.
            assertEquals(intentOf(alarm).getAction().equals("manAliveStart") ? start : RenvaTroApplication.getAppContext().getManAliveEndMillis(),
                    alarm.triggerAtTime);
        }
    }

    /** The fused provider's last fix, as Play services would hand it to FuseHelper (no service side here). */
    @Implements(FuseHelper.class)
    public static class LastFix {
        @Implementation
        protected void getLastLocation(OnSuccessListener<? super Location> listener) {
            Location location = new Location("fused");
            location.setLatitude(-34.6039);
            location.setLongitude(-58.3819);
            listener.onSuccess(location);
        }
    }

    @Test
    @Config(shadows = LastFix.class, instrumentedPackages = "com.renvatro.android.vigicontrol.helper.location")
    public void heartBeatEveryHBtimeMinutes() throws Exception {
        // Turning on HBcontrol with HBtime 15 makes the login set a heartbeat alarm, and the test
        // builds the service from that alarm's intent.
        serveEdited("\"HBcontrol\": false, \"HBtime\": \"0\"", "\"HBcontrol\": true, \"HBtime\": \"15\"");
        loginAs("guardia", "guardia123");
        Robolectric.buildService(HeartBeatService.class, intentOf(alarms(HeartBeatService.class).get(0))).create().startCommand(0, 1);
        JsonObject beat = waitForEvent("heartbeat", e -> Constants.EVENT_ALARM_HEARTBEAT.equals(e.get("eventCid").getAsString()));
        assertEquals("1", beat.get("eventZone").getAsString());
        // The latitude is the one the LastFix shadow returned.
        assertEquals(-34.6039, beat.getAsJsonObject("positionInfo").get("latitude").getAsDouble(), 1e-6);
        long next = alarms(HeartBeatService.class).get(0).triggerAtTime;
        // The next heartbeat alarm must fall 15 minutes from now, give or take one minute.
        assertEquals(15 * 60000, next - new Date().getTime(), 60000);
    }

    /** Fires the service's pending alarm (if the app set one) after cancelling it; returns its intent or null. */
    private Intent takeAlarm(Class<? extends Service> service) {
        // Every matching alarm is cancelled, so the next call sees only alarms set after this one.
        // The intent returned is from the last alarm in the list.
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms(service);
        for (ShadowAlarmManager.ScheduledAlarm alarm : set)
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        return set.isEmpty() ? null : intentOf(set.get(set.size() - 1));
    }

    @Test
    public void pendingEventsResendFileThenEventAndRetriesRunOut() throws Exception {
        loginAs("guardia", "guardia123");
        RenvaTroApplication application = RenvaTroApplication.getAppContext();
        java.io.File photo = new java.io.File(app.getFilesDir(), "novedad.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        application.addPendingFileToSend(new FilePacket(null, photo.getPath(), "image/jpeg"));
        // Together with the file, this queues 2 pending items: the event carries zone "3" and the
        // text "porton abierto", which the end of the test looks for.
        application.addPendingAlarmToSend(new EventPacket(null, new Date().getTime(), "ROUND_NEWS", 0, 0, "VGNOV",
                application.getAccountId(), application.getDeviceId_2(), "-34.6", "-58.3", "5", "GPS", "3", "", "", "",
                "porton abierto", application.getUser_2().getNumericId(), "", "", "", 80, ""));
        int port = server.port();
        server.stop();
        // Clears the alarm set when the application started, so every alarm seen later comes from
        // a failed pass.
        takeAlarm(SendPendingEventService.class); // the one the application set at start

        // offline: each run fails and schedules the next with one more retry, until the fourth
        List<Integer> retries = new ArrayList<>();
        application.startSendPendingEventService();
        Intent run = started(SendPendingEventService.class).get(0);
        // Each pass must stop by itself. The alarm it leaves behind becomes the next run, and its
        // RETRY_NUMBER is recorded. With 5 passes there are 4 rescheduled alarms (1 to 4), and the
        // fifth pass sets none. The limit of 8 keeps the loop finite if rescheduling never stops.
        while (run != null && retries.size() < 8) {
            ServiceController<SendPendingEventService> pass = Robolectric.buildService(SendPendingEventService.class, run).create().startCommand(0, 1);
            waitFor("the pass ends", () -> shadowOf(pass.get()).isStoppedBySelf());
            pass.destroy();
            run = takeAlarm(SendPendingEventService.class);
            if (run != null) retries.add(run.getIntExtra(SendPendingEventService.RETRY_NUMBER, -1));
        }
        assertEquals(java.util.Arrays.asList(1, 2, 3, 4), retries);
        // After the retries run out, both queued items are still waiting.
        assertEquals(2, application.getPendingEventsToSend().size());

        // back online: the file goes first, then the event, and the queue empties
        server = StubServer.start(port);
        ServiceController<SendPendingEventService> pass = Robolectric.buildService(SendPendingEventService.class,
                new Intent(app, SendPendingEventService.class)).create().startCommand(0, 1);
        waitFor("the queue emptied", () -> shadowOf(pass.get()).isStoppedBySelf());
        assertTrue(application.getPendingEventsToSend().isEmpty());
        // One upload and then the queued event with zone 3 show that both items were sent, after
        // which the queue is empty.
        assertEquals(1, server.uploads().size());
        assertEquals("porton abierto", waitForEvent("the queued event", e -> "3".equals(e.get("eventZone").getAsString())).get("news").getAsString());
    }

    /**
     * Builds a checkpoint position at a fixed point with accuracy 5 and no beacon. Passing either
     * a QR code or an NFC reference, with the other left empty, decides what kind of checkpoint it
     * is.
     */
    private static RoundPosition position(String qr, String nfc, String name) {
        RoundPosition position = new RoundPosition();
        position.setDate(new Date());
        position.setLatitude(-34.6036);
        position.setLongitude(-58.3813);
        position.setAccuracy(5);
        position.setPositionSource("GPS");
        position.setBeacon("");
        position.setQrCode(qr);
        position.setManualCheckpointId("");
        position.setNfc(nfc);
        position.setName(name);
        return position;
    }

    @Test
    public void pendingRoundsResendRoundAndNfcCheckpoint() throws Exception {
        loginAs("supervisor", "super123");
        RenvaTroApplication application = RenvaTroApplication.getAppContext();
        Round round = new Round();
        round.setName("Ronda del porton");
        round.setId("");
        round.setPositions(new ArrayList<>(Collections.singletonList(position("QR-PORTON-01", "", "Porton"))));
        round.setNextPositionToSend(0);
        application.addPendingRoundToSend(round);
        Round nfc = new Round();
        nfc.setName("");
        nfc.setId("-1"); // the creation of an NFC checkpoint
        nfc.setPositions(new ArrayList<>(Collections.singletonList(position("", "04AABBCCDD", "Garita"))));
        nfc.setNextPositionToSend(0);
        application.addPendingRoundToSend(nfc);
        int port = server.port();
        server.stop();

        // Only create() is called, and the pass still has to end with stopSelf, so its work starts
        // in create.
        ServiceController<SendPendingRoundService> offline = Robolectric.buildService(SendPendingRoundService.class,
                takeAlarm(SendPendingRoundService.class)).create();
        waitFor("the failed pass", () -> shadowOf(offline.get()).isStoppedBySelf());
        offline.destroy();
        // A failed pass leaves both the round and the NFC checkpoint queued.
        assertEquals(2, application.getPendingRoundsToSend().size());

        server = StubServer.start(port);
        ServiceController<SendPendingRoundService> online = Robolectric.buildService(SendPendingRoundService.class,
                takeAlarm(SendPendingRoundService.class)).create();
        waitFor("the queue emptied", () -> shadowOf(online.get()).isStoppedBySelf());
        assertTrue(application.getPendingRoundsToSend().isEmpty());
        // The route sent to the server must carry the round's name together with CP-201, and the
        // message prints every route when it fails.
        assertTrue(server.routes().toString(), server.routes().stream().anyMatch(r -> r.toString().contains("Ronda del porton")
                && r.toString().contains("CP-201")));
        // The NFC reference comes back as the created checkpoint's chp_cReference.
        assertTrue(server.checkpoints().stream().anyMatch(c -> "04AABBCCDD".equals(c.get("chp_cReference").getAsString())));
    }

    @Test
    public void aRestartReadsBackTheHeartbeatAndNoMoveSettings() throws Exception {
        // account 102 watches movement with tracking off; this device beats every 15 minutes
        serveData(data -> {
            JsonObject device = data.getAsJsonArray("devices").get(0).getAsJsonObject();
            device.addProperty("accountId", "102");
            device.getAsJsonObject("config").addProperty("HBcontrol", true);
            device.getAsJsonObject("config").addProperty("HBtime", "15");
        });
        loginAs("nocturno", "nocturno123");
        RenvaTroApplication restarted = RenvaTroApplication.getAppContext();
        // a new process knows only what its start reads back from the database
        for (String name : new String[]{"HBcontrol", "HBtime", "noMoveEnabled", "foregroundServiceStarted"}) {
            Field held = RenvaTroApplication.class.getDeclaredField(name);
            held.setAccessible(true);
            // Boolean fields are reset to false and every other field to 0, so only what loadData
            // reads back can bring the settings back.
            held.set(restarted, held.getType() == boolean.class ? (Object) false : (Object) 0);
        }
        // Clears the starts made by the login, so the check after loadData sees only the starts it
        // caused.
        started(TrackingService.class);
        Method loadData = RenvaTroApplication.class.getDeclaredMethod("loadData");
        loadData.setAccessible(true);
        loadData.invoke(restarted);
        assertTrue(restarted.isHBcontrol());
        assertEquals(15, restarted.getHBtime());
        // Fails unless reloading the settings started tracking with this action.
        started(TrackingService.class, "com.renvatro.android.cleanapp.TRACKING_SERVICE");
    }

    @Test
    public void bootRestartsTheServicesOfAStoredUserOnly() {
        // Declares Bluetooth LE on the device before either boot.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor("the boot broadcast", () -> true);
        // Without a logged-in user, the boot broadcast starts no tracking.
        assertTrue(started(TrackingService.class).isEmpty());

        loginAs("guardia", "guardia123");
        // Clears the starts made by the login, so the next loop collects only what the second boot
        // started.
        started(TrackingService.class);
        started(com.renvatro.android.vigicontrol.service.impl.BeaconTrackingService.class);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        List<Intent> restarted = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) restarted.add(next);
        // Each start is turned into its short class name plus its action, so one contains check
        // can test both at once.
        List<String> actions = restarted.stream().map(i -> i.getComponent().getShortClassName() + " " + i.getAction()).collect(Collectors.toList());
        assertTrue(actions.toString(), actions.contains(".service.impl.TrackingService com.renvatro.android.cleanapp.MAN_ALIVE_SERVICE"));
        assertTrue(actions.toString(), actions.contains(".service.impl.TrackingService com.renvatro.android.cleanapp.TRACKING_SERVICE"));
        assertTrue(actions.toString(), actions.contains(".service.impl.BeaconTrackingService null"));
    }
}
