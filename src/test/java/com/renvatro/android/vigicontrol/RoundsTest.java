/*
 * Robolectric tests for the guard's rounds: the round map list, starting and ending a round, an
 * empty list, a newer server version, the reminder alarm, a geofence arrival and a queued news
 * report. The GoogleMap needs Play services, which cannot run here, so handMap feeds the screen
 * dynamic proxies built by nothing(). Each proxy returns defaults, returns new proxies for
 * interface results and gives back the last wrapped argument, so marker tags round-trip.
 * startRound chains the rounds list, a tap on the first round, the play button and the
 * confirmation. roundRows and roundRow read the local "round" table that the start fills.
 */
package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.renvatro.android.vigicontrol.database.DataHelper;
import com.renvatro.android.vigicontrol.features.common.AlarmReceiver;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.roundmap.RoundMapActivity;
import com.renvatro.android.vigicontrol.features.roundreport.RoundReportActivity;
import com.renvatro.android.vigicontrol.helper.location.GeofencesHelper;
import com.renvatro.android.vigicontrol.service.impl.SendPendingEventService;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;


public class RoundsTest extends AppTest {

    /**
     * Default wrapped value a proxy returns before any other IObjectWrapper has been passed to it.
     */
    private static final Object ICON = new Object();

    /**
     * Play services' map has no service side on this host, so the screen never gets its GoogleMap: the test hands it
     * one whose delegate draws nothing (a marker keeps its tag, as the real one does).
     */
    static void handMap(RoundMapActivity map) throws Exception {
        // The method is looked up by name and its parameter type loaded by class name. It is
        // called with a proxy of that type, so the factory holds an implementation before
        // onMapReady runs.
        java.lang.reflect.Method init = BitmapDescriptorFactory.class.getMethod("zza",
                Class.forName("com.google.android.gms.internal.maps.zzk"));
        init.invoke(null, nothing(init.getParameterTypes()[0]));
        // The GoogleMap wraps a proxy delegate and is passed to the screen the way Play services'
        // callback would pass it.
        map.onMapReady(new GoogleMap(nothing(IGoogleMapDelegate.class)));
    }

    @SuppressWarnings("unchecked")
    private static <T> T nothing(Class<T> type) {
        // An array, so the handler lambda can replace the value. Each proxy has its own array and
        // so keeps its own tag.
        Object[] tag = {ObjectWrapper.wrap(ICON)};
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                // Object methods are answered by identity, which lets proxies work as keys and in
                // equality checks.
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return type.getSimpleName();
            }
            // Any wrapped argument other than ICON becomes the answer for later wrapper-returning
            // calls. For example, setting a tag with wrap("r1") makes the next getter return that
            // same wrapper.
            for (Object arg : args == null ? new Object[0] : args)
                if (arg instanceof IObjectWrapper && ObjectWrapper.unwrap((IObjectWrapper) arg) != ICON) tag[0] = arg;
            Class<?> r = method.getReturnType();
            if (r == IObjectWrapper.class) return tag[0];
            // Primitive return types get zero or false, since null would fail when unboxed.
            // Interface returns get a fresh proxy, so chained calls keep working. Anything else
            // gets null.
            if (r == boolean.class) return false;
            if (r == int.class || r == short.class || r == byte.class) return 0;
            if (r == long.class) return 0L;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            if (r.isInterface()) return nothing(r);
            return null;
        });
    }

    /** Home's round map button, as the guard long-presses it; the map as Play services would hand it. */
    private RoundMapActivity openRoundMap() throws Exception {
        HomeActivity home = loginAs("guardia", "guardia123");
        // The round map opens from a long press on home's button. Its start intent is then
        // launched by hand and given a map.
        home.findViewById(R.id.viewRoundMap).performLongClick();
        RoundMapActivity map = launch(RoundMapActivity.class, waitForStart(RoundMapActivity.class));
        handMap(map);
        return map;
    }

    /** The fragment's list once the rounds have come, laid out so its rows exist. */
    private RecyclerView rounds(RoundMapActivity map) {
        // The list sits inside the fragment shown in the contenedor container.
        RecyclerView list = map.findViewById(R.id.contenedor).findViewById(R.id.list);
        // The hidden progress indicator signals that the rounds finished loading.
        waitFor("rounds", () -> !map.findViewById(R.id.progress_circular).isShown());
        // Robolectric does no layout pass, so the list is measured and laid out at 1000 by 2000 to
        // create the rows that getChildAt reads.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static int roundRows() {
        DataHelper db = new DataHelper();
        // The row count is read and the helper is closed in finally, even if the query throws.
        try (Cursor rows = db.selectAll("round", null, null)) {
            return rows.getCount();
        } finally {
            db.close();
        }
    }

    private static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling the main looper runs the work posted by the button's click before the caller
        // checks the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The guard's round picked from the list, its checkpoints loaded, then started from the play button. */
    private void startRound(RoundMapActivity map) {
        RecyclerView list = rounds(map);
        list.getChildAt(0).performClick();
        RecyclerView checkpoints = map.findViewById(R.id.recyclerview);
        // The selected round's four checkpoints must be loaded before the play button is pressed.
        waitFor("checkpoints", () -> checkpoints.getAdapter().getItemCount() == 4);
        map.findViewById(R.id.favStart).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void roundMapListsTheGuardsRoundsAndStartsOne() throws Exception {
        RoundMapActivity map = openRoundMap();
        RecyclerView list = rounds(map);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ronda perimetral", ((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().toString());

        startRound(map);
        assertEquals("Ronda perimetral", ((TextView) map.findViewById(R.id.txtRouteTitle)).getText().toString());
        // The duration text is only checked for containing "30".
        assertTrue(((TextView) map.findViewById(R.id.txtRouteDuration)).getText().toString().contains("30"));
        // Starting the round writes eight rows into the local round table.
        assertEquals(8, roundRows());
        assertTrue(SharedPreferencesRepository.getLastRoute().contains("Ronda perimetral"));

        // A second press on the same button, once confirmed, ends the round. That empties the
        // table and clears the stored last route.
        map.findViewById(R.id.favStart).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, roundRows());
        assertEquals("", SharedPreferencesRepository.getLastRoute());

        ((FabWithLabelView) map.findViewById(R.id.fab_news)).getFab().performClick();
        // The news button opens the report screen with a queueId extra.
        assertTrue(waitForStart(RoundReportActivity.class).hasExtra("queueId"));
    }

    @Test
    public void guardWithoutRoundsGetsAnEmptyList() throws Exception {
        // The served data's routes are replaced with an empty array before login.
        serveData(data -> data.add("routes", new JsonArray()));
        RoundMapActivity map = openRoundMap();
        assertEquals(0, rounds(map).getAdapter().getItemCount());
        // An empty list leaves the screen open.
        assertFalse(map.isFinishing());
    }

    @Test
    public void aNewerServerStillOpensTheRoundMap() throws Exception {
        // 17.0.0.0 is above the 16.7.2.440 that the map needs, though its lower parts are smaller
        serveEdited("\"packageVersion\": \"16.7.2.440\"", "\"packageVersion\": \"17.0.0.0\"");
        // The round container on home leads to the map screen, which passes the version check.
        click(loginAs("guardia", "guardia123"), R.id.contenedorRonda);
        waitForStart(RoundMapActivity.class);
    }

    /**
     * Returns the first alarm whose PendingIntent carries the routes alarm action, or null while
     * none is scheduled, so it also serves as a wait condition.
     */
    private static ShadowAlarmManager.ScheduledAlarm reminder(AlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (alarm.operation != null && AlarmReceiver.ACTION_ALARM_ROUTES.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                return alarm;
        return null;
    }

    @Test
    public void plannedRoundRemindsTheGuardAndOpensTheMap() throws Exception {
        // the round starts two hours from now (past midnight the app's lenient calendar rolls into tomorrow)
        String hour = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2);
        // The first route's program gets the computed start hour as a string.
        serveData(data -> data.getAsJsonArray("routes").get(0).getAsJsonObject().getAsJsonObject("program").addProperty("starthour", hour));
        loginAs("guardia", "guardia123");
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        waitFor("round reminder", () -> reminder(alarms) != null);

        // The alarm's PendingIntent is fired directly, as AlarmManager would fire it, and the
        // looper is idled so the receiver runs.
        reminder(alarms).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1109);
        assertEquals("Ronda perimetral", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent targets RoundMapActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RoundMapActivity.class.getName(), opens.getComponent().getClassName());
    }

    /** The round table's row for a checkpoint and transition, as the round start wrote it. */
    private static long roundRow(String checkpoint, int transition) {
        DataHelper db = new DataHelper();
        // Rows for the checkpoint are scanned until one has the wanted transition. Its _id is
        // returned, and with no match an AssertionError is thrown; the helper is closed in every
        // case.
        try (Cursor rows = db.selectItem("round", "chpIdKey", checkpoint)) {
            while (rows.moveToNext())
                if (rows.getInt(rows.getColumnIndexOrThrow("transition")) == transition)
                    return rows.getLong(rows.getColumnIndexOrThrow("_id"));
            throw new AssertionError("no round row for " + checkpoint);
        } finally {
            db.close();
        }
    }

    @Test
    public void geofenceEntryOfAStartedRoundSendsTheArrival() throws Exception {
        RoundMapActivity map = openRoundMap();
        startRound(map);
        // The row's _id becomes the geofence request id below, which is how the broadcast names
        // the round row.
        long row = roundRow("CP-203", Geofence.GEOFENCE_TRANSITION_ENTER);

        // the intent Play services' geofencing would broadcast to the app's receiver
        Geofence fence = new Geofence.Builder().setRequestId(String.valueOf(row)).setCircularRegion(-34.6038, -58.3818, 60)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        // The geofence is parceled and marshalled to bytes and sent as a list of byte arrays.
        // Those extras, with the transition and location, are what a geofencing event is parsed
        // from.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        // The triggering location is the fence's own center, inside its 60 m radius.
        Location at = new Location("fused");
        at.setLatitude(-34.6038);
        at.setLongitude(-58.3818);
        app.sendBroadcast(new Intent(app, GeofencesHelper.GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", at));

        // The arrival is the uploaded event in zone "4". It names the checkpoint by its reference,
        // and its position method is "geofence".
        JsonObject event = waitForEvent("geofence arrival", e -> "4".equals(e.get("eventZone").getAsString()));
        assertEquals("MANUAL-COCINA", event.get("cpoint").getAsString());
        assertEquals("geofence", event.getAsJsonObject("positionInfo").get("method").getAsString());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor("arrival notification", () -> shadowOf(notifications).getNotification(1108) != null);
        // The notification posted under id 1108 names the checkpoint.
        assertTrue(shadowOf(notifications).getNotification(1108).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Cocina"));
    }

    @Test
    public void newsReportIsQueuedThenSentWithItsPhotoAndCode() throws Exception {
        HomeActivity home = loginAs("guardia", "guardia123");
        home.findViewById(R.id.viewRoundNews).performLongClick();
        RoundReportActivity report = launch(RoundReportActivity.class, waitForStart(RoundReportActivity.class));
        type(report, R.id.editTextMessage, "Porton abierto");

        report.findViewById(R.id.buttonCamara).performClick();
        // The camera request is taken from the queue so it can be answered later.
        Intent camera = shadowOf(report).getNextStartedActivityForResult().intent;
        // The photo path is read by reflection from the presenter's picture helper, and a 64 by 48
        // JPEG is written there before the result comes back.
        String photo = ((com.renvatro.android.vigicontrol.helper.picture.PictureWrapper)
                field(field(report, "mPresenter"), "mPictureHelper")).getCurrentPhotoPath();
        try (java.io.OutputStream out = Files.newOutputStream(Paths.get(photo))) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the app must read the picture from its own path.
        shadowOf(report).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        report.findViewById(R.id.buttonQR).performClick();
        // The QR request is answered with a ZXing result holding the code.
        shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra(com.google.zxing.client.android.Intents.Scan.RESULT, "QR-PORTON-01"));

        report.findViewById(R.id.buttonFinReporte).performLongClick();
        assertTrue(report.isFinishing());
        DataHelper db = new DataHelper();
        try (Cursor queued = db.selectAll("delayed_events_queue", null, null)) {
            // Finishing the report puts two rows in delayed_events_queue.
            assertEquals(2, queued.getCount());
        }
        // Services started earlier are skipped until SendPendingEventService's intent turns up.
        Intent service;
        do service = shadowOf(app).getNextStartedService();
        while (!service.getComponent().getClassName().equals(SendPendingEventService.class.getName()));
        // Robolectric does not run started services, so the sender service is built and given one
        // start command by hand.
        org.robolectric.Robolectric.buildService(SendPendingEventService.class, service).create().startCommand(0, 1);

        JsonObject event = waitForEvent("news report", e -> "3".equals(e.get("eventZone").getAsString()));
        assertEquals("Porton abierto", event.get("news").getAsString());
        assertEquals("QR-PORTON-01", event.get("qr").getAsString());
        // Exactly one upload reached the server, and its name contains the event's imageId.
        assertEquals(1, server.uploads().size());
        assertTrue(server.uploads().get(0).get("name").getAsString().contains(event.get("imageId").getAsString()));
    }
}
