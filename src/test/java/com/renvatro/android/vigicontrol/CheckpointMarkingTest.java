/*
 * Drives guard checkpoint marking end to end under Robolectric. Each test logs in as a guard,
 * picks a kind from Home's round-button chooser, and feeds the input that kind waits for: a scan
 * result, an NFC tag, a row in the nearby list or a ranged beacon. It then supplies a location fix
 * and waits for the matching event on the test server. Arrival events are told apart by eventZone
 * "4" plus the field naming their source. The beacon test resets the tracking service's static
 * state in a finally block.
 */
package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.gson.JsonObject;
import com.google.zxing.client.android.Intents;
import com.renvatro.android.vigicontrol.features.dialogs.CheckpointDialog;
import com.renvatro.android.vigicontrol.features.dialogs.ManualCpActivity;
import com.renvatro.android.vigicontrol.features.dialogs.NfcDialog;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.qr.CustomScannerActivity;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.dialogs.ArrivalAlertDialog;
import com.renvatro.android.vigicontrol.service.impl.BeaconTrackingService;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;

public class CheckpointMarkingTest extends AppTest {

    /** Near the kitchen checkpoint (CP-203, -34.6038/-58.3818, tolerance 20 m). */
    private static final double LAT = -34.60381, LNG = -58.38181;

    /** What the fused location provider would hand Home's pending location request. */
    private static void fusedFix(HomeActivity home) throws ReflectiveOperationException {
        // Reads the presenter, its location wrapper and the wrapper's callback by field name, so
        // the fix takes the same path as a real fused result; renaming any of these fields breaks
        // the helper.
        Object wrapper = field(field(home, "mPresenter"), "mLocationWrapper");
        ((LocationCallback) field(wrapper, "mLocationCallback"))
                .onLocationResult(LocationResult.create(Collections.singletonList(fix("fused", LAT, LNG, 5))));
    }

    /** Home's round button, long-pressed, then one of the chooser's buttons. */
    private static void choose(HomeActivity home, int button) {
        // The chooser opens only on a long press, and its buttons are long-pressed too; the latest
        // dialog is the chooser just shown.
        home.findViewById(R.id.viewRound).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(button).performLongClick();
    }

    private JsonObject arrival(String what, String key, String value) {
        // Also matching the source field's value keeps events from other steps of the same test
        // from ending the wait.
        return waitForEvent(what, e -> "4".equals(e.get("eventZone").getAsString()) && value.equals(e.get(key).getAsString()));
    }

    @Test
    public void qrArrivalSendsTheScannedCode() throws Exception {
        HomeActivity home = loginAs("guardia", "guardia123");
        choose(home, R.id.buttonArrivalQR);
        Intent scan = waitForStart(CustomScannerActivity.class);
        // Delivers the scanner's OK result with the scanned text, then a fix; the arrival must
        // carry both that text and the fix's latitude.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "QR-PORTON-01"));
        fusedFix(home);
        JsonObject event = arrival("QR arrival", "qr", "QR-PORTON-01");
        assertEquals(String.valueOf(LAT), event.getAsJsonObject("positionInfo").get("latitude").getAsString());
    }

    @Test
    public void nfcArrivalSendsTheTagRead() throws Exception {
        // NFC is declared as a package feature and as hardware before login, and the adapter is
        // enabled before the NFC button is pressed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        HomeActivity home = loginAs("guardia", "guardia123");
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        choose(home, R.id.buttonArrivalNFC);
        Intent reader = waitForStart(NfcDialog.class);

        NdefMessage message = new NdefMessage(NdefRecord.createMime(NfcDialog.MIME_TYPE, "04A224B2C35E80".getBytes()));
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        Method mock = null;
        // createMockTag is found by name because its parameter list differs between platform
        // levels: three arguments, or a fourth trailing long passed as 0.
        for (Method m : Tag.class.getMethods()) if (m.getName().equals("createMockTag")) mock = m;
        Object[] args = mock.getParameterCount() == 3 ? new Object[]{new byte[]{4, 2}, new int[]{6}, new Bundle[]{ndef}}
                : new Object[]{new byte[]{4, 2}, new int[]{6}, new Bundle[]{ndef}, 0L};
        Tag tag = (Tag) mock.invoke(null, args);
        // Reuses the intent Home started, turned into an NDEF discovery of the dialog's MIME type
        // carrying the mock tag, as the system sends after a tap.
        NfcDialog dialog = launch(NfcDialog.class, new Intent(reader).setAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .setType(NfcDialog.MIME_TYPE).putExtra(NfcAdapter.EXTRA_TAG, tag));
        waitFor("tag read", dialog::isFinishing);
        // The finished dialog's result code and intent are handed back to Home as the result of
        // its original start.
        shadowOf(home).receiveResult(reader, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        fusedFix(home);
        arrival("NFC arrival", "nfc", "04A224B2C35E80");
    }

    /** ManualCpActivity as Home opens it, with the guard's position near the kitchen: the nearby manual checkpoints. */
    private RecyclerView nearby(HomeActivity home) {
        choose(home, R.id.buttonArrival);
        ManualCpActivity manual = launch(ManualCpActivity.class, waitForStart(ManualCpActivity.class));
        gpsFix(LAT, LNG, 5);
        waitFor("nearby checkpoints", () -> {
            RecyclerView list = manual.findViewById(R.id.list);
            // Exactly two nearby manual checkpoints are expected for this fix.
            return list != null && list.getAdapter().getItemCount() == 2;
        });
        RecyclerView list = manual.findViewById(R.id.list);
        // RecyclerView creates row views only during layout; without measure and layout
        // getChildCount stays 0 and no row can be found.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (rowText(row).contains(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Appends the view's own text, then each descendant's depth first, so matching works whatever
     * nesting the row layout uses.
     */
    private static String rowText(View row) {
        StringBuilder text = new StringBuilder();
        if (row instanceof TextView) text.append(((TextView) row).getText());
        if (row instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) row).getChildCount(); i++)
                text.append(rowText(((android.view.ViewGroup) row).getChildAt(i)));
        return text.toString();
    }

    @Test
    public void manualArrivalThenDepartureRepeatTheCheckpoint() throws Exception {
        HomeActivity home = loginAs("guardia", "guardia123");
        RecyclerView list = nearby(home);
        assertTrue(rowText(list.getChildAt(0)).contains("Cocina"));
        list.getChildAt(0).performLongClick();
        arrival("manual arrival", "cpoint", "MANUAL-COCINA");

        // The departure (eventZone "5") must name the checkpoint of the preceding manual arrival
        // without it being chosen again.
        choose(home, R.id.buttonDeparture);
        launch(CheckpointDialog.class, waitForStart(CheckpointDialog.class));
        JsonObject departure = waitForEvent("departure", e -> "5".equals(e.get("eventZone").getAsString()));
        assertEquals("MANUAL-COCINA", departure.get("cpoint").getAsString());
    }

    @Test
    public void arrivalOutOfToleranceIsSentWithAWarning() throws Exception {
        HomeActivity home = loginAs("guardia", "guardia123");
        row(nearby(home), "Azotea").performLongClick();
        arrival("far arrival", "cpoint", "MANUAL-AZOTEA");
        // The far arrival is still sent; the distance_exceded toast is the only warning.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.distance_exceded)));
    }

    private static org.altbeacon.beacon.Beacon beacon(String uuid) {
        // Expected keys below are this UUID as hex without dashes, then ids 1 and 2 as 0x0001 and
        // 0x0002.
        return new org.altbeacon.beacon.Beacon.Builder().setId1(uuid).setId2("1").setId3("2").setRssi(-60).setTxPower(-59).build();
    }

    @Test
    public void beaconAtACheckpointStartsItsZoneAndSendsTheArrival() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        loginAs("guardia", "guardia123");
        Intent start;
        // Login may start other services; queued intents are skipped until the beacon tracking
        // service's.
        do start = shadowOf(app).getNextStartedService();
        while (!start.getComponent().getClassName().equals(BeaconTrackingService.class.getName()));
        waitFor("beacon checkpoints", () -> !RenvaTroApplication.getAppContext().getCheckpoints(1).isEmpty());
        BeaconTrackingService service = Robolectric.buildService(BeaconTrackingService.class, start).create().get();
        try {
            service.onBeaconServiceConnect(); // the beacon library's call once its scanner is bound
            // onBeaconServiceConnect registers a notifier with the shared BeaconManager; the first
            // registered is called directly, as the library would after a scan.
            RangeNotifier ranging = BeaconManager.getInstanceForApplication(app).getRangingNotifiers().iterator().next();
            Region all = new Region("myMonitoringUniqueId", null, null, null);
            ranging.didRangeBeaconsInRegion(Collections.singletonList(beacon("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")), all);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            gpsFix(LAT, LNG, 5);
            String key = "0x2f234454cf6d4a0fadf2f4911ba9ffa6/0x0001/0x0002";
            // A beacon start (eventZone "6") for this key comes first, then its arrival, then the
            // arrival alert dialog.
            waitForEvent("BEACON_START", e -> "6".equals(e.get("eventZone").getAsString()) && key.equals(e.get("beacon").getAsString()));
            arrival("beacon arrival", "beacon", key);
            waitForStart(ArrivalAlertDialog.class);

            // a beacon no checkpoint names, once the 20 s ranging window has passed: the zone stays, nothing is sent
            int sent = server.events().size();
            service.lastCheck = Long.MIN_VALUE;
            ranging.didRangeBeaconsInRegion(Collections.singletonList(beacon("11111111-2222-3333-4444-555555555555")), all);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The stored beacon still yields the first key, so the unknown beacon did not replace
            // the zone.
            assertEquals(key, BeaconTrackingService.getBeaconString(BeaconTrackingService.beacon));
            assertEquals(sent, server.events().size());
        } finally {
            // These fields are static and outlive the service, so without this reset the zone
            // would carry into later tests.
            BeaconTrackingService.beacon = null;
            BeaconTrackingService.beaconArrivalSent = false;
        }
    }
}
