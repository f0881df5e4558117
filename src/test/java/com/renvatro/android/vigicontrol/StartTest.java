/*
 * Checks where SplashActivity sends each start: on the first run to the language screen and then
 * the server screen; once a server is associated, to login; when offline or the server is silent,
 * to home; and to a dialog when the login-config answer lacks its data. It also checks that the
 * server screen refuses a device the server does not know. Each test starts the splash with launch
 * and follows the route with waitForStart.
 */
package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.flowinit.SplashActivity;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.login.LoginActivity;
import com.renvatro.android.vigicontrol.features.settings.IdiomaActivity;
import com.renvatro.android.vigicontrol.features.settings.ServerActivity;
import com.renvatro.android.vigicontrol.networking.retrofit.RetrofitClient;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Job 1 and 2: the launcher's routes and the language chosen on the first run. */
public class StartTest extends AppTest {

    @Test
    public void firstRunGoesToLanguageThenServerInTheChosenLanguage() {
        // Launched with no starting intent, the way the launcher starts the app.
        launch(SplashActivity.class, null);
        IdiomaActivity language = launch(IdiomaActivity.class, waitForStart(IdiomaActivity.class));
        click(language, R.id.checkSpanish);
        // Both boxes are tapped, and the last choice wins: the stored code is "en-us", and the
        // server screen already reads "Link".
        click(language, R.id.checkInglish);
        click(language, R.id.buttonNext);
        ServerActivity server = launch(ServerActivity.class, waitForStart(ServerActivity.class));
        assertEquals("en-us", RenvaTroApplication.getAppContext().getLanguage().getCode());
        assertEquals("Link", ((Button) server.findViewById(R.id.buttonTest)).getText().toString());

        // language chosen, no server yet: the next start opens the server screen
        launch(SplashActivity.class, null);
        // The stored language alone does not count as setup; the server screen comes first until
        // an address is stored.
        waitForStart(ServerActivity.class);
    }

    @Test
    public void laterStartsGoToLoginWithoutUserAndHomeWhenOffline() {
        // Once a server is associated the app moves to login, and a fresh start goes to login too,
        // as no user is stored.
        associateServer();
        waitForStart(LoginActivity.class);
        launch(SplashActivity.class, null);
        waitForStart(LoginActivity.class);

        // With airplane mode on, the splash skips login and opens home.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        launch(SplashActivity.class, null);
        waitForStart(HomeActivity.class);

        // online, but the server does not answer
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // The server is stopped before the start, so the request gets no answer and the splash
        // still opens home.
        server.stop();
        launch(SplashActivity.class, null);
        waitForStart(HomeActivity.class);
    }

    @Test
    public void badLoginConfigAnswerShowsTheNakDialog() throws Exception {
        associateServer();
        waitForStart(LoginActivity.class);
        // a server that answers the login-config request with no Config and no SmartTrack
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        bad.createContext("/", exchange -> {
            // The body carries only STATUS, none of the data the login-config answer should hold.
            byte[] body = "{\"STATUS\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        try {
            // The bad server's chosen port becomes the stored address, with the same name and
            // phone as before.
            RenvaTroApplication.getAppContext().setIpPort("127.0.0.1", String.valueOf(bad.getAddress().getPort()), "Guardia", "5491100000000");
            // a later start: a new process builds its clients for the stored address
            ServiceGenerator.resetServices();
            // Both must be reset before the launch, or the splash would still talk to the earlier
            // port.
            RetrofitClient.clearClient();
            SplashActivity splash = launch(SplashActivity.class, null);
            waitFor("nak dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog shows the nak message in the screen's language.
            assertEquals(splash.getString(R.string.nak_message), shadowOf(dialog).getMessage().toString());
            // Confirming and idling closes the splash and starts no other screen.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(splash.isFinishing());
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            // The bad server stops at once, even when an assertion failed.
            bad.stop(0);
        }
    }

    @Test
    public void unallocatedDeviceIsRefusedOnTheServerScreen() {
        // a device the stand-in's data file does not know
        SharedPreferencesRepository.setUuidImei("358240059999990");
        // The server screen refuses this device with the no-account toast and stores no address,
        // so the IP stays null.
        ServerActivity screen = associateServer();
        waitFor("unallocated toast", () -> screen.getString(R.string.sin_cuenta).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(RenvaTroApplication.getAppContext().getIp());
    }
}
