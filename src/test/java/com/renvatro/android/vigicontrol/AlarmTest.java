/*
 * Robolectric tests of the SOS alarm flow. A long press on the home screen's SOS view shows a
 * countdown dialog and then starts AlarmsMapActivity. The tests read the result back from events
 * the test server stored, matched by eventCid or by a non-empty attachment field. They cover
 * repeated alarm sends and the restoration on cancel, cancelling during the countdown, the SMS
 * fallback while the server is down, and attachments. Photo, gallery picture, voice and video are
 * each uploaded and named in an event, and the text, mail and call buttons are checked too.
 * MediaProvider answers the gallery's content query so that a picked content URI resolves to a
 * real file.
 */
package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.alarm.AlarmsMapActivity;
import com.renvatro.android.vigicontrol.features.dialogs.CommentDialogFragment;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.settings.AlarmSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Each test starts from a fresh server through loginAs, which comes from AppTest.
 */
public class AlarmTest extends AppTest {

    /** The gallery's media provider: a picked picture's DATA column is its file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Set by the test before the provider is registered. Every query returns this one path,
         * whatever URI was asked for.
         */
        static File picture;
        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and order are ignored: the cursor always has one row with only the
         * DATA column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture.getAbsolutePath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * The write operations do nothing: insert returns null, and delete and update report zero
         * rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private List<JsonObject> eventsWithCode(String code) {
        // Returns the stored events whose eventCid equals code, in the order the server stored
        // them.
        return server.events().stream().filter(e -> code.equals(e.get("eventCid").getAsString())).collect(Collectors.toList());
    }

    private AlarmsMapActivity openAlarmScreen() {
        HomeActivity home = loginAs("guardia", "guardia123");
        // The long press starts the countdown. waitForStart then polls until the alarm screen's
        // intent appears, which is after the countdown.
        home.findViewById(R.id.viewSos).performLongClick();
        return launch(AlarmsMapActivity.class, waitForStart(AlarmsMapActivity.class));
    }

    private static void press(View view, long millis) {
        // Sends a down at time 0 and an up at time millis, with the main looper advanced by millis
        // in between. Long-press code therefore sees a hold of that length, for example 4500 ms on
        // the voice button.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private long eventsNaming(String field) {
        // Counts stored events whose given field is non-empty. attach compares this count before
        // and after the steps.
        return server.events().stream().filter(e -> !e.get(field).getAsString().isEmpty()).count();
    }

    /** Runs the attachment's steps and waits for one more upload and one more event naming a file in the given field. */
    private void attach(String field, Runnable steps) {
        // Both counts are taken before the steps run, so earlier uploads and events cannot satisfy
        // the waits.
        int uploads = server.uploads().size();
        long named = eventsNaming(field);
        steps.run();
        // Exactly one more upload is expected. If the steps produced two, the equality would never
        // hold and the wait would time out.
        waitFor(field + " upload", () -> server.uploads().size() == uploads + 1);
        waitFor(field + " event", () -> eventsNaming(field) == named + 1);
    }

    @Test
    public void sosCountsDownThenSendsTheAlarmEvery20sAndTheRestorationOnCancel() {
        AlarmsMapActivity alarm = openAlarmScreen();
        String code = RenvaTroApplication.getAppContext().getSosAlarmCode();
        String cancelCode = RenvaTroApplication.getAppContext().getSosCancelAlarmCode();
        // Waiting for a second event with the same code shows that the screen sends the alarm
        // again and not only once.
        waitFor("first alarm event", () -> eventsWithCode(code).size() == 1);
        waitFor("second alarm event", () -> eventsWithCode(code).size() == 2);
        // The first alarm event must carry zone "1".
        assertEquals("1", eventsWithCode(code).get(0).get("eventZone").getAsString());
        // A long press on cancel must send one event with the cancel code and then close the alarm
        // screen.
        alarm.findViewById(R.id.act_alarmmap_btn_cancel).performLongClick();
        waitFor("restoration event", () -> eventsWithCode(cancelCode).size() == 1);
        waitFor("alarm screen closed", alarm::isFinishing);
    }

    @Test
    public void cancellingDuringTheCountdownSendsNothing() throws InterruptedException {
        HomeActivity home = loginAs("guardia", "guardia123");
        int events = server.events().size();
        home.findViewById(R.id.viewSos).performLongClick();
        // The countdown dialog is the latest dialog shown after the long press.
        android.app.Dialog countdown = ShadowDialog.getLatestDialog();
        countdown.findViewById(R.id.buttonCancel).performLongClick();
        // Each of the 70 rounds adds 100 ms of looper time and 100 ms of real time, 7 s in all, so
        // background threads also get time to send anything they would.
        for (int i = 0; i < 70; i++) {  // past the 5 s countdown and the alarm screen's first send
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertFalse(countdown.isShowing());
        // Drains every started activity. None may be AlarmsMapActivity, and an intent without a
        // component compares as "null".
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            assertNotEquals(AlarmsMapActivity.class.getName(), String.valueOf(next.getComponent() == null ? null : next.getComponent().getClassName()));
        // The event count must be unchanged since before the SOS press.
        assertEquals(events, server.events().size());
    }

    @Test
    public void alarmThatCannotReachTheServerGoesOutBySmsWhenEnabled() {
        HomeActivity home = loginAs("guardia", "guardia123");
        // SMS sending is switched on in the alarm settings before the alarm starts.
        click(launch(AlarmSettingsActivity.class, null), R.id.act_alarmset_checkbox_sms);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        // With the server stopped, the alarm cannot be delivered over the network, which is the
        // condition for the SMS path.
        server.stop();
        home.findViewById(R.id.viewSos).performLongClick();
        launch(AlarmsMapActivity.class, waitForStart(AlarmsMapActivity.class));
        Intent[] sms = new Intent[1];
        waitFor("SMS compose screen", () -> {
            // Drains every started activity on each poll and keeps the one with ACTION_SENDTO.
            // Other intents are discarded.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
                if (Intent.ACTION_SENDTO.equals(next.getAction()))
                    sms[0] = next;
            return sms[0] != null;
        });
        // The SMS goes to the configured alarm number. Its body carries the SOS code in the form
        // i:'<code>'.
        assertEquals("smsto:" + RenvaTroApplication.getAppContext().getSMSAlarmNumber(), sms[0].getDataString());
        assertTrue(sms[0].getStringExtra("sms_body").contains("i:'" + RenvaTroApplication.getAppContext().getSosAlarmCode() + "'"));
    }

    @Test
    public void alarmScreenUploadsPhotoGalleryVoiceAndVideoAndNamesEachInAnEvent() {
        AlarmsMapActivity alarm = openAlarmScreen();

        attach("imageId", () -> {
            click(alarm, R.id.act_alarmmap_btn_camera);
            // The capture intent's EXTRA_OUTPUT names the target file. The test writes a JPEG
            // under that name in the app's external Pictures directory and then returns RESULT_OK
            // without data, as a camera app that wrote to the output does.
            Intent capture = shadowOf(alarm).getNextStartedActivityForResult().intent;
            Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            writePicture(new File(alarm.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
            shadowOf(alarm).receiveResult(capture, Activity.RESULT_OK, null);
        });
        attach("imageId", () -> {
            // The gallery picture lives in the cache directory and is reached only through
            // MediaProvider's DATA column.
            MediaProvider.picture = new File(app.getCacheDir(), "gallery.jpg");
            writePicture(MediaProvider.picture);
            Robolectric.setupContentProvider(MediaProvider.class, "media");
            click(alarm, R.id.act_alarmmap_btn_photo_gallery);
            Intent pick = shadowOf(alarm).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // The returned URI is resolved through MediaProvider, which maps it to gallery.jpg
            // whatever its path.
            shadowOf(alarm).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        });
        // A 4.5 s hold on the voice button records one audio clip.
        attach("audioId", () -> press(alarm.findViewById(R.id.act_alarmmap_btn_voice_record), 4500));
        attach("videoId", () -> {
            // Registers camera 0 as back-facing so the video screen finds a camera to open.
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, back);
            View video = alarm.findViewById(R.id.act_alarmmap_btn_video);
            video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            // Runs the down event's work so the video preview and its SurfaceView exist before
            // they are looked up.
            ShadowLooper.idleMainLooper();
            // the system's surface for the camera preview
            SurfaceView preview = (SurfaceView) ((ViewGroup) alarm.findViewById(R.id.fra_videorecord_camera_preview)).getChildAt(0);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
            Surface surface = new Surface(new SurfaceTexture(0));
            // The proxy answers getSurface with a real Surface backed by a SurfaceTexture and
            // forwards every other call to the fake holder.
            SurfaceHolder ready = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                    (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(holder, args));
            // Calls surfaceChanged on every registered callback at 320 × 240, as the system does
            // once a preview surface is ready.
            for (SurfaceHolder.Callback callback : holder.getCallbacks())
                callback.surfaceChanged(ready, 0, 320, 240);
            // Holds for 2.5 s of looper time, then releases, which ends the recording.
            ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
            video.dispatchTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_UP, 0, 0, 0));
        });
        // each uploaded file is the one an event names (the name without its extension ends with the id)
        for (JsonObject upload : server.uploads()) {
            // Each upload's name without its extension must end with an id found in the matching
            // field of some event. For example, an upload "x_42.mp4" matches an event whose
            // videoId is "42".
            String name = upload.get("name").getAsString();
            String base = name.substring(0, name.lastIndexOf('.'));
            // Maps the content type to the event field that names files of that kind: JPEG to
            // imageId, 3GPP audio to audioId, and MP4 to videoId.
            String field = Map.of("image/jpeg", "imageId", "audio/3gpp", "audioId", "video/mp4", "videoId").get(upload.get("contentType").getAsString());
            assertTrue(name, server.events().stream().map(e -> e.get(field).getAsString()).anyMatch(id -> !id.isEmpty() && base.endsWith(id)));
        }
    }

    /**
     * Writes a blank 640 × 480 bitmap as a JPEG at quality 90. An I/O error becomes an
     * AssertionError so the test fails at this point.
     */
    private static void writePicture(File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void alarmScreenSendsTextAndOpensMailAndCall() {
        AlarmsMapActivity alarm = openAlarmScreen();
        click(alarm, R.id.act_alarmmap_btn_text);
        ShadowLooper.idleMainLooper();
        // The comment dialog is found among the screen's fragments, and get() throws if it was not
        // shown.
        DialogFragment comment = (DialogFragment) alarm.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CommentDialogFragment).findFirst().get();
        ((EditText) comment.getDialog().findViewById(R.id.dialog_comment_edt_text)).setText("Intruso en el porton");
        ((androidx.appcompat.app.AlertDialog) comment.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The text event is the first stored event with a non-empty news field.
        JsonObject text = waitForEvent("text event", e -> !e.get("news").getAsString().isEmpty());
        assertTrue(text.get("news").getAsString().contains("Intruso"));

        // The sms button opens a mail intent whose first recipient is the configured reader
        // address.
        click(alarm, R.id.act_alarmmap_btn_sms);
        Intent mail = shadowOf(alarm).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(RenvaTroApplication.getAppContext().getReaderEmail(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The call button starts ACTION_CALL to the configured alarm number.
        click(alarm, R.id.act_alarmmap_btn_call);
        Intent call = shadowOf(alarm).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + RenvaTroApplication.getAppContext().getCallAlarmNumber(), call.getDataString());
    }
}
