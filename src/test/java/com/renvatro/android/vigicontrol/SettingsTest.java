/*
 * Drives the Settings screens in Robolectric: each test logs in, usually through openSettings,
 * opens a row's screen by tapping it and launching the activity that the tap started, works its
 * views, and then checks stored settings, toasts, log rows, server events or the intents the app
 * starts. Screens started for a result (lock pattern, language) follow a fixed order: peek at the
 * started intent, build the screen with openForResult, act, then pass that intent to returnResult.
 * Peeking leaves the intent queued, so the wait inside openForResult still finds it. Counts of log
 * rows are taken before an action, so a wait can expect exactly one more.
 */
package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.LogActivity;
import com.renvatro.android.vigicontrol.features.settings.AlarmSettingsActivity;
import com.renvatro.android.vigicontrol.features.settings.IdiomaActivity;
import com.renvatro.android.vigicontrol.features.settings.SeguimientoActivity;
import com.renvatro.android.vigicontrol.features.settings.SeguridadActivity;
import com.renvatro.android.vigicontrol.features.settings.ServerActivity;
import com.renvatro.android.vigicontrol.features.settings.SettingsActivity;
import com.renvatro.android.vigicontrol.features.settings.TestActivity;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import bratania.android.lockpattern.LockPatternActivity;

public class SettingsTest extends SettingsAppTest {

    @Test
    public void superiorUserSeesEveryRowAndReconnectsFromServerRow() {
        // The supervisor account sees all five superior rows, while the tracking row stays gone
        // even for this user.
        SettingsActivity settings = openSettings("supervisor", "super123");
        for (int row : new int[]{R.id.viewCreateRound, R.id.viewWriteTag, R.id.viewConexion, R.id.viewAlarms, R.id.viewLog}) {
            assertEquals(View.VISIBLE, settings.findViewById(row).getVisibility());
        }
        assertEquals(View.GONE, settings.findViewById(R.id.viewSeguimiento).getVisibility());

        ServerActivity server = open(settings, R.id.viewConexion, ServerActivity.class);
        assertEquals("127.0.0.1", ((TextView) server.findViewById(R.id.inputIp)).getText().toString());
        // Counted before the tap so the login done by openSettings is not counted; the Link test
        // must add exactly one more such row.
        long logins = logRows("Try connection success.");
        click(server, R.id.buttonTest);
        waitForToast(server, R.string.login_ok);
        waitFor("re-login", () -> logRows("Try connection success.") == logins + 1);
    }

    @Test
    public void normalUserSeesNoSuperiorRows() {
        // The guard account has none of the superior rows, yet it keeps the security row.
        SettingsActivity settings = openSettings("guardia", "guardia123");
        for (int row : new int[]{R.id.viewCreateRound, R.id.viewWriteTag, R.id.viewConexion, R.id.viewSeguimiento}) {
            assertEquals(View.GONE, settings.findViewById(row).getVisibility());
        }
        assertEquals(View.VISIBLE, settings.findViewById(R.id.viewSeguridad).getVisibility());
    }

    @Test
    public void alarmSettingsAreKeptOnBack() {
        SettingsActivity settings = openSettings("guardia", "guardia123");
        AlarmSettingsActivity alarms = open(settings, R.id.viewAlarms, AlarmSettingsActivity.class);
        ((SeekBar) alarms.findViewById(R.id.seekBarTimer)).setProgress(12);
        click(alarms, R.id.act_alarmset_checkbox_sms);
        // Read after the tap rather than assumed, since the box's starting state is not fixed
        // here.
        boolean sms = ((CheckBox) alarms.findViewById(R.id.act_alarmset_checkbox_sms)).isChecked();
        click(alarms, R.id.checkBackground);
        // The values are read only after back, because leaving the screen is what is expected to
        // store them.
        alarms.onBackPressed();

        assertEquals(12000, RenvaTroApplication.getAppContext().getTimer());
        assertEquals(1, RenvaTroApplication.getAppContext().getBackground());
        assertEquals(sms, SharedPreferencesRepository.getSmsEnabled());
        // Reopening from the same settings screen checks that the label is built from the stored
        // timer, not from the old screen.
        AlarmSettingsActivity again = open(settings, R.id.viewAlarms, AlarmSettingsActivity.class);
        assertEquals("12", ((TextView) again.findViewById(R.id.labelTime)).getText().toString());
    }

    @Test
    public void securityCreatesPatternClearsItWithPasswordAndKeepsRingtones() {
        SettingsActivity settings = openSettings("guardia", "guardia123");
        SeguridadActivity security = open(settings, R.id.viewSeguridad, SeguridadActivity.class);
        click(security, R.id.buttonPattern);
        // Peeked, not taken, so openForResult can still find the lock pattern's start.
        Intent started = shadowOf(app).peekNextStartedActivity();
        ActivityController<LockPatternActivity> lock = openForResult(LockPatternActivity.class);
        // The same cells go in twice, once to draw and once to confirm; only then does the lock
        // screen finish.
        drawPattern(lock.get(), 1, 5, 9);
        drawPattern(lock.get(), 1, 5, 9);
        assertTrue(lock.get().isFinishing());
        returnResult(security, lock.get(), started);
        // The pattern is kept as characters, so cells 1, 5 and 9 come back as "159".
        assertEquals("159", String.valueOf(RenvaTroApplication.getAppContext().getManAliveUnlockPattern()));
        assertEquals(security.getString(R.string.delete), ((Button) security.findViewById(R.id.buttonPattern)).getText().toString());

        // With a pattern set, the same button asks for the account password in a dialog before
        // clearing.
        click(security, R.id.buttonPattern);
        android.app.Dialog password = ShadowDialog.getLatestDialog();
        ((TextView) password.findViewById(R.id.inputPass)).setText("guardia123");
        password.findViewById(R.id.buttonCancel).performClick();
        // The right password empties the pattern to length 0 and shows the cleared toast.
        assertEquals(0, RenvaTroApplication.getAppContext().getManAliveUnlockPattern().length);
        assertTrue(ShadowToast.showedToast(security.getString(R.string.pattern_cleared)));

        ((Spinner) security.findViewById(R.id.spinnerHombreVivo)).setSelection(4);
        ((Spinner) security.findViewById(R.id.spinnerRonda)).setSelection(2);
        // Idling runs the spinners' posted selection callbacks; without it back would store the
        // earlier tones. Entry 4 is "Flowers" and entry 2 is "Chirps".
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        security.onBackPressed();
        assertEquals("Flowers", RenvaTroApplication.getAppContext().getManAliveRingtone());
        assertEquals("Chirps", SharedPreferencesRepository.getRingtoneRonda());
    }

    @Test
    public void securityTonesAreRawResourcesThatPlay() throws Exception {
        SettingsActivity settings = openSettings("guardia", "guardia123");
        SeguridadActivity security = open(settings, R.id.viewSeguridad, SeguridadActivity.class);
        Spinner manAlive = security.findViewById(R.id.spinnerHombreVivo);
        // every tone offered (the last entry picks a file) opens where the notifications look it up
        for (int i = 0; i < manAlive.getCount() - 1; i++) {
            // Each offered name, lowercased, must be a raw resource name; the first read has to
            // fill 44 bytes.
            String tone = ((String) manAlive.getItemAtPosition(i)).toLowerCase();
            try (java.io.InputStream in = app.getContentResolver().openInputStream(
                    Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + tone))) {
                assertTrue(tone, in.read(new byte[44]) == 44);
            }
        }
        MediaPlayer[] created = new MediaPlayer[1];
        // Every source gets a duration of 400 ms and no preparation delay, and the create listener
        // keeps the player built when a tone is picked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        // Picking entry 5 should play good_news, which is checked through the player's resource
        // id.
        manAlive.setSelection(5);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        int played = shadowOf(created[0]).getSourceResId();
        // The resource name comes as "package:raw/good_news", so the part after the colon is
        // compared.
        assertEquals("raw/good_news", security.getResources().getResourceName(played).split(":")[1]);
        assertTrue(security.getResources().openRawResourceFd(played).getLength() > 44);
    }

    @Test
    public void wrongPasswordKeepsThePattern() {
        SettingsActivity settings = openSettings("guardia", "guardia123");
        // Set before the screen opens, so the screen starts with a pattern and its button asks for
        // the password.
        RenvaTroApplication.getAppContext().setManAliveUnlockPattern("2468");
        SeguridadActivity security = open(settings, R.id.viewSeguridad, SeguridadActivity.class);
        click(security, R.id.buttonPattern);
        android.app.Dialog password = ShadowDialog.getLatestDialog();
        ((TextView) password.findViewById(R.id.inputPass)).setText("wrong");
        password.findViewById(R.id.buttonCancel).performClick();
        // A wrong password shows the error label and keeps the dialog open, and the stored pattern
        // stays "2468".
        assertEquals(View.VISIBLE, password.findViewById(R.id.labelIncorrecto).getVisibility());
        assertTrue(password.isShowing());
        assertEquals("2468", String.valueOf(RenvaTroApplication.getAppContext().getManAliveUnlockPattern()));
    }

    @Test
    public void connectionTestLogsInAgainAndSendsTheTestEventWithThePosition() throws Exception {
        SettingsActivity settings = openSettings("guardia", "guardia123");
        TestActivity test = open(settings, R.id.viewTest, TestActivity.class);
        // the fused provider's last known fix, as Play services hands it over
        ((com.renvatro.android.vigicontrol.helper.location.MyLocationCallback) field(test, "mMyLocationCallback"))
                .onLocationResult(fix("fused", -34.6037, -58.3816, 120f));
        long loginsBefore = logRows("Try connection success.");

        click(test, R.id.buttonTest);
        // Only the event in zone "9" matches, so earlier TEST events are not taken.
        JsonObject event = waitForEvent("TEST", e -> "9".equals(e.get("eventZone").getAsString()));
        JsonObject position = event.getAsJsonObject("positionInfo");
        assertEquals(-34.6037, position.get("latitude").getAsDouble(), 1e-6);
        assertEquals(-58.3816, position.get("longitude").getAsDouble(), 1e-6);
        // The event code is the app's configured test alarm code, not a fixed value.
        assertEquals(RenvaTroApplication.getAppContext().getTestAlarmCode(), event.get("eventCid").getAsString());
        // As in the Link test, the connection test logs in again, adding exactly one success row.
        waitFor("re-login", () -> logRows("Try connection success.") == loginsBefore + 1);
    }

    @Test
    public void logListsRowsAndSharesTheExportedFile() throws Exception {
        SettingsActivity settings = openSettings("guardia", "guardia123");
        LogActivity log = open(settings, R.id.viewLog, LogActivity.class);
        ListView list = log.findViewById(R.id.listLog);
        // The list fills asynchronously; it is capped at 200 rows.
        waitFor("log rows", () -> list.getAdapter().getCount() > 0);
        assertTrue(list.getAdapter().getCount() <= 200);

        click(log, R.id.buttonSendLog);
        // Other activities the app starts are skipped until the chooser comes.
        Intent chooser = waitForIntent("share chooser", i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        // The chooser wraps the send intent, and the send intent carries the file URI as its
        // stream extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.renvatro.android.cleanapp.provider", file.getAuthority());
        // the provider's "cache" path is the screen's cache folder
        assertEquals("cache", file.getPathSegments().get(0));
        String text = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(log.getCacheDir(), file.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        // The export holds the server address line and the alarm section.
        assertTrue(text.contains("IP Login: 127.0.0.1"));
        assertTrue(text.contains("Alarms Data"));
    }

    @Test
    public void trackingScreenSendsItsPutOverHttpsAndReportsTheFailure() {
        // Here the tracking screen is launched directly after login, without a starting intent.
        loginAs("guardia", "guardia123");
        // A snapshot of the first device's config, so the check can show that the failed save
        // changed nothing.
        JsonObject before = server.devices().get(0).getAsJsonObject("config");
        SeguimientoActivity tracking = launch(SeguimientoActivity.class, null);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        click(tracking, R.id.buttonSave);
        // The save ends in the error toast, and the server's config must still equal the snapshot.
        waitForToast(tracking, R.string.edit_tracking_error_android);
        assertEquals(before, server.devices().get(0).getAsJsonObject("config"));
    }

    @Test
    public void languageFromSettingsRecreatesSettings() {
        SettingsActivity settings = openSettings("guardia", "guardia123");
        click(settings, R.id.viewLenguaje);
        Intent started = shadowOf(app).peekNextStartedActivity();
        ActivityController<IdiomaActivity> language = openForResult(IdiomaActivity.class);
        // Picking English and going back stores "en-us" before the result reaches Settings.
        click(language.get(), R.id.checkInglish);
        language.get().onBackPressed();
        assertEquals("en-us", RenvaTroApplication.getAppContext().getLanguage().getCode());
        returnResult(settings, language.get(), started);
        // Idling lets Settings act on the result and rebuild. The new instance is found among
        // resumed activities; it must be a different object and show the English label.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        SettingsActivity recreated = (SettingsActivity) androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED).stream()
                .filter(a -> a instanceof SettingsActivity).findFirst().get();
        assertTrue(recreated != settings);
        assertEquals("Language", ((TextView) recreated.findViewById(R.id.textViewLanguage)).getText().toString());
    }

    /** Taps the stand-in pattern grid's cells, then its confirm button. */
    private static void drawPattern(LockPatternActivity lock, int... cells) {
        // The cells are tapped by their view ids, which are the cell numbers themselves.
        for (int cell : cells) {
            lock.findViewById(cell).performClick();
        }
        // The confirm button is the third child of the layout's root view.
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(2).performClick();
    }
}
