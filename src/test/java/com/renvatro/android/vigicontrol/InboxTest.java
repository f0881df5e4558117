/*
 * Robolectric tests of the inbox opened from the home drawer. They cover listing messages, opening
 * one, which the server then marks read, archiving a checked message after a confirmation dialog,
 * event messages that are only marked read, and an empty inbox. The helpers open the inbox through
 * the "my messages" drawer row, wait for the loading view to hide, read names from the adapter and
 * look up a message's Status on the test server. On that server "1" follows a read and "2" follows
 * an archive.
 */
package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.inbox.InboxActivity;
import com.renvatro.android.vigicontrol.features.inbox.InboxMessageActivity;
import com.renvatro.android.vigicontrol.features.inbox.entity.MessageEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class InboxTest extends AppTest {

    @Test
    public void inboxListsOpensMarksReadAndArchives() {
        InboxActivity inbox = openInbox(loginAs("guardia", "guardia123"));
        ListView list = loaded(inbox);
        // The adapter must hold the three messages of the default data in this order.
        assertEquals(List.of("Cambio de turno", "Recordatorio", "Alarma en Planta Norte"), names(list));

        // an unread message: marked read on the server, then shown with its HTML body
        tap(list, 0);
        // The read mark on the server is awaited before the started message screen is launched
        // from its recorded intent.
        waitFor("message 801 read", () -> "1".equals(status("801")));
        InboxMessageActivity message = launch(InboxMessageActivity.class, waitForStart(InboxMessageActivity.class));
        assertEquals("Cambio de turno", ((TextView) message.findViewById(R.id.inboxMessageName)).getText().toString());
        assertEquals("02/12/2024 08:00", ((TextView) message.findViewById(R.id.inboxMessageDate)).getText().toString());
        WebView body = message.findViewById(R.id.act_inbox_msg_txt_message);
        // The body goes through loadDataWithBaseURL with its HTML markup kept, so the bold tag is
        // still in the loaded data.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("<b>22:00</b>"));

        // archive "Recordatorio": checked in its row, archive, confirm
        row(list, 1).findViewById(R.id.checkbox_inbox).performClick();
        // Only row 1 is checked, so the archive applies to message 802 alone.
        click(inbox, R.id.inbox_button_archive);
        waitFor("archive warning", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("message 802 archived", () -> "2".equals(status("802")));
        waitFor("list without it", () -> names(list).equals(List.of("Cambio de turno", "Alarma en Planta Norte")));
        // Message 801 keeps its read status, so archiving changed only the checked message.
        assertEquals("1", status("801"));
    }

    @Test
    public void eventMessageTapMarksItReadWithoutOpeningAScreen() {
        InboxActivity inbox = openInbox(loginAs("guardia", "guardia123"));
        ListView list = loaded(inbox);
        // Row 2 is an event message, labelled "Panico".
        assertEquals("Panico", ((TextView) row(list, 2).findViewById(R.id.labelAlarm)).getText().toString());

        tap(list, 2);
        waitFor("message 805 read", () -> "1".equals(status("805")));
        waitFor("loading hidden", () -> inbox.findViewById(R.id.view_loading).getVisibility() == View.GONE);
        // Every recorded start is checked, and none may be the message screen, so a tap on an
        // event message only marks it read.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            assertNotEquals(InboxMessageActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void emptyInboxShowsNoRowsAndArchivesNothing() {
        // nocturno's usuIdkey has no messages on the stand-in
        InboxActivity inbox = openInbox(loginAs("nocturno", "nocturno123"));
        ListView list = loaded(inbox);
        assertEquals(0, list.getAdapter().getCount());
        // The retry view stays hidden, so an empty result is not handled as a failed load.
        assertEquals(View.GONE, inbox.findViewById(R.id.rl_retry).getVisibility());

        click(inbox, R.id.inbox_button_archive);
        // Idles the main looper so that any dialog the archive button might show would already
        // exist; with nothing checked, none must appear.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Home's drawer row "My messages", tapped as the guard does, and the inbox it starts. */
    private InboxActivity openInbox(HomeActivity home) {
        // Matches against the drawer's laid-out children and keeps the last row that matches. If
        // none matches, item stays null and the click fails the test with a NullPointerException.
        RecyclerView drawer = home.findViewById(R.id.list_nav);
        String title = home.getString(R.string.my_messages);
        View item = null;
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView text = drawer.getChildAt(i).findViewById(R.id.nav_item_txt);
            if (title.contentEquals(text.getText()))
                item = drawer.getChildAt(i);
        }
        item.performClick();
        return launch(InboxActivity.class, waitForStart(InboxActivity.class));
    }

    private ListView loaded(InboxActivity inbox) {
        // The loading view being GONE is the sign that loading has ended; in these tests that
        // covers both a full and an empty inbox.
        waitFor("inbox loaded", () -> inbox.findViewById(R.id.view_loading).getVisibility() == View.GONE);
        return inbox.findViewById(R.id.listInbox);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((MessageEntity) list.getAdapter().getItem(i)).getName());
        return names;
    }

    /** The row as the list shows it (laid out on the next frame). */
    private View row(ListView list, int position) {
        waitFor("row " + position, () -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private void tap(ListView list, int position) {
        // Passes the real row view, the position and the adapter id, as a user tap does, so the
        // item click listener gets the same arguments.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    private String status(String id) {
        // Finds the test server's message by its "Id" field. An unknown id makes get() throw
        // NoSuchElementException, which fails the test.
        return server.messages().stream().filter(m -> id.equals(m.get("Id").getAsString()))
                .findFirst().get().get("Status").getAsString();
    }
}
