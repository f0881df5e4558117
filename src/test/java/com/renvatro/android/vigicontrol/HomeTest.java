/*
 * Robolectric tests of the home screen after a login. They check that the home buttons and the
 * navigation drawer follow the account config the test server returns. A long press on the
 * man-alive button must send a man-alive event that carries the GPS fix, and with an unlock
 * pattern set the pattern is compared first. Drawer items must open the alerts screen or dial the
 * alarm number. Each test logs in, drives views directly, then reads back what the server received
 * through waitForEvent.
 */
package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.alarm.AlarmsMapActivity;
import com.renvatro.android.vigicontrol.features.alerts.AlertsActivity;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.service.impl.RenvaTroMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import bratania.android.lockpattern.LockPatternActivity;

public class HomeTest extends AppTest {

    /**
     * Walks the drawer's adapter positions and clicks the row whose nav_item_txt equals title. It
     * uses findViewHolderForAdapterPosition, so it relies on every row being bound, which is the
     * case for a drawer of five rows.
     */
    private static void clickDrawerItem(HomeActivity home, String title) {
        RecyclerView list = home.findViewById(R.id.list_nav);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.nav_item_txt)).getText().toString().equals(title)) {
                row.performClick();
                return;
            }
        }
        // Reached only when no row matched, so a renamed or hidden item fails the test with a
        // message that names it.
        throw new AssertionError("no drawer item " + title);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private JsonObject waitForManAlive() {
        // The code is read once, before waiting, so the predicate compares every received event
        // against a fixed string.
        String code = RenvaTroApplication.getAppContext().getManAliveAlarmCode();
        return waitForEvent("MAN_ALIVE", e -> code.equals(e.get("eventCid").getAsString()));
    }

    @Test
    public void homeButtonsAndDrawerFollowTheServerConfig() {
        HomeActivity home = loginAs("guardia", "guardia123");
        assertEquals("SOS", text(home, R.id.textViewSos));
        assertEquals("Novedad", text(home, R.id.textViewNews));
        assertEquals("Asignaciones", text(home, R.id.textViewAssign));
        assertEquals("Ronda", text(home, R.id.textViewRound));
        assertEquals("Hombre vivo", text(home, R.id.textViewManAlive));
        assertEquals("Rondas", text(home, R.id.textViewRoutes));
        for (int id : new int[]{R.id.viewSos, R.id.viewRoundNews, R.id.viewAssign, R.id.viewRound, R.id.viewManAlive})
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        // The pending-assignment badge depends on the assignments being fetched, so it is waited
        // for rather than asserted at once.
        waitFor("assignment badge", () -> home.findViewById(R.id.view_assign_img_pending).getVisibility() == View.VISIBLE);
        RecyclerView drawer = home.findViewById(R.id.list_nav);
        // The default config gives five rows; the next test sets btnExtras to "0" and expects
        // four.
        assertEquals(5, drawer.getAdapter().getItemCount());
        assertEquals("ALERTAS", ((TextView) drawer.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.nav_item_txt)).getText().toString());
    }

    @Test
    public void hiddenAndDimmedButtonsNoAlertsAndTheBadgeFollowsANewAssignment() throws Exception {
        // Edits the account config before login. Judging by the assertions below, "0" hides the
        // news button, "2" keeps the assign button shown but disabled at alpha 0.5, and an empty
        // assigns array leaves nothing pending.
        serveData(data -> {
            JsonObject config = data.getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonObject("config");
            config.addProperty("btnHomeNovedades", "0");
            config.addProperty("btnHomeAsignacion", "2");
            config.addProperty("btnExtras", "0");
            data.add("assigns", new JsonArray());
        });

        HomeActivity home = loginAs("guardia", "guardia123");
        assertEquals(View.GONE, home.findViewById(R.id.viewRoundNews).getVisibility());
        View assign = home.findViewById(R.id.viewAssign);
        assertFalse(assign.isEnabled());
        assertEquals(0.5f, assign.getAlpha(), 0.01f);
        assertEquals(4, ((RecyclerView) home.findViewById(R.id.list_nav)).getAdapter().getItemCount());
        View badge = home.findViewById(R.id.view_assign_img_pending);
        // With no assignments, the badge must be gone once loading has finished.
        waitFor("assignments loaded", () -> badge.getVisibility() == View.GONE);

        // A NEW_ASSIGN push given to a freshly set-up messaging service must show the badge right
        // away, so the next line asserts without waiting.
        Robolectric.setupService(RenvaTroMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("guardia@fcm").addData("action", "NEW_ASSIGN").build());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // the shaking button never ends; Robolectric's matrices would keep growing in the next tests
        home.findViewById(R.id.layoutIconAssignn).clearAnimation();
        home.findViewById(R.id.layoutTextAssignn).clearAnimation();
    }

    @Test
    public void manAliveButtonSendsManAliveWithThePosition() {
        HomeActivity home = loginAs("guardia", "guardia123");
        // The shadow LocationManager must report GPS as enabled before the long press, because the
        // fix given by gpsFix comes through that provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        home.findViewById(R.id.viewManAlive).performLongClick();
        gpsFix(-34.6035, -58.3811, 8);
        JsonObject event = waitForManAlive();
        // Zone "8" is also expected in the pattern test, where no fix is given, so it is not taken
        // from the fix. The latitude comes through as the string "-34.6035".
        assertEquals("8", event.get("eventZone").getAsString());
        assertEquals("-34.6035", event.getAsJsonObject("positionInfo").get("latitude").getAsString());
        waitFor("sent toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Hombre vivo"));
    }

    @Test
    public void manAliveWithAnUnlockPatternComparesItFirst() {
        HomeActivity home = loginAs("guardia", "guardia123");
        // With a pattern stored, the long press must start LockPatternActivity for a result with
        // ACTION_COMPARE_PATTERN and the pattern as a char array, instead of sending at once.
        RenvaTroApplication.getAppContext().setManAliveUnlockPattern("1235");
        ShadowActivity shadow = shadowOf(home);

        home.findViewById(R.id.viewManAlive).performLongClick();
        ShadowActivity.IntentForResult compare = shadow.getNextStartedActivityForResult();
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, compare.intent.getAction());
        assertEquals("1235", String.valueOf(compare.intent.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN)));
        // A result code of 2 with EXTRA_RETRY_COUNT 3 must produce an event with cid "VGPI" and
        // not the man-alive event.
        shadow.receiveResult(compare.intent, 2, new Intent().putExtra(LockPatternActivity.EXTRA_RETRY_COUNT, 3));
        waitForEvent("failed pattern", e -> "VGPI".equals(e.get("eventCid").getAsString()));

        home.findViewById(R.id.viewManAlive).performLongClick();
        compare = shadow.getNextStartedActivityForResult();
        // RESULT_OK with a retry count of 1 lets the man-alive event through, with the same zone
        // "8" as a send without a pattern.
        shadow.receiveResult(compare.intent, Activity.RESULT_OK, new Intent().putExtra(LockPatternActivity.EXTRA_RETRY_COUNT, 1));
        assertEquals("8", waitForManAlive().get("eventZone").getAsString());
    }

    @Test
    public void alertsItemOpensTheAlertsWhosePanicButtonSendsTheAlarm() {
        HomeActivity home = loginAs("guardia", "guardia123");
        clickDrawerItem(home, "ALERTAS");
        // Robolectric only records started activities, so the test launches AlertsActivity itself
        // from the intent the click started.
        AlertsActivity alerts = launch(AlertsActivity.class, waitForStart(AlertsActivity.class));
        assertEquals("Alertas", text(alerts, R.id.text_title));
        RecyclerView buttons = alerts.findViewById(R.id.list_alarm_frag);
        waitFor("alert buttons", () -> buttons.getChildCount() == 1);
        assertEquals("SOS", ((TextView) buttons.getChildAt(0).findViewById(R.id.txt_item_alarm)).getText().toString());
        // The long press on the single SOS button must start AlarmsMapActivity with EXTRA_CODE set
        // to the SOS code. The SOS event, with zone "1", is awaited only after that screen is
        // launched.
        buttons.getChildAt(0).performLongClick();
        Intent alarm = waitForStart(AlarmsMapActivity.class);
        String code = RenvaTroApplication.getAppContext().getSosAlarmCode();
        assertEquals(code, alarm.getStringExtra(AlarmsMapActivity.EXTRA_CODE));
        launch(AlarmsMapActivity.class, alarm);
        assertEquals("1", waitForEvent("SOS", e -> code.equals(e.get("eventCid").getAsString())).get("eventZone").getAsString());
    }

    @Test
    public void contactItemCallsTheAlarmNumber() {
        HomeActivity home = loginAs("guardia", "guardia123");
        clickDrawerItem(home, home.getString(R.string.contacto));
        Intent call = null;
        // Drains every recorded start and keeps the last ACTION_CALL intent, so other activities
        // started by the click do not hide it.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            if (Intent.ACTION_CALL.equals(next.getAction()))
                call = next;
        assertNotNull(call);
        assertEquals("tel:" + RenvaTroApplication.getAppContext().getCallAlarmNumber(), call.getDataString());
        // Also requires the configured number to end in "8888", so an empty number cannot pass
        // through the "tel:" comparison alone.
        assertTrue(RenvaTroApplication.getAppContext().getCallAlarmNumber().endsWith("8888"));
    }
}
