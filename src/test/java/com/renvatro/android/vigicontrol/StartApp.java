/*
 * Runs the app from SplashActivity the way the launcher would, and prints each screen it reaches.
 * It first stores the device id, grants permissions and posts a battery state. Each loop step then
 * fills and submits the current screen by its type; next() waits for the activity that starts
 * next, and show() prints its visible texts. The run stops at a screen it doesn't handle, after
 * six steps, or when nothing starts within 20 s. Toasts shown while waiting are printed in order.
 */
package com.renvatro.android.vigicontrol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvatro.android.vigicontrol.features.flowinit.SplashActivity;
import com.renvatro.android.vigicontrol.features.login.LoginActivity;
import com.renvatro.android.vigicontrol.features.settings.IdiomaActivity;
import com.renvatro.android.vigicontrol.features.settings.ServerActivity;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app in its host, Robolectric, as the launcher does, against the server given as -Dserver=IP:PORT
 * (README: "Run the app"): the first-run screens take Spanish and that address, the login -Duser and -Dpassword when
 * given, and each screen reached is printed
 * with its visible texts and toasts. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        String[] server = System.getProperty("server", "127.0.0.1:8080").split(":");
        // the device: the id the monitoring centre allocated (-Dimei), the phone permission granted, a battery
        SharedPreferencesRepository.setUuidImei(System.getProperty("imei", "358240051111110"));
        // Granted before the splash starts, so these checks already pass when the first screen
        // runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // A sticky broadcast, so any later receiver for battery changes gets level 80 of scale 100
        // at once.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Activity screen = show(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // At most six screens follow the splash; a null screen ends the run.
        for (int step = 0; step < 6 && screen != null; step++) {
            // The splash itself needs no input and just waits for the next screen. Login without
            // -Duser breaks out through the last branch.
            if (screen instanceof IdiomaActivity) {
                screen.findViewById(R.id.checkSpanish).performClick();
                screen.findViewById(R.id.buttonNext).performClick();
            } else if (screen instanceof ServerActivity) {
                ((TextView) screen.findViewById(R.id.inputIp)).setText(server[0]);
                ((TextView) screen.findViewById(R.id.inputPuerto)).setText(server[1]);
                ((TextView) screen.findViewById(R.id.inputName)).setText(System.getProperty("name", "Guardia"));
                ((TextView) screen.findViewById(R.id.inputTelefono)).setText(System.getProperty("phone", "5491100000000"));
                // This button tests the address and submits the screen.
                screen.findViewById(R.id.buttonTest).performClick();
            } else if (screen instanceof LoginActivity && System.getProperty("user") != null) {
                ((TextView) screen.findViewById(R.id.inputUser)).setText(System.getProperty("user"));
                ((TextView) screen.findViewById(R.id.inputPass)).setText(System.getProperty("password", ""));
                screen.findViewById(R.id.buttonIngresar).performClick();
            } else if (!(screen instanceof SplashActivity)) {
                break;
            }
            // show prints the screen and returns it, or returns null when nothing started.
            screen = show(next());
        }
    }

    /** The next activity the app starts, within 20 s. */
    private static Activity next() {
        // The deadline is in wall-clock time: 20000 ms after the call.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Each pass runs the main looper for 100 ms of looper time, and the 10 ms sleep lets
            // background work such as network calls move on.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
                // Reset after printing so the same toast is not printed again on the next pass.
                ShadowToast.reset();
            }
            // Intents without a component, such as implicit ones, are already taken off the queue
            // and are dropped.
            if (intent != null && intent.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    // setup takes the new screen through create, start and resume before it is
                    // printed.
                    return Robolectric.buildActivity(type, intent).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the run as if no screen had started.
                return null;
            }
        }
        return null;
    }

    private static Activity show(Activity screen) {
        if (screen == null) {
            System.out.println("== no further screen");
            return null;
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        print(screen.getWindow().getDecorView());
        return screen;
    }

    private static void print(View view) {
        // Hidden and gone views are skipped together with their children, so only what a user
        // could see is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Texts are printed depth-first, in layout order, and empty ones are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
