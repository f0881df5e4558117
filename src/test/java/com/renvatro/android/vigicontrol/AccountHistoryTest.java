/*
 * Robolectric tests of the account event history screen, which is opened from the assignment map's
 * last-events button. Helpers post arrival events for account 101 to the test server's alarm
 * handler and count event rows in the list's adapter, leaving out day headers. Other helpers drive
 * the filter screen through its start-for-result request, hand its answer back, and set the date
 * and time pickers in its dialogs. One test checks the last-20 view, a date range loaded page by
 * page across activity recreation, and the page counter after a failed load. The other checks the
 * empty result of an emergency-only filter.
 */
package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.renvatro.android.vigicontrol.features.assignmap.AssignMapActivity;
import com.renvatro.android.vigicontrol.features.assignmap.accountevent.EventosCuentaActivity;
import com.renvatro.android.vigicontrol.features.assignmap.accountevent.FiltroEventosCuentaActivity;
import com.renvatro.android.vigicontrol.model.Evento;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.function.Consumer;

/**
 * Each test runs against a fresh server and login, which come from AppTest.
 */
public class AccountHistoryTest extends AppTest {

    /**
     * Child indexes in the filter screen's option layouts: ALL and EMERGENCY index layout_type,
     * and LAST_20 and BETWEEN_DATES index layout_date. ALL and LAST_20 are both 0 because they
     * index different layouts.
     */
    private static final int ALL = 0, EMERGENCY = 1, LAST_20 = 0, BETWEEN_DATES = 3;

    /** Another guard's phone of account 101 reported arrivals at checkpoints during the last minutes. */
    void otherGuardReported(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            // Event i is stamped i × 10 s before now, so 65 events span the last 650 s and all
            // fall inside the range from yesterday to tonight that is picked later.
            String time = LocalDateTime.now().minusSeconds(10L * i).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                    + "/handler/VigiControlAlarmHandler?Oauth_Token=YOUR_SESSION_TOKEN").openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                // The body uses unquoted keys, single quotes and an @-prefixed date. The test
                // requires only that the handler answers 200.
                out.write(("{source:'VCMU',accountId:'101',IMEI:'358240051111128',eventCid:'VCMU',eventZone:'4',eventUser:11,"
                        + "eventDateTime:@" + time + ",imageId:'',qr:'',beacon:'',cpoint:'CP-1',nfc:'',news:''}").getBytes(StandardCharsets.UTF_8));
            }
            // Each post must be accepted before the next one is sent.
            assertEquals(200, post.getResponseCode());
        }
    }

    long storedEvents() {
        // Counts the stored events of account 101 from any source, including the login's own
        // event.
        return server.events().stream().filter(e -> "101".equals(e.get("accountId").getAsString())).count();
    }

    /** The event rows the list holds (day headers left out). */
    static int rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        int rows = 0;
        // A missing adapter counts as zero rows, so waitFor can poll before the list is filled.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Every adapter item is an Evento, and day headers are items too. Twenty events over
            // two days can therefore be 22 items but count as 20 rows.
            rows += ((Evento) adapter.getItem(i)).isHeader() ? 0 : 1;
        }
        return rows;
    }

    ActivityController<EventosCuentaActivity> openHistory() {
        AssignMapActivity map = AssignTest.openMap(this);
        click(map, R.id.act_assignmap_btn_last_events);
        // The map only starts EventosCuentaActivity by intent. The test builds it from that intent
        // with a controller and returns the controller so the screen can be recreated later.
        return Robolectric.buildActivity(EventosCuentaActivity.class, waitForStart(EventosCuentaActivity.class)).setup();
    }

    /** The filter screen as the history starts it, the options picked, its answer handed back to the history. */
    void filter(EventosCuentaActivity history, int type, int dates, Consumer<FiltroEventosCuentaActivity> pickDates) {
        history.findViewById(R.id.fra_mov_lay_bar_filter).performClick();
        // The request is taken from the history's start-for-result queue. launch calls setClass on
        // the intent it is given, so a copy is passed and the original stays intact for
        // receiveResult.
        Intent request = shadowOf(history).getNextStartedActivityForResult().intent;
        FiltroEventosCuentaActivity filter = launch(FiltroEventosCuentaActivity.class, new Intent(request));
        ((LinearLayout) filter.findViewById(R.id.layout_type)).getChildAt(type).performClick();
        View dateOption = ((LinearLayout) filter.findViewById(R.id.layout_date)).getChildAt(dates);
        // The date option is tapped before pickDates runs, so the date fields are shown in the
        // state that option gives them.
        dateOption.performClick();
        pickDates.accept(filter);
        click(filter, R.id.button_filter);
        // Tapping the filter button must set a result and finish the filter screen.
        assertTrue(filter.isFinishing());
        // Delivers the filter's result code and data to the history, as onActivityResult would for
        // the original request.
        shadowOf(history).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    /** Taps a date field of the filter and sets the picker to the given day and time. */
    static void pick(FiltroEventosCuentaActivity filter, int field, Calendar when) {
        filter.findViewById(field).performClick();
        // Runs the posted click so the picker dialog is showing before it is fetched as the latest
        // dialog.
        ShadowLooper.idleMainLooper();
        Dialog picker = ShadowDialog.getLatestDialog();
        DatePicker date = find(picker.getWindow().getDecorView(), DatePicker.class);
        // Calendar.MONTH is zero-based, which is what updateDate expects.
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        TimePicker time = find(picker.getWindow().getDecorView(), TimePicker.class);
        time.setHour(when.get(Calendar.HOUR_OF_DAY));
        time.setMinute(when.get(Calendar.MINUTE));
        ((AlertDialog) picker).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handler write the chosen moment back to the field.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search of the view tree in child order. It returns the first view of the type,
     * or null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void historyShowsTheLastEventsThenPagesThroughADateRange() throws Exception {
        otherGuardReported(65);
        ActivityController<EventosCuentaActivity> screen = openHistory();
        EventosCuentaActivity history = screen.get();
        ListView list = history.findViewById(R.id.listEventos);
        // With 65 events stored, the default filter shows only the latest 20.
        waitFor("the last 20 events", () -> rows(list) == 20);

        Calendar yesterday = Calendar.getInstance();
        // yesterday keeps the current time of day one day back, and tonight is today at 23:59, so
        // the range covers the 65 posted events.
        yesterday.add(Calendar.DATE, -1);
        Calendar tonight = Calendar.getInstance();
        tonight.set(Calendar.HOUR_OF_DAY, 23);
        tonight.set(Calendar.MINUTE, 59);
        filter(history, ALL, BETWEEN_DATES, filter -> {
            pick(filter, R.id.date_from, yesterday);
            pick(filter, R.id.date_to, tonight);
        });
        // The first page of the range holds 30 of the 65 events.
        waitFor("first page", () -> rows(list) == 30);
        // the phone turns between pages: the next page and a second turn keep every row
        ListView turned = turn(screen);
        // Selecting the last item scrolls to the end, which must request the next page on the
        // recreated screen. The rows reaching 60 shows that paging state survived the recreation.
        turned.setSelection(turned.getAdapter().getCount() - 1);
        waitFor("second page", () -> rows(turned) == 60);
        ListView again = turn(screen);
        // After another recreation, the 60 rows must come back at once, without being reloaded or
        // dropped.
        assertEquals(60, rows(again));

        // a page that fails is asked for again on the next scroll to the end
        server.stop();
        // With the server stopped, this scroll asks for a third page that cannot load.
        again.setSelection(again.getAdapter().getCount() - 1);
        waitFor("the failed page", () -> history.getString(R.string.connection_error_android).equals(ShadowToast.getTextOfLatestToast()));
        // The fragment's currentPage must still read 2 after the failure, so the failed page is
        // requested again on the next scroll.
        assertEquals(2, field(screen.get().getSupportFragmentManager().findFragmentById(R.id.fragment), "currentPage"));
    }

    /** The screen as it comes back after the phone turned, and its list. */
    static ListView turn(ActivityController<EventosCuentaActivity> screen) {
        // recreate destroys the activity and builds a new one, as a rotation does. The old
        // ListView is gone, so the new one is looked up.
        screen.recreate();
        return screen.get().findViewById(R.id.listEventos);
    }

    @Test
    public void emergenciesOnlyGiveAnEmptyPage() {
        EventosCuentaActivity history = openHistory().get();
        ListView list = history.findViewById(R.id.listEventos);
        // The login itself stores an event, so the unfiltered list has at least one row before the
        // filter is applied.
        waitFor("the login event", () -> rows(list) > 0);
        filter(history, EMERGENCY, LAST_20, filter -> { });
        // An empty page must both show the no-events label and leave zero rows.
        waitFor("no events", () -> history.findViewById(R.id.labelNoEvents).getVisibility() == View.VISIBLE && rows(list) == 0);
    }
}
