/*
 * Drives the home-screen widget under Robolectric: widget() makes one from WidgetProvider and puts
 * its view in a plain activity's window, and press() clicks a button and then idles the main
 * looper. The order matters. The first SOS press comes before loginAs, so only the no-user toast
 * may follow. Afterwards the same view is reused: SOS, arrival and news each start their screen,
 * and departure plus a GPS fix must send an event in zone 5.
 */
package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.features.alarm.AlarmsMapActivity;
import com.renvatro.android.vigicontrol.features.dialogs.CheckpointDialog;
import com.renvatro.android.vigicontrol.features.roundreport.RoundReportActivity;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.widget.WidgetProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class WidgetTest extends AppTest {

    /** The widget as a launcher shows it: WidgetProvider draws it, the launcher's window holds it (clicks run there). */
    private View widget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View widget = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget));
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(widget);
        return widget;
    }

    private void press(View widget, int button) {
        widget.findViewById(button).performClick();
        // Runs what the click left queued on the main looper, so the next check can see its
        // effects.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void buttonsOpenSosArrivalAndNewsAndSendTheDeparture() {
        View widget = widget();
        press(widget, R.id.btnWidgetSos); // nobody logged in yet
        waitFor("the toast", () -> app.getString(R.string.no_user).equals(ShadowToast.getTextOfLatestToast()));
        // With no user logged in, the SOS press may show the toast but must start no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        loginAs("guardia", "guardia123");
        press(widget, R.id.btnWidgetSos);
        Intent sos = waitForStart(AlarmsMapActivity.class);
        assertEquals(Constants.SOS, sos.getStringExtra("alarm"));
        press(widget, R.id.btnWidgetArrival); // no beacon near: pick the checkpoint
        waitForStart(CheckpointDialog.class);
        press(widget, R.id.btnWidgetNews);
        waitForStart(RoundReportActivity.class);

        press(widget, R.id.btnWidgetDeparture);
        // The fix comes after the press, and the departure event awaited below must carry this
        // latitude; the 1e-6 margin absorbs double rounding.
        gpsFix(-34.6036, -58.3813, 8);
        JsonObject departure = waitForEvent("departure", e -> "5".equals(e.get("eventZone").getAsString()));
        assertEquals(-34.6036, departure.getAsJsonObject("positionInfo").get("latitude").getAsDouble(), 1e-6);
        waitFor("the sent toast", () -> app.getString(R.string.round_notification_sent).equals(ShadowToast.getTextOfLatestToast()));
    }
}
