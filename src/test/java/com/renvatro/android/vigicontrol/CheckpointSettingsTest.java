/*
 * Exercises the supervisor's checkpoint settings against the test server: creating, renaming and
 * deleting a checkpoint, uploading its photo, and saving NFC checkpoints once their tag is
 * written, from both the checkpoint list and a round's write-tag screen. Each flow opens a screen
 * from settings, gives it a GPS fix, drives its views and then polls the server's stored
 * checkpoints or uploads rather than the UI. Rows are found by laying out the list and matching
 * title text. tapTag stands in for the tag write by answering the write dialog with its success
 * result. The last test checks what reading a checkpoint's date leaves as the default locale.
 */
package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.features.dialogs.WriteNfcDialog;
import com.renvatro.android.vigicontrol.features.settings.SettingsActivity;
import com.renvatro.android.vigicontrol.features.settings.WriteNfcTagActivity;
import com.renvatro.android.vigicontrol.features.settings.checkpoint.CheckPointActivity;
import com.renvatro.android.vigicontrol.features.settings.round.CreateCheckpointActivity;
import com.renvatro.android.vigicontrol.features.settings.round.CreateRoundActivity;
import com.renvatro.android.vigicontrol.model.Checkpoint;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.Locale;

public class CheckpointSettingsTest extends SettingsAppTest {

    @Test
    public void checkpointsAreListedCreatedEditedAndDeleted() {
        SettingsActivity settings = openSettings("supervisor", "super123");
        CheckPointActivity checkpoints = open(settings, R.id.viewWriteTag, CheckPointActivity.class);
        waitForList(checkpoints, 5);
        gpsFix(-34.6036, -58.3813);
        // The screen's latitude stays 0 until the fix is delivered; waiting here means the form is
        // filled only after the screen holds a fix.
        waitFor("the screen's fix", () -> checkpoints.latitude != 0);

        click(checkpoints, R.id.fab);
        // Lets the form opened by the FAB show before its fields are typed into.
        ShadowLooper.idleMainLooper();
        type(checkpoints, R.id.etName, "Garita");
        ((TextInputLayout) checkpoints.findViewById(R.id.tilComments)).getEditText().setText("Puerta lateral");
        click(checkpoints, R.id.fabSave);
        JsonObject created = waitForCheckpoint("Garita");
        assertEquals("Puerta lateral", created.get("zon_mobservacion").getAsString());
        assertEquals("101", created.get("cue_iid").getAsString());
        assertEquals("2", created.get("chp_nTipo").getAsString());

        waitForRow(checkpoints, "Garita").performClick();
        ShadowLooper.idleMainLooper();
        type(checkpoints, R.id.etName, "Garita norte");
        click(checkpoints, R.id.fabSave);
        waitForCheckpoint("Garita norte");
        // Five listed checkpoints plus the new one make 6 under cue_iid 101, so renaming updated
        // the record instead of adding another.
        assertEquals(6, server.checkpoints().stream().filter(c -> c.get("cue_iid").getAsString().equals("101")).count());

        waitForRow(checkpoints, "Garita norte").performClick();
        ShadowLooper.idleMainLooper();
        click(checkpoints, R.id.fabDelete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Matched by the created record's Id, since its name changed in between.
        waitFor("checkpoint deleted", () -> server.checkpoints().stream().noneMatch(c -> c.get("Id").getAsString().equals(created.get("Id").getAsString())));
        waitForList(checkpoints, 5);
    }

    @Test
    public void checkpointPhotoIsUploadedAndNfcCheckpointSavedOnceItsTagIsWritten() throws Exception {
        SettingsActivity settings = openSettings("supervisor", "super123");
        CheckPointActivity checkpoints = open(settings, R.id.viewWriteTag, CheckPointActivity.class);
        waitForList(checkpoints, 5);
        gpsFix(-34.6036, -58.3813);
        waitFor("the screen's fix", () -> checkpoints.latitude != 0);

        // photo of "Cocina" from the camera
        waitForRow(checkpoints, "Cocina").performClick();
        ShadowLooper.idleMainLooper();
        click(checkpoints, R.id.btnCamera);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent camera = waitForIntent("camera", i -> android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()));
        // The file must exist at the picture helper's path before the OK result arrives, as a real
        // camera writes it there; the result itself carries no data.
        writeJpeg(checkpoints.mPictureHelper.getCurrentPhotoPath());
        shadowOf(checkpoints).receiveResult(camera, Activity.RESULT_OK, null);
        click(checkpoints, R.id.fabSave);
        waitFor("photo upload", () -> server.uploads().size() == 1);
        // One upload with field 203.jpg; the name the server stored must then become the
        // checkpoint's zon_cimagen after the save.
        assertEquals("203.jpg", server.uploads().get(0).get("field").getAsString());
        String photo = server.uploads().get(0).get("name").getAsString();
        waitFor("zon_cimagen", () -> photo.equals(checkpoint("Cocina").get("zon_cimagen").getAsString()));

        // a new NFC checkpoint: the tag is written, then the checkpoint saved
        waitForList(checkpoints, 5);
        click(checkpoints, R.id.fab);
        ShadowLooper.idleMainLooper();
        type(checkpoints, R.id.etName, "Tablero");
        ((Spinner) checkpoints.findViewById(R.id.spnTypes)).setSelection(3);
        ShadowLooper.idleMainLooper();
        click(checkpoints, R.id.btnNfc);
        String tag = tapTag(checkpoints);
        JsonObject nfc = waitForCheckpoint("Tablero");
        assertEquals("3", nfc.get("chp_nTipo").getAsString());
        assertEquals(nfc.get("chp_cReference").getAsString(), tag);
    }

    @Test
    public void nfcTagIsWrittenAndItsCheckpointCreatedFromWriteTagScreen() {
        SettingsActivity settings = openSettings("supervisor", "super123");
        CreateRoundActivity round = open(settings, R.id.viewCreateRound, CreateRoundActivity.class);
        round.findViewById(R.id.buttonCreateCheckpoint).performLongClick();
        // The long press started CreateCheckpointActivity for a result; its write-NFC button then
        // opens the write-tag screen.
        ActivityController<CreateCheckpointActivity> add = openForResult(CreateCheckpointActivity.class);
        WriteNfcTagActivity screen = open(add.get(), R.id.buttonWriteNFC, WriteNfcTagActivity.class);
        gpsFix(-34.6036, -58.3813);
        type(screen, R.id.inputName, "Escalera");
        screen.findViewById(R.id.btnNfc).performLongClick();
        String tag = tapTag(screen);

        JsonObject created = waitForCheckpoint("Escalera");
        assertEquals("3", created.get("chp_nTipo").getAsString());
        // Latitude comes from the fix given to the write-tag screen, compared within 1e-6.
        assertEquals(-34.6036, created.get("chp_rLatitud").getAsDouble(), 1e-6);
        assertEquals(created.get("chp_cReference").getAsString(), tag);
    }

    /**
     * WriteNfcDialog as the caller started it, waiting for a tag (NFC on). A real tag write needs the NFC service,
     * which Robolectric does not run: the test hands back what the dialog returns after a good write (RESULT_OK,
     * success) and returns the data it was asked to write.
     */
    private String tapTag(Activity caller) {
        // Peeking leaves the intent queued for openForResult, and the same intent is later the
        // request answered by receiveResult.
        Intent started = shadowOf(app).peekNextStartedActivity();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        ActivityController<WriteNfcDialog> dialog = openForResult(WriteNfcDialog.class);
        // Not finishing right away shows the dialog, with NFC present and enabled, waits for a
        // tag.
        assertFalse(dialog.get().isFinishing());
        shadowOf(caller).receiveResult(started, Activity.RESULT_OK,
                new Intent(android.nfc.NfcAdapter.ACTION_TAG_DISCOVERED).putExtra("success", true));
        // The text the caller asked to write, which the saved checkpoint's reference must equal.
        return started.getStringExtra("data");
    }

    private RecyclerView waitForList(CheckPointActivity screen, int rows) {
        waitFor(rows + " checkpoints listed", () -> {
            RecyclerView list = screen.findViewById(R.id.list);
            // Requiring the list attached with exactly this count keeps a count from before a save
            // or delete from passing.
            return list != null && list.isAttachedToWindow() && list.getAdapter().getItemCount() == rows;
        });
        return screen.findViewById(R.id.list);
    }

    private android.view.View waitForRow(CheckPointActivity screen, String name) {
        // One-element array because the lambda can capture only effectively final locals; it
        // carries the row out of the wait.
        android.view.View[] found = new android.view.View[1];
        waitFor("row " + name, () -> {
            RecyclerView list = screen.findViewById(R.id.list);
            found[0] = list == null || !list.isAttachedToWindow() ? null : row(list, name);
            return found[0] != null;
        });
        return found[0];
    }

    private static android.view.View row(RecyclerView list, String name) {
        // Exact 600 by 4000 pixel specs give room for every row, since RecyclerView only creates
        // child views that fit once laid out.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(600, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.zon_cdescripcion);
            if (title.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // null rather than an exception, so waitForRow keeps polling until the row appears.
        return null;
    }

    private JsonObject checkpoint(String name) {
        // Skips records without zon_cdescripcion and returns the first with the given name, or
        // null when none has it.
        return server.checkpoints().stream().filter(c -> c.has("zon_cdescripcion")
                && c.get("zon_cdescripcion").getAsString().equals(name)).findFirst().orElse(null);
    }

    private JsonObject waitForCheckpoint(String name) {
        waitFor("checkpoint " + name, () -> checkpoint(name) != null);
        return checkpoint(name);
    }

    /** What the camera app leaves at the path it was given. */
    private static void writeJpeg(String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void aCheckpointsAgeLeavesADeviceInAnotherLanguageOnEnglish() throws Exception {
        Locale device = Locale.getDefault();
        try {
            // With French as the default locale, formatting the checkpoint's date is expected to
            // leave English as the default; finally restores the device locale so other tests are
            // unaffected.
            Locale.setDefault(Locale.FRENCH);
            Checkpoint checkpoint = new Checkpoint();
            checkpoint.setCueDfechaalta("1/12/2024 09:15:00 AM");
            checkpoint.getDateString();
            assertEquals("en", Locale.getDefault().getLanguage());
        } finally {
            Locale.setDefault(device);
        }
    }
}
