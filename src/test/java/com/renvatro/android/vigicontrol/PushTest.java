/*
 * Robolectric tests of the push messaging service. Data messages carry an "action" key, and each
 * handled action posts a notification under a fixed id; some also post to EventBus or lead to a
 * screen. A new token must reach the server with the login config, and unknown or empty actions
 * must do nothing. The test instance registers itself on the default EventBus for each test and
 * collects posted events in order. push builds a RemoteMessage from key and value pairs and hands
 * it to the service created before each test.
 */
package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.renvatro.android.vigicontrol.features.assignmap.event.CancelledAsignEvent;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.home.event.NewAssignEvent;
import com.renvatro.android.vigicontrol.features.inbox.InboxActivity;
import com.renvatro.android.vigicontrol.features.inbox.InboxMessageActivity;
import com.renvatro.android.vigicontrol.features.inbox.entity.MessageEntity;
import com.renvatro.android.vigicontrol.service.impl.RenvaTroMessagingService;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class PushTest extends AppTest {

    /**
     * Events in the order they were posted; the assign test reads index 0 and then index 1.
     */
    private final List<Object> posted = new ArrayList<>();
    private RenvaTroMessagingService service;

    /** What the app's screens receive from the service over EventBus. */
    @Subscribe
    public void onNewAssign(NewAssignEvent event) { posted.add(event); }

    @Subscribe
    public void onCancelledAssign(CancelledAsignEvent event) { posted.add(event); }

    @Before
    public void startService() {
        // Building and creating the service runs its onCreate before any message is delivered.
        service = Robolectric.buildService(RenvaTroMessagingService.class).create().get();
        EventBus.getDefault().register(this);
    }

    @After
    public void forgetTheApp() {
        // Unregistering stops later test instances from piling up as subscribers on the shared
        // default bus.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void inboxPushOpensItsMessageAndAssignPushesReachHome() {
        HomeActivity home = loginAs("guardia", "guardia123");

        push("action", "INBOX_MESSAGE", "message_id", "801", "text", "Cambio de turno");
        // An INBOX_MESSAGE push must post notification 1110 with the message text as its content.
        assertEquals("Cambio de turno", text(1110));
        assertNotNull(notifications().getNotificationChannel(notification(1110).getChannelId()));
        // Android 12+ refuses a PendingIntent without a mutability flag (Robolectric does not check)
        assertTrue(shadowOf(notification(1110).contentIntent).isImmutable());
        // the guard taps the notification: the inbox opens that message, marked read on the server
        launch(InboxActivity.class, shadowOf(notification(1110).contentIntent).getSavedIntent());
        // Launching the inbox with the notification's saved intent must start the message screen
        // for message 801 and make the server mark it read.
        Intent opened = waitForStart(InboxMessageActivity.class);
        assertEquals("801", opened.<MessageEntity>getParcelableExtra(InboxMessageActivity.EXTRA_MESSAGE).getId());
        waitFor("message 801 read", () -> server.messages().stream()
                .anyMatch(m -> "801".equals(m.get("Id").getAsString()) && "1".equals(m.get("Status").getAsString())));

        // last: Home's assign button then shakes without end, and Robolectric's looper would run it forever
        push("action", "NEW_ASSIGN");
        // NEW_ASSIGN must set the stored animation flag, post a NewAssignEvent first, show Home's
        // badge and post notification 1101.
        assertTrue(SharedPreferencesRepository.getAnimateAssignBtnHome());
        assertTrue(posted.get(0) instanceof NewAssignEvent);
        assertEquals(View.VISIBLE, home.findViewById(R.id.view_assign_img_pending).getVisibility());
        assertEquals(app.getString(R.string.new_assign), text(1101));

        push("action", "CANCEL_ASSIGN", "id_assign", "601");
        // The id_assign value "601" comes through as assignId of the second posted event, and
        // notification 1102 is posted.
        assertEquals("601", ((CancelledAsignEvent) posted.get(1)).assignId);
        assertEquals(app.getString(R.string.cancel_assign), text(1102));
    }

    @Test
    public void newTokenGoesToTheServerWithTheLoginConfig() {
        // The token arrives before the server is associated, and must still reach the server's
        // device record as lastLogin.pushToken.
        service.onNewToken("fcm-token-guardia-1");
        associateServer();
        waitFor("login config with the token", () -> server.devices().stream().anyMatch(d -> d.has("lastLogin")
                && "fcm-token-guardia-1".equals(d.getAsJsonObject("lastLogin").get("pushToken").getAsString())));
    }

    @Test
    public void unknownAndEmptyActionsNotifyAndPostNothing() {
        // UPDATE_LOGIN and LOGOUT are cases the service leaves empty
        for (String action : new String[]{"REBOOT_DEVICE", "UPDATE_LOGIN", "LOGOUT"})
            push("action", action);
        // A message with no action key at all.
        push("text", "no action");
        // None of the four pushes may post a notification, an EventBus event or an activity start.
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        assertTrue(posted.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void push(String... keysAndValues) {
        // Reads arguments in pairs; push("action", "CANCEL_ASSIGN", "id_assign", "601") adds two
        // data entries. An odd count throws ArrayIndexOutOfBoundsException.
        RemoteMessage.Builder message = new RemoteMessage.Builder("centro@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2)
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(message.build());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    private String text(int id) {
        // Reads EXTRA_TEXT from the notification's extras; a notification with that id but no text
        // fails with a NullPointerException.
        return notification(id).extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString();
    }
}
