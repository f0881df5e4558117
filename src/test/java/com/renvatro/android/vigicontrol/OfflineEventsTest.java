/*
 * Robolectric tests of offline event buffering. When the server cannot be reached, events are
 * stored as pending BufferEvent rows in the Room database and shown on the offline events screen.
 * They are resent once a connectivity broadcast reports the network back. Other tests push packets
 * straight through SendPacketService queues, compare the offline codes of Constants and
 * ConstantsK, upload files with HttpPostFileMultipartRequest, and mix a FILE row into a resend.
 * dao, texts and shown read state back out, and networkBack brings the network back.
 */
package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.database.room.EventDao;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.offlineevents.OfflineEventsActivity;
import com.renvatro.android.vigicontrol.networking.http.HttpPostFileMultipartRequest;
import com.renvatro.android.vigicontrol.networking.http.HttpRequestListener;
import com.renvatro.android.vigicontrol.model.buffer.BufferEvent;
import com.renvatro.android.vigicontrol.model.buffer.EventType;
import com.renvatro.android.vigicontrol.receiver.WidgetReceiver;
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostPacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ConstantsK;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

public class OfflineEventsTest extends AppTest {

    private EventDao dao() {
        // Fetched on every call, so each poll in waitFor queries the current pending rows.
        return RenvaTroApplication.getAppContext().getDbEvent().eventDao();
    }

    /**
     * Collects the text of every TextView under view, depth first, into the given list and returns
     * that same list.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    /** The rows the open tab of the screen shows. */
    private static List<String> shown(OfflineEventsActivity screen) {
        return texts(screen.findViewById(R.id.list), new ArrayList<>());
    }

    private static void clickDrawerItem(HomeActivity home, int text) {
        RecyclerView drawer = home.findViewById(R.id.list_nav);
        // Unlike the home test's helper, this one measures and lays out the drawer at 600 by 2000
        // pixels first, so the RecyclerView creates child rows that can be searched. It then
        // matches any text inside a row.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 600, 2000);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            if (texts(row, new ArrayList<>()).contains(home.getString(text))) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no drawer item " + home.getString(text));
    }

    /** The system's broadcast when the network comes back. */
    private void networkBack() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow ConnectivityManager reports a connected Wi-Fi network before the broadcast,
        // so a receiver that checks the active network finds it up.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void failedEventIsBufferedShownAndResentWhenTheNetworkComesBack() {
        HomeActivity home = loginAs("guardia", "guardia123");
        // The port is kept so the server can be restarted later on the same port.
        int port = server.port();
        server.stop();
        app.sendBroadcast(new Intent(WidgetReceiver.DEPARTURE_INTENT).setPackage(app.getPackageName()));
        // The fix is given again on every poll because the location request may start only after
        // the broadcast. With the server stopped, the departure event fails and is buffered.
        waitFor("the location request", () -> {
            gpsFix(-34.6036, -58.3813, 8);
            return !dao().getPendingsEvents().isEmpty();
        });
        BufferEvent buffered = dao().getPendingsEvents().get(0);
        assertEquals(EventType.EVENT, buffered.getEventType());
        // The buffered row is a plain EVENT whose detail is the offline departure code.
        assertEquals(Constants.EVENT_ALARM_DEPARTURE_OFFLINE, buffered.getDetail());

        clickDrawerItem(home, R.string.offline_events);
        OfflineEventsActivity screen = launch(OfflineEventsActivity.class, waitForStart(OfflineEventsActivity.class));
        waitFor("the standby row", () -> shown(screen).contains(Constants.EVENT_ALARM_DEPARTURE_OFFLINE));
        assertEquals(true, shown(screen).contains(screen.getString(R.string.standby)));

        server.stop();
        try {
            // Restarts the stub server on the saved port. An IOException, such as the port still
            // being in use, fails the test.
            server = StubServer.start(port);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        networkBack();
        // Once the network is back, the buffer must empty and the departure event must reach the
        // server with zone "5".
        waitFor("the resend", () -> dao().getPendingsEvents().isEmpty());
        assertEquals("5", waitForEvent("departure", e -> Constants.EVENT_ALARM_DEPARTURE_OFFLINE.equals(e.get("eventCid").getAsString()))
                .get("eventZone").getAsString());
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).view.performClick();
        waitFor("the sent row", () -> shown(screen).contains(screen.getString(R.string.sended)));
        assertEquals(true, shown(screen).contains(Constants.EVENT_ALARM_DEPARTURE_OFFLINE));
    }

    /** Two news events sent one after the other on a new events queue. */
    private static void sendTwoNews(int firstPacketId) {
        // Creates a fresh queue for each call, so the two packets below go out in order on that
        // queue only.
        long queue = SendPacketService.getInstance().createQueue(new JsonPostPacketSender(AppParams.REST_EVENTS));
        // The packets use consecutive ids, for example 901 and 902, which the assertions then look
        // for in the payloads.
        for (int packetId : new int[]{firstPacketId, firstPacketId + 1})
            SendPacketService.getInstance().sendPacket(new EventPacket(null, System.currentTimeMillis(), "news", packetId, 0,
                    Constants.EVENT_ALARM_NEWS_OFFLINE, "101", IMEI, "-34.6", "-58.3", "5", "GPS", "3", "", "", "", "luz cortada",
                    12, "", "", "", 80, ""), queue);
    }

    @Test
    public void twoEventsThatFailInARowAreBothBuffered() {
        loginAs("guardia", "guardia123");
        server.stop();
        sendTwoNews(901);
        waitFor("both failures", () -> dao().getPendingsEvents().size() == 2);
        List<String> payloads = new ArrayList<>();
        for (BufferEvent buffered : dao().getPendingsEvents()) payloads.add(buffered.getPayload());
        // The trailing comma in "packetId:901," keeps an id such as 9010 from matching. Each id
        // must appear exactly once, so neither failure is lost or stored twice.
        assertEquals(payloads.toString(), 1, payloads.stream().filter(p -> p.contains("packetId:901,")).count());
        assertEquals(payloads.toString(), 1, payloads.stream().filter(p -> p.contains("packetId:902,")).count());
    }

    @Test
    public void eventsSentWithNoServerSetAreBufferedOneAfterTheOther() {
        loginAs("guardia", "guardia123");
        // With no server address set, the sends cannot go out, and both packets must still be kept
        // as pending rows.
        RenvaTroApplication.getAppContext().clearIpPort();
        sendTwoNews(903);
        waitFor("both kept for later", () -> dao().getPendingsEvents().size() == 2);
    }

    @Test
    public void offlineEventCodesAreTheirOwnInBothConstantTables() {
        ConstantsK.INSTANCE.loadEventsCodes(app);
        assertEquals(Constants.EVENT_ALARM_NEWS_OFFLINE, ConstantsK.INSTANCE.getEVENT_ALARM_NEWS_OFFLINE());
        // The offline news code must equal the Constants value and differ from the online news
        // code, so a buffered event cannot be taken for a live one.
        assertNotEquals(ConstantsK.INSTANCE.getEVENT_ALARM_NEWS(), ConstantsK.INSTANCE.getEVENT_ALARM_NEWS_OFFLINE());
    }

    @Test
    public void anUploadedFileArrivesAsItIsAndACancelledUploadSendsNothing() throws Exception {
        associateServer();
        String url = "http://127.0.0.1:" + server.port() + AppParams.REST_UPLOAD_FILES;
        File picture = new File(app.getCacheDir(), "foto.jpg");
        // One thousand zero bytes; the server must report the upload's size as "1000".
        Files.write(picture.toPath(), new byte[1000]);
        // A one-element array lets the anonymous listener pass its result back to the test.
        boolean[] finished = new boolean[1];
        new HttpPostFileMultipartRequest(url, "image/jpeg", picture.getPath(), new HttpRequestListener() {
            @Override
            public void onRequestFinished(boolean success, String response) {
                finished[0] = success;
            }

            @Override
            public void onProgressUpdated(int progress) {
            }
        }).execute();
        waitFor("the upload", () -> finished[0]);
        assertEquals("1000", server.uploads().get(0).get("size").getAsString());

        // a file that is still being written: the guard cancels once the first part has gone out
        File growing = new File(app.getCacheDir(), "video.mp4");
        // A named pipe blocks the uploader's reads until data is written, so the upload cannot
        // finish in one go. The test needs mkfifo on the host and checks that it exits with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", growing.getPath()).start().waitFor());
        boolean[] progressed = new boolean[1];
        HttpPostFileMultipartRequest upload = new HttpPostFileMultipartRequest(url, "video/mp4", growing.getPath(), new HttpRequestListener() {
            @Override
            public void onRequestFinished(boolean success, String response) {
            }

            @Override
            public void onProgressUpdated(int progress) {
                progressed[0] = true;
            }
        });
        upload.execute();
        try (FileOutputStream out = new FileOutputStream(growing)) {
            out.write(new byte[1000]);
            out.flush();
            waitFor("the first part", () -> progressed[0]);
            // Cancels after the first progress callback, then writes a second block so the
            // uploader's read is not left blocked on the pipe.
            upload.cancel();
            out.write(new byte[1000]);
        }
        // The request's AsyncTask is read by reflection, so the test can wait for it to finish
        // before counting uploads.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field(upload, "task");
        waitFor("the cancelled upload to end", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        // Only the first upload must be recorded; the cancelled one sends nothing.
        assertEquals(1, server.uploads().size());
    }

    @Test
    public void aPacketOfAnotherKindStaysInStandbyAndTheResendGoesOn() {
        loginAs("guardia", "guardia123");
        long now = System.currentTimeMillis();
        // A FILE row one second older than the news row is placed ahead of it, and both are in
        // standby.
        dao().insert(new BufferEvent(0L, EventType.FILE, "foto", BufferEvent.STATE_STANDBY, "/sdcard/foto.jpg", now - 1000));
        dao().insert(new BufferEvent(0L, EventType.EVENT, Constants.EVENT_ALARM_NEWS_OFFLINE, BufferEvent.STATE_STANDBY,
                "{source:'ANDROID',packetId:9,packetSeq:0,accountId:'101',IMEI:'" + IMEI + "',eventCid:'"
                        + Constants.EVENT_ALARM_NEWS_OFFLINE + "',eventZone:'3',eventUser:12,eventDateTime:@20240101120000,imageId:'',"
                        + "qr:'',beacon:'',cpoint:'',nfc:'',news:'luz cortada',videoId:'',audioId:'',battery:80,"
                        + "positionInfo:{latitude:'-34.6',longitude:'-58.3',accuracy:'5',method:'GPS'}}", now));
        networkBack();
        // The news row's payload must be resent as is, so zone "3" and its news text reach the
        // server.
        assertEquals("luz cortada", waitForEvent("the buffered news", e -> "3".equals(e.get("eventZone").getAsString())).get("news").getAsString());
        // Only the FILE row stays pending and in standby, so a packet of another kind does not
        // stop the resend of the rows after it.
        waitFor("the news marked sent", () -> dao().getPendingsEvents().size() == 1);
        assertEquals(EventType.FILE, dao().getPendingsEvents().get(0).getEventType());
        assertEquals(BufferEvent.STATE_STANDBY, dao().getPendingsEvents().get(0).getState());
    }
}
