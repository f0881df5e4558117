/*
 * Drives the assignment list and the assignment map end to end under Robolectric, against a local
 * stub server whose data each test can seed or edit first. A test logs in through the base class,
 * opens a screen, works its buttons, dialogs and activity results, and then waits until the
 * server's stored state, its recorded uploads and events, or the visible views match. The static
 * helpers read the view tree: visible texts, a tab's rows and the width of a decoded image. The
 * remaining helpers read or change the server's copy of the data. centreSetsState changes an
 * assignment on the server directly, and the test then posts the EventBus event the app reacts to,
 * so the list has to fetch the new state itself.
 */
package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.features.assign.AssignActivity;
import com.renvatro.android.vigicontrol.features.assign.tabs.AssignPendingFragment;
import com.renvatro.android.vigicontrol.features.assign.tabs.AssignProcessedFragment;
import com.renvatro.android.vigicontrol.features.assignmap.AssignMapActivity;
import com.renvatro.android.vigicontrol.features.assignmap.ContactsActivity;
import com.renvatro.android.vigicontrol.features.assignmap.event.CancelledAsignEvent;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.home.event.NewAssignEvent;
import com.renvatro.android.vigicontrol.features.picture.PictureActivity;
import com.renvatro.android.vigicontrol.features.videorecord.VideoRecordActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubserver.StubServer;

public class AssignTest extends AppTest {

    /**
     * Returns the live JsonObject of the seed data, so callers change the served data in place, as
     * in row(data, "assigns", "Id", "402").addProperty(...). The match compares the key's string
     * form, so a numeric 402 in the seed also matches "402". A missing row fails the test with the
     * table, key and value named, instead of returning null.
     */
    static JsonObject row(JsonObject data, String table, String key, String value) {
        for (JsonElement row : data.getAsJsonArray(table)) {
            if (value.equals(row.getAsJsonObject().get(key).getAsString())) {
                return row.getAsJsonObject();
            }
        }
        throw new AssertionError(table + " has no " + key + "=" + value);
    }

    /** The monitoring centre changes an assignment's state on its server. */
    void centreSetsState(String amvIdkey, String state) throws Exception {
        // The body holds only amv_estado, so the assignment's other fields on the server stay as
        // they were.
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/rest/m_asignacion_movil/" + amvIdkey + "?Oauth_Token=YOUR_OAUTH_TOKEN").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        // Closing the stream ends the request body before getResponseCode sends the request and
        // reads the answer.
        try (OutputStream out = put.getOutputStream()) {
            out.write(("{\"amv_estado\":\"" + state + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        // Asserting 200 confirms the server applied the change before the test posts the event
        // that makes the app fetch it again.
        assertEquals(200, put.getResponseCode());
    }

    /**
     * Walks the tree depth first in child order, so the first text in the list is the topmost one.
     * Visibility is checked only on each TextView itself: a visible TextView inside a hidden group
     * is still collected. Buttons are TextViews, so their labels are included.
     */
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Both tabs live in the activity's fragment manager. A fragment whose view is not created yet
     * is skipped, and the result is null until one exists.
     */
    static View tabView(AssignActivity list, Class<? extends Fragment> tab) {
        return list.getSupportFragmentManager().getFragments().stream().filter(tab::isInstance)
                .map(Fragment::getView).filter(v -> v != null).findFirst().orElse(null);
    }

    /**
     * Gives an empty list while the tab has no view, so a contains check inside waitFor is false
     * and keeps polling instead of throwing.
     */
    static List<String> tab(AssignActivity list, Class<? extends Fragment> tab) {
        View view = tabView(list, tab);
        return view == null ? new ArrayList<>() : texts(view);
    }

    /** The rows of a tab's list (the screen shows the first ones). */
    static int rows(AssignActivity list, Class<? extends Fragment> tab) {
        // The adapter's count includes rows not yet laid out on screen, unlike texts, which sees
        // only the rows that are bound. It is 0 while the view or the adapter is missing.
        View view = tabView(list, tab);
        RecyclerView.Adapter<?> adapter = view == null ? null : ((RecyclerView) view.findViewById(R.id.assigns_list)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    AssignActivity openList() {
        // Long-clicking the Home tile makes Home start the list. waitForStart hands back the
        // intent Home used, so the list is launched with the same extras.
        HomeActivity home = loginAs("guardia", "guardia123");
        home.findViewById(R.id.viewAssign).performLongClick();
        Intent started = waitForStart(AssignActivity.class);
        // the list covers Home, which stops (and stops listening to the assignment events) as on a device
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(home);
        return launch(AssignActivity.class, started);
    }

    /** Home opens the assignment in progress (402, state 11) by itself after the login. */
    static AssignMapActivity openMap(AppTest test) {
        test.loginAs("guardia", "guardia123");
        return test.launch(AssignMapActivity.class, test.waitForStart(AssignMapActivity.class));
    }

    /**
     * Reads the server's copy of the state, so the checks prove what the app actually sent. get()
     * throws if no assignment has that idkey.
     */
    String state(String amvIdkey) {
        return server.assigns().stream().filter(a -> amvIdkey.equals(a.get("amv_idkey").getAsString()))
                .findFirst().get().get("amv_estado").getAsString();
    }

    Intent nextStarted(Activity activity) {
        // Robolectric pops the next recorded start, so each call looks at a later intent. The
        // assertion fails right here when nothing was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** A real JPEG of the given size, as a camera or the gallery holds it. */
    static byte[] jpeg(int width, int height) throws Exception {
        // An all-black image whose only distinguishing trait is its size. The picture test tells
        // the images apart by decoded width: 30, 12 and 40.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    JsonObject upload(String contentType, int count) {
        // Waits for at least count uploads of that type and returns the count-th one, counting
        // from 1. For example, upload("image/jpeg", 2) skips the camera photo and returns the
        // gallery photo. A count of 0 would make skip throw IllegalArgumentException.
        waitFor(count + " uploads of " + contentType,
                () -> server.uploads().stream().filter(u -> contentType.equals(u.get("contentType").getAsString())).count() >= count);
        return server.uploads().stream().filter(u -> contentType.equals(u.get("contentType").getAsString())).skip(count - 1).findFirst().get();
    }

    /** The event that names an uploaded file (the app sends the part of its name after the first '_'). */
    JsonObject eventNaming(String key, JsonObject upload) {
        // Requires a non-empty id so that an event without an id in this field is not matched. The
        // id must appear inside the uploaded file's name.
        return waitForEvent(key + " event", e -> !e.get(key).getAsString().isEmpty()
                && upload.get("name").getAsString().contains(e.get(key).getAsString()));
    }

    @Test
    public void emptyListShowsBothTabsEmpty() throws Exception {
        // With the assigns array replaced by an empty one, each tab should show its own
        // empty-state string.
        serveData(data -> data.add("assigns", new JsonArray()));
        AssignActivity list = openList();
        waitFor("empty tabs", () -> tab(list, AssignPendingFragment.class).contains(list.getString(R.string.empty_pending))
                && tab(list, AssignProcessedFragment.class).contains(list.getString(R.string.empty_processed)));
    }

    @Test
    public void listShowsPendingAndProcessedTabsAndFollowsTheCentre() throws Exception {
        serveData(data -> {
            // 402 is given state 0 and 403 state 3. With the rest of the seed this gives 1 pending
            // row and 3 processed rows.
            row(data, "assigns", "Id", "402").addProperty("amv_estado", "0");
            row(data, "assigns", "Id", "403").addProperty("amv_estado", "3");
        });
        AssignActivity list = openList();
        waitFor("pending tab", () -> tab(list, AssignPendingFragment.class).contains("Alarma de intrusion"));
        assertTrue(tab(list, AssignProcessedFragment.class).containsAll(List.of("Puerta abierta", "Alarma de incendio")));
        assertEquals(1, rows(list, AssignPendingFragment.class));
        assertEquals(3, rows(list, AssignProcessedFragment.class));

        // Assignment 0402 goes to state 1 on the server, and the event makes the list fetch again,
        // so the pending tab grows from 1 to 2.
        centreSetsState("b7d1-0402", "1");
        EventBus.getDefault().post(new NewAssignEvent());
        waitFor("new assignment", () -> rows(list, AssignPendingFragment.class) == 2);

        // Cancelling 0401 moves one row across: processed goes from 3 to 4 and pending drops back
        // to 1.
        centreSetsState("b7d1-0401", "2");
        EventBus.getDefault().post(new CancelledAsignEvent("401"));
        waitFor("cancelled assignment", () -> rows(list, AssignProcessedFragment.class) == 4);
        assertEquals(1, rows(list, AssignPendingFragment.class));
        assertTrue(tab(list, AssignPendingFragment.class).contains("Falla de energia"));
    }

    @Test
    public void mapSendsArrivalThenDepartureToTheCentre() {
        AssignMapActivity map = openMap(this);
        assertTrue(texts(map.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("Falla de energia")));
        map.findViewById(R.id.act_assignmap_btn_arrival).performLongClick();
        // Both conditions are polled together because the server update and the button change
        // arrive asynchronously. Only then is arrival expected to be disabled.
        waitFor("arrival", () -> "12".equals(state("b7d1-0402")) && map.findViewById(R.id.act_assignmap_btn_departure).isEnabled());
        assertEquals(false, map.findViewById(R.id.act_assignmap_btn_arrival).isEnabled());
        map.findViewById(R.id.act_assignmap_btn_departure).performLongClick();
        // After departure the server should hold state 3, and the map should finish by itself.
        waitFor("departure", () -> "3".equals(state("b7d1-0402")) && map.isFinishing());
    }

    @Test
    public void failedStateChangeKeepsTheMapThenCancelGoesThrough() throws Exception {
        AssignMapActivity map = openMap(this);
        int port = server.port();
        // With the server stopped, the cancel request fails, and the map should show the error
        // toast and stay open.
        server.stop();
        map.findViewById(R.id.act_assignmap_btn_cancel).performLongClick();
        waitFor("error toast", () -> map.getString(R.string.error_changing_assign_state).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(false, map.isFinishing());

        // Restarts on the port the app already talks to, so the second cancel reaches the server
        // and stores state 2.
        server = StubServer.start(port);
        map.findViewById(R.id.act_assignmap_btn_cancel).performLongClick();
        waitFor("cancel", () -> "2".equals(state("b7d1-0402")) && map.isFinishing());
    }

    @Test
    public void mapSendsPhotoGalleryVoiceVideoAndTextAsUploadsAndEvents() throws Exception {
        AssignMapActivity map = openMap(this);
        // Declares a camera on the device before the camera button is clicked.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);

        click(map, R.id.act_assignmap_btn_camera);
        Intent capture = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Before starting the capture, the app has already created the target file in its Pictures
        // folder. The test writes a real 64x48 JPEG into it and then reports RESULT_OK, the way a
        // camera would after filling the file.
        File[] photos = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, photos.length);
        Files.write(photos[0].toPath(), jpeg(64, 48));
        shadowOf(map).receiveResult(capture, Activity.RESULT_OK, new Intent());
        eventNaming("imageId", upload("image/jpeg", 1));

        click(map, R.id.act_assignmap_btn_photo_gallery);
        Intent pick = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_0001.jpg");
        picture.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        // Inserting the row makes Robolectric's media store assign a file path. Querying DATA
        // gives that path, so the picked bytes can be written where the app will read them.
        Uri media = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        byte[] pickedBytes = jpeg(32, 24);
        try (Cursor stored = app.getContentResolver().query(media, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            stored.moveToFirst();
            File file = new File(stored.getString(0));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), pickedBytes);
        }
        shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media));
        JsonObject galleryUpload = upload("image/jpeg", 2);
        // The upload's size has to equal the bytes written, for example the length of the 32x24
        // JPEG, which proves the picked file itself was sent.
        assertEquals(String.valueOf(pickedBytes.length), galleryUpload.get("size").getAsString());
        eventNaming("imageId", galleryUpload);

        View voice = map.findViewById(R.id.act_assignmap_btn_voice_record);
        // Pressing the button starts a recording into the Music folder, and its file must exist
        // before the test fills it with 4 bytes.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        File[] recordings = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC).listFiles();
        assertEquals(1, recordings.length);
        Files.write(recordings[0].toPath(), new byte[]{1, 2, 3, 4});
        // The main looper is advanced 5 s, and the release is stamped 5000 ms after the press, so
        // both clocks agree on the length of the recording.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 5000, MotionEvent.ACTION_UP, 0, 0, 0));
        eventNaming("audioId", upload("audio/3gpp", 1));

        click(map, R.id.act_assignmap_btn_video);
        Intent record = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(VideoRecordActivity.class.getName(), record.getComponent().getClassName());
        // The name starts with IMEI and '_', and eventNaming expects the event to carry the part
        // after the first '_'.
        File video = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), IMEI + "_20241202_104500.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24});
        // The recorder's result names the file through the extra extraVideoPath.
        shadowOf(map).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("extraVideoPath", video.getAbsolutePath()));
        eventNaming("videoId", upload("video/mp4", 1));

        click(map, R.id.act_assignmap_btn_text);
        // Running the main looper shows the comment dialog before it is looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) comment.findViewById(R.id.dialog_comment_edt_text)).setText("Porton forzado");
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForEvent("text event", e -> "Porton forzado".equals(e.get("news").getAsString()));
    }

    @Test
    public void mapOpensSmsCallNavigationAndShowsTheKeys() throws Exception {
        // Account 101 is served with cue_nsonidoul set to 1 before the map opens.
        serveData(data -> row(data, "accounts", "cue_iid", "101").addProperty("cue_nsonidoul", "1"));
        AssignMapActivity map = openMap(this);
        String alarmNumber = "+541140008888"; // the centre's TELCRA in the login answer

        click(map, R.id.act_assignmap_btn_sms);
        // SMS, call and navigation are each checked through the intent the map started, and no
        // other app is run.
        assertEquals(Uri.fromParts("sms", alarmNumber, null), nextStarted(map).getData());
        click(map, R.id.act_assignmap_btn_call);
        Intent call = nextStarted(map);
        assertEquals(List.of(Intent.ACTION_CALL, "tel:" + alarmNumber), List.of(call.getAction(), call.getDataString()));
        click(map, R.id.act_assignmap_btn_openGPS);
        Intent chooser = nextStarted(map);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The navigation intent is wrapped in a chooser, so its target is read from EXTRA_INTENT.
        assertEquals("google.navigation:q=-34.6033,-58.3822",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        click(map, R.id.ibKey);
        // The keys dialog is shown asynchronously, so the test waits until the latest dialog
        // exists and is showing.
        waitFor("keys dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Llave porton"));
        assertTrue(message.getText().toString().contains("Caja de seguridad, garita"));
    }

    @Test
    public void contactsAreSortedByOrderAndATapCallsOne() throws Exception {
        serveData(data -> {
            // Contact 601 gets tel_norden 2 and 602 gets tel_norden 1, so 602 is expected in the
            // first row.
            row(data, "accounts", "cue_iid", "101").addProperty("cue_nsonidoul", "1");
            row(data, "contacts", "Id", "601").addProperty("tel_norden", "2");
            row(data, "contacts", "Id", "602").addProperty("tel_norden", "1");
        });
        AssignMapActivity map = openMap(this);
        click(map, R.id.ibPhone);
        ContactsActivity contacts = launch(ContactsActivity.class, waitForStart(ContactsActivity.class));
        ListView list = contacts.findViewById(R.id.contactList);
        // The ListView creates its child rows only after the contacts arrive, so the test waits
        // for both.
        waitFor("contacts", () -> list.getChildCount() == 2);
        assertTrue(texts(list.getChildAt(0)).toString().contains("Mantenimiento"));
        assertTrue(texts(list.getChildAt(1)).toString().contains("Jefe de planta"));
        // Tapping the first row, the contact with order 1, should dial that contact's number.
        list.getChildAt(0).performClick();
        Intent call = nextStarted(contacts);
        assertEquals(List.of(Intent.ACTION_CALL, "tel:+541150002222"), List.of(call.getAction(), call.getDataString()));
    }

    @Test
    public void picturesShowTheAccountUserAndPlatePhotosFromTheGallery() throws Exception {
        serveData(data -> {
            JsonObject assign = row(data, "assigns", "Id", "402");
            assign.addProperty("usu_cimagen", "guardia.jpg");
            assign.addProperty("Photo", "placa.jpg");
            assign.addProperty("domain", "AB 123 CD");
        });
        // Each image has its own width, so each ImageView can be traced to its source file: the
        // account picture is 30, the user 12 and the plate 40.
        Files.write(server.uploadDir().resolve("planta-norte.jpg"), jpeg(30, 20));
        Files.write(server.uploadDir().resolve("guardia.jpg"), jpeg(12, 16));
        Files.write(server.uploadDir().resolve("placa.jpg"), jpeg(40, 10));
        AssignMapActivity map = openMap(this);
        click(map, R.id.idPicture);
        PictureActivity pictures = launch(PictureActivity.class, waitForStart(PictureActivity.class));
        waitFor("account photo", () -> width(pictures, R.id.accountPic) == 30);
        waitFor("user photo", () -> width(pictures, R.id.accountUserPic) == 12);
        // The switch button replaces the account picture with the plate photo in the same
        // accountPic view.
        click(pictures, R.id.btnSwitchPicture);
        waitFor("plate photo", () -> width(pictures, R.id.accountPic) == 40);
        // The plate label shows the assignment's domain field.
        assertEquals("AB 123 CD", ((TextView) pictures.findViewById(R.id.lblPatente)).getText().toString());
    }

    /**
     * Returns -1 until a bitmap is set, a value no check expects, so waitFor keeps polling while
     * the image loads.
     */
    static int width(Activity activity, int id) {
        Drawable drawable = ((ImageView) activity.findViewById(id)).getDrawable();
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null
                ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }
}
