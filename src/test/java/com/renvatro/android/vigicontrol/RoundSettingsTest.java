/*
 * Robolectric tests for setting up rounds from the settings screen. One test builds a round from a
 * manual checkpoint and a QR-scanned checkpoint, previews it on the map, uploads it and checks the
 * route and checkpoint JSON the test server stored. A second test sends with the server stopped
 * and finds the round in the local rounds_queue table with an alarm scheduled. A third test serves
 * an older package version and checks that the rounds list and details screens open instead of the
 * round map. The helpers run CreateCheckpointActivity for a result, return that result to the
 * round screen and fill the send dialog.
 */
package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.client.android.Intents;
import com.renvatro.android.vigicontrol.features.roundmap.RoundMapActivity;
import com.renvatro.android.vigicontrol.features.settings.SettingsActivity;
import com.renvatro.android.vigicontrol.features.settings.round.CreateCheckpointActivity;
import com.renvatro.android.vigicontrol.features.settings.round.CreateRoundActivity;
import com.renvatro.android.vigicontrol.features.settings.round.ViewRoundDetailsActivity;
import com.renvatro.android.vigicontrol.features.settings.round.ViewRoundInMapActivity;
import com.renvatro.android.vigicontrol.features.settings.round.ViewRoundsActivity;
import com.renvatro.android.vigicontrol.helper.map.EsriTileSource;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


public class RoundSettingsTest extends SettingsAppTest {

    @Test
    public void roundWithManualAndQrCheckpointsIsCreatedOnTheServer() {
        SettingsActivity settings = openSettings("supervisor", "super123");
        click(settings, R.id.viewViewRounds);
        // At this package version the rounds entry only starts RoundMapActivity; the older-server
        // test below reaches ViewRoundsActivity from the same entry.
        waitForStart(RoundMapActivity.class); // this server is 16.7.2.440: planned rounds open on the round map
        gpsFix(-34.6039, -58.3817);
        CreateRoundActivity round = open(settings, R.id.viewCreateRound, CreateRoundActivity.class);
        addManualCheckpoint(round, "Cocina");

        // The long press starts CreateCheckpointActivity, and peekNextStartedActivity leaves that
        // intent queued. The peeked intent is kept as the request that returnResult later answers.
        round.findViewById(R.id.buttonCreateCheckpoint).performLongClick();
        Intent addQr = shadowOf(app).peekNextStartedActivity();
        ActivityController<CreateCheckpointActivity> qr = openForResult(CreateCheckpointActivity.class);
        // The QR button starts a scanner whose class name ends in CustomScannerActivity. The test
        // answers it with a ZXing scan result carrying the code, as the scanner would.
        click(qr.get(), R.id.buttonQR);
        Intent scan = waitForIntent("scanner", i -> i.getComponent() != null && i.getComponent().getClassName().endsWith("CustomScannerActivity"));
        shadowOf(qr.get()).receiveResult(scan, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, "QR-GARITA-07"));
        // The long press on the checkpoint screen's create button confirms the checkpoint before
        // its result goes back to the round.
        qr.get().findViewById(R.id.buttonCreateCheckpoint).performLongClick();
        returnResult(round, qr.get(), addQr);
        // One manual checkpoint and one QR checkpoint give two rows.
        assertEquals(2, ((ListView) round.findViewById(R.id.listRound)).getAdapter().getCount());

        ViewRoundInMapActivity map = open(round, R.id.buttonViewInMap, ViewRoundInMapActivity.class);
        assertEquals(2, ((ListView) map.findViewById(R.id.listRound)).getAdapter().getCount());
        assertSatelliteTilesOnTap(map);

        // The round is named in the send dialog and accepted, and the success toast shows the
        // upload finished.
        sendRound(round, "Ronda garita");
        waitForToast(round, R.string.round_sent_ok);
        // The uploaded route is found by the name typed in the dialog.
        JsonObject created = server.routes().stream().filter(r -> r.get("name").getAsString().equals("Ronda garita")).findFirst().get();
        assertEquals("101", created.get("cuentaId").getAsString());
        JsonArray stops = created.getAsJsonArray("checkpoints");
        assertEquals(2, stops.size());
        // The manual checkpoint comes first, in the order it was added, and is referred to by its
        // existing server id.
        assertEquals("CP-203", stops.get(0).getAsJsonObject().get("checkpointId").getAsString());
        // The scanned code led the app to create a new checkpoint on the server, stored with that
        // code as its reference and chp_nTipo "0". The route then points at that checkpoint
        // through the key the server gave it.
        JsonObject garita = server.checkpoints().stream()
                .filter(c -> c.get("chp_cReference").getAsString().equals("QR-GARITA-07")).findFirst().get();
        assertEquals("0", garita.get("chp_nTipo").getAsString());
        assertEquals(garita.get("chp_idKey").getAsString(), stops.get(1).getAsJsonObject().get("checkpointId").getAsString());
        // After a successful send the round's checkpoint list is emptied.
        assertEquals(0, ((ListView) round.findViewById(R.id.listRound)).getAdapter().getCount());
    }

    @Test
    public void roundThatFailsToUploadIsQueued() {
        SettingsActivity settings = openSettings("supervisor", "super123");
        gpsFix(-34.6039, -58.3817);
        CreateRoundActivity round = open(settings, R.id.viewCreateRound, CreateRoundActivity.class);
        addManualCheckpoint(round, "Azotea");
        // The server is stopped only after the manual checkpoint was added, so the checkpoint list
        // still loads and only the upload fails.
        server.stop();

        sendRound(round, "Ronda caida");
        waitForToast(round, R.string.round_sent_error);
        // The app's own SQLite queue is read directly.
        try (Cursor queued = com.renvatro.android.vigicontrol.database.SQLiteHelper.getInstance().getReadableDatabase()
                .rawQuery("select name, positions, nextPositionToSend from rounds_queue", null)) {
            assertTrue(queued.moveToFirst());
            assertEquals("Ronda caida", queued.getString(0));
            assertTrue(queued.getString(1).contains("MANUAL-AZOTEA"));
            // nextPositionToSend is 0, so none of the queued positions counts as sent.
            assertEquals(0, queued.getInt(2));
        }
        // The failed send leaves at least one alarm scheduled with AlarmManager.
        assertTrue(shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE))
                .getNextScheduledAlarm() != null);
    }

    @Test
    public void plannedRoundsOfAnOlderServerListTheGuardsRoundAndItsCheckpoints() throws Exception {
        // a server older than 16.7.2.440: the same data, another package version
        serveEdited("\"packageVersion\": \"16.7.2.440\"", "\"packageVersion\": \"16.7.2.300\"");

        SettingsActivity settings = openSettings("guardia", "guardia123");
        ViewRoundsActivity rounds = open(settings, R.id.viewViewRounds, ViewRoundsActivity.class);
        ListView list = rounds.findViewById(R.id.listRound);
        // The adapter is null until the planned rounds have arrived.
        waitFor("planned rounds", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount()); // the guard's header and round 301 only
        // Position 1 is the row after the guard's header, which holds round 301.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        ViewRoundDetailsActivity details = launch(ViewRoundDetailsActivity.class, waitForStart(ViewRoundDetailsActivity.class));
        assertEquals("301", details.getIntent().getStringExtra("roundId"));
        ListView stops = details.findViewById(R.id.listRound);
        // Round 301 has four checkpoints, which the details screen loads after it opens.
        waitFor("round checkpoints", () -> stops.getAdapter() != null && stops.getAdapter().getCount() == 4);
        assertEquals("Ronda perimetral", ((TextView) details.findViewById(R.id.txtTitle)).getText().toString());
        assertSatelliteTilesOnTap(details);
    }

    /** The map-type button switches the map to satellite tiles. */
    private static void assertSatelliteTilesOnTap(Activity screen) {
        click(screen, R.id.iconMap);
        assertTrue(((MapView) screen.findViewById(R.id.mapView)).getTileProvider().getTileSource() instanceof EsriTileSource);
    }

    /** "Add checkpoint" (long press), type manual, the account's checkpoint of that name, "add" (long press). */
    private void addManualCheckpoint(CreateRoundActivity round, String name) {
        round.findViewById(R.id.buttonCreateCheckpoint).performLongClick();
        Intent started = shadowOf(app).peekNextStartedActivity();
        ActivityController<CreateCheckpointActivity> add = openForResult(CreateCheckpointActivity.class);
        ((Spinner) add.get().findViewById(R.id.type_spinner)).setSelection(3);
        ShadowLooper.idleMainLooper();
        Spinner manual = add.get().findViewById(R.id.spnTypes);
        waitFor("manual checkpoints", () -> manual.getAdapter() != null && manual.getAdapter().getCount() > 0);
        // Every match is selected, so the last one wins. With no match the spinner keeps its
        // default item.
        for (int i = 0; i < manual.getAdapter().getCount(); i++) {
            if (manual.getAdapter().getItem(i).equals(name)) {
                manual.setSelection(i);
            }
        }
        add.get().findViewById(R.id.buttonCreateCheckpoint).performLongClick();
        returnResult(round, add.get(), started);
    }

    /** "Send round" (long press), the round's name, accept. */
    private static void sendRound(CreateRoundActivity round, String name) {
        // The long press opens the name dialog, and its EditText is located by walking the
        // dialog's view tree.
        round.findViewById(R.id.buttonSendRound).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findEditText(dialog.getWindow().getDecorView())).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree
     * holds none.
     */
    private static android.view.View findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
