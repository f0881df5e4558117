package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.login.LoginActivity;
import com.renvatro.android.vigicontrol.features.flowinit.SplashActivity;
import com.renvatro.android.vigicontrol.features.settings.IdiomaActivity;
import com.renvatro.android.vigicontrol.features.settings.ServerActivity;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import stubserver.StubServer;

/** The app under Robolectric against the backend's stand-in, started on a free loopback port for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The device the stand-in's data file allocates to account 101. */
    protected static final String IMEI = "358240051111110";

    private static final Path SEED = Paths.get("stubs", "server", "data.json");

    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.POST_NOTIFICATIONS);
        SharedPreferencesRepository.setUuidImei(IMEI);
        // a device always holds the battery's sticky broadcast
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Restarts the stand-in on its seed data as changed by edit (the centre's state before the guard starts). */
    protected void serveData(Consumer<JsonObject> edit) throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(SEED)).getAsJsonObject();
        edit.accept(data);
        serve(data.toString());
    }

    /** Restarts the stand-in on its seed data with the text from replaced by to. */
    protected void serveEdited(String from, String to) throws Exception {
        String data = Files.readString(SEED);
        assertTrue(from, data.contains(from));
        serve(data.replace(from, to));
    }

    private void serve(String data) throws Exception {
        Path file = Files.createTempFile("data", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, data);
        server.stop();
        server = StubServer.start(0, file);
    }

    /** Runs the main looper, its clock ten times faster than real time, until the condition holds (network answers come from other threads). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what + "; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start an activity of the given class and returns its intent; others are skipped. */
    protected Intent waitForStart(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName(), () -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for the first event the stand-in stored that matches. */
    protected com.google.gson.JsonObject waitForEvent(String what, Predicate<com.google.gson.JsonObject> match) {
        com.google.gson.JsonObject[] found = new com.google.gson.JsonObject[1];
        waitFor(what, () -> {
            found[0] = server.events().stream().filter(match).findFirst().orElse(null);
            return found[0] != null;
        });
        return found[0];
    }

    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent == null ? new Intent(app, screen) : intent.setClass(app, screen)).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** The launcher's start: SplashActivity, then on a first run the language screen (Spanish), as the guard does it. */
    protected ServerActivity startFirstRun() {
        launch(SplashActivity.class, null);
        IdiomaActivity language = launch(IdiomaActivity.class, waitForStart(IdiomaActivity.class));
        click(language, R.id.checkSpanish);
        click(language, R.id.buttonNext);
        return launch(ServerActivity.class, waitForStart(ServerActivity.class));
    }

    /** ServerActivity in config mode, as the first run opens it: the stand-in's address, then "associate". */
    protected ServerActivity associateServer() {
        ServerActivity server = startFirstRun();
        type(server, R.id.inputIp, "127.0.0.1");
        type(server, R.id.inputPuerto, String.valueOf(this.server.port()));
        type(server, R.id.inputName, "Guardia");
        type(server, R.id.inputTelefono, "+5491100000000");
        click(server, R.id.buttonTest);
        return server;
    }

    /** From a configured server through LoginActivity to HomeActivity, as the guard does it. */
    protected HomeActivity loginAs(String user, String password) {
        associateServer();
        LoginActivity login = launch(LoginActivity.class, waitForStart(LoginActivity.class));
        type(login, R.id.inputUser, user);
        type(login, R.id.inputPass, password);
        click(login, R.id.buttonIngresar);
        return launch(HomeActivity.class, waitForStart(HomeActivity.class));
    }

    /** A fix as a location provider reports it, taken now. */
    protected static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A GPS fix on the LocationManager the app listens to (CustomLocationManager), with GPS switched on. */
    protected void gpsFix(double latitude, double longitude, float accuracy) {
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, latitude, longitude, accuracy));
    }

    /** A private field of the object, declared in its class or in one above it. */
    protected static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) throw e;
            }
        }
    }
}
