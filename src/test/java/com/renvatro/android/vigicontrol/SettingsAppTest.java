package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.settings.SettingsActivity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The Settings screens as a guard reaches them: Home's drawer "Settings", then a row. */
public abstract class SettingsAppTest extends AppTest {

    /** Logs in and taps the drawer row "Settings" of Home. */
    protected SettingsActivity openSettings(String user, String password) {
        HomeActivity home = loginAs(user, password);
        RecyclerView drawer = home.findViewById(R.id.list_nav);
        drawer.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 600, 2000);
        View settingsRow = null;
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView title = drawer.getChildAt(i).findViewById(R.id.nav_item_txt);
            if (title.getText().toString().equals(home.getString(R.string.configuracion))) {
                settingsRow = drawer.getChildAt(i);
            }
        }
        assertNotNull("drawer row Settings", settingsRow);
        settingsRow.performClick();
        return launch(SettingsActivity.class, waitForStart(SettingsActivity.class));
    }

    /** Taps a view of the screen and starts the screen it opens, as the system would. */
    protected <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        click(from, viewId);
        return launch(screen, waitForStart(screen));
    }

    /** Like open, for a screen started for a result: its controller, so the result can be handed back. */
    protected <T extends Activity> ActivityController<T> openForResult(Class<T> screen) {
        return org.robolectric.Robolectric.buildActivity(screen, waitForStart(screen)).setup();
    }

    /** Hands the result a finished screen set back to the one that started it. */
    protected static void returnResult(Activity caller, Activity finished, android.content.Intent started) {
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** A GPS fix of 50 m: the best accuracy that starts no address look-up. */
    protected void gpsFix(double latitude, double longitude) {
        gpsFix(latitude, longitude, 50f);
    }

    /** Waits for the app to start an intent that matches (a chooser, a dialog activity); others are skipped. */
    protected android.content.Intent waitForIntent(String what, java.util.function.Predicate<android.content.Intent> match) {
        android.content.Intent[] found = new android.content.Intent[1];
        waitFor(what, () -> {
            android.content.Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (match.test(next)) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** How many rows of the app's log hold the text. */
    protected static long logRows(String text) {
        return com.renvatro.android.vigicontrol.database.Database.mLogRepository.fetchAllLogs().blockingGet().stream()
                .filter(row -> row.getText().contains(text)).count();
    }

    /** Waits for a toast in the app's language (the screen's resources). */
    protected void waitForToast(Activity screen, int stringId) {
        String text = screen.getString(stringId);
        waitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }
}
