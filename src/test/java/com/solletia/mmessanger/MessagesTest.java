/*
 * Robolectric tests that drive the app's activities against the stub SMAP server set up by
 * WithBob. Helper clients post SmapSMS XML to the alice account. Each test then polls with
 * Host.runUntil until the message reaches DbUtil's store or the screen, and only then clicks
 * through views. The bobSends overloads and userSends all funnel into the static sends, which
 * builds the XML and waits for the server's type-16 reply, so no test proceeds before the server
 * has taken the message. What the app sends back is checked by awaiting frame types on the bob
 * client, and server-side state is read through server.eventOf and server.statusOf.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import android.app.AlertDialog;

import androidx.appcompat.widget.Toolbar;

import com.solletia.mmessanger.bubbles.BubblesActivity;
import com.solletia.model.Message;
import com.solletia.model.MyMultiAutoCompleteTextView;
import com.solletia.model.User;
import com.solletia.service.MediaPlayerService;
import com.solletia.stubserver.SmapClient;
import com.solletia.util.DbUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Messages from another user arrive, show, and are answered, read and kept. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends WithBob {


    /** bob sends a message to alice under his device message id. */
    private void bobSends(int priority, String text, long deviceMessageID) throws Exception {
        // Passes empty attribute and trailing-element strings, so the XML carries only Priority,
        // isDestinationDisplayId, Source, DestinationUser and Content.
        bobSends(priority, text, deviceMessageID, "", "");
    }

    /** The same with more SmapSMS attributes (Image, Voice) and elements after the Content (Attachments). */
    private void bobSends(int priority, String text, long deviceMessageID, String attributes, String more)
            throws Exception {
        // Every message from the bob client goes out with Source userID 102, whatever the caller
        // passes.
        sends(bob, 102, priority, text, deviceMessageID, attributes, more);
    }

    /** Another user (signed in as name/name1) sends alice a message, under device message id 1. */
    private void userSends(String name, long userID, String text) throws Exception {
        // A fresh client is made for each call and closed by try-with-resources once the server
        // has taken the message. The password is the name followed by "1", so "carol" signs in as
        // "carol1".
        try (SmapClient user = new SmapClient("127.0.0.1", server.getPort())) {
            assertEquals(SmapClient.LOGIN_OK, user.login(name, name + "1"));
            // Priority 3 and device message id 1 are fixed for every message sent this way.
            sends(user, userID, 3, text, 1, "", "");
        }
    }

    /** The user signed in on that client sends alice a message, and the server takes it (16). */
    private static void sends(SmapClient from, long userID, int priority, String text, long deviceMessageID,
            String attributes, String more) throws Exception {
        // attributes is spliced in straight after the Priority attribute, so a non-empty value
        // must begin with a space, as callers do with " Voice=..." and " Image=...". more lands
        // after Content inside SmapSMS. The destination is userID 101 in every case.
        from.send(67, "<SmapSMS Priority=\"" + priority + "\"" + attributes + " isDestinationDisplayId=\"false\">"
                + "<Source userID=\"" + userID + "\" /><DestinationUser userID=\"101\" DeviceMessageID=\"" + deviceMessageID
                + "\" /><Content>" + text + "</Content>" + more + "</SmapSMS>");
        // Waits up to 5000 ms for a type-16 frame. A null fails the test here, rather than later
        // inside a polling loop with a less clear cause.
        assertNotNull(from.await(16, 5000));
    }

    /** Another device of alice's, signed in. */
    private SmapClient aliceElsewhere() throws Exception {
        // Unlike userSends, the client is returned still open, and each caller closes it.
        SmapClient alice = new SmapClient("127.0.0.1", server.getPort());
        assertEquals(SmapClient.LOGIN_OK, alice.login("alice", "alice1"));
        return alice;
    }

    /**
     * Scans the adapter rather than the visible children, so rows scrolled off screen are found
     * too. It returns -1 when no message has that text, which the deletion checks assert. Every
     * item is cast to Message, so the list must hold nothing else.
     */
    private static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((Message) list.getItemAtPosition(i)).getText())) {
                return i;
            }
        }
        return -1;
    }

    /** The names of the users a list shows, without its section letters. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Section letters are items of another type, so only User items are kept. Their
            // toString is what gets compared, for example "Bob Baker".
            if (list.getItemAtPosition(i) instanceof User) {
                names.add(list.getItemAtPosition(i).toString());
            }
        }
        return names;
    }

    private static byte[] file(String name) throws Exception {
        // openFileInput reads from the app's private files directory, so name must be a bare file
        // name such as a message's stored image path.
        try (InputStream in = RuntimeEnvironment.getApplication().openFileInput(name)) {
            return in.readAllBytes();
        }
    }

    private static Message stored(String text) {
        // Looks only in the active messages and matches the exact text. It returns the first match
        // or null, and tests poll it to learn that a message reached the database.
        for (Message message : DbUtil.getDbUtil().getActiveMessages(false)) {
            if (text.equals(message.getText())) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void receivedMessageIsStoredNotifiedTonedAndAcknowledged() throws Exception {
        Host.signedIn("alice", "alice1");
        // Cleared after sign-in, so index 0 below is the service started for the incoming message
        // rather than one started during sign-in.
        Host.startedServices.clear();
        bobSends(2, "Pump room flooding", 7);

        // Storage and the tone service happen asynchronously, so both are polled together.
        assertTrue(Host.runUntil(() -> stored("Pump room flooding") != null && !Host.startedServices.isEmpty(), 10000));
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(notifications).size());   // the service's own, and the message's
        Intent tone = Host.startedServices.get(0);
        assertEquals(MediaPlayerService.class.getName(), tone.getComponent().getClassName());
        assertEquals(2, tone.getIntExtra("priority", 0));
        // The reply bob receives must name his own device message id, 7.
        assertTrue(bob.await(18, 5000).contains("DeviceMessageID=\"7\""));
        // The server keeps alice's latest event as a code and a label. It is polled because the
        // event can lag behind the frame to bob.
        assertTrue(Host.runUntil(() -> "202".equals(server.eventOf("alice")[0]), 5000));
        assertEquals("Alerted", server.eventOf("alice")[1]);
    }

    @Test
    public void alertScreenShowsTopPriorityMessageInItsSkinAndAcceptReachesSender() throws Exception {
        DrawerActivity drawer = Host.signedIn("alice", "alice1");
        bobSends(3, "Coffee is ready", 1);
        // The Voice attribute carries three Base64-encoded bytes. Priority 1 outranks 3, so this
        // message is the one the alert screen shows, although it was sent second.
        bobSends(1, "Fire in block C", 2, " Voice=\"" + Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}) + "\"", "");
        assertTrue(Host.runUntil(() -> stored("Fire in block C") != null && stored("Coffee is ready") != null, 10000));
        // An extra second of looper time lets the alert screen lay itself out after both messages
        // are stored.
        Host.run(1000);

        TextView content = drawer.findViewById(R.id.alert_content);
        assertEquals("Fire in block C", content.getText().toString());
        assertEquals("EMERGENCY", ((TextView) drawer.findViewById(R.id.alert_title)).getText().toString());
        // The skin colour for this priority, compared as an ARGB int.
        assertEquals(0xFFB00020, ((ColorDrawable) drawer.findViewById(R.id.alert_const_layout).getBackground()).getColor());

        // Gives every media source a 60000 ms duration so the shadow player can prepare and play
        // the voice clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ImageButton play = drawer.findViewById(R.id.play_button);
        // The first click plays and shows the stop icon, and the second stops and shows play
        // again. The icon is identified by the resource it was created from.
        play.performClick();
        assertTrue(Host.runUntil(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_stop, 5000));
        play.performClick();
        assertTrue(Host.runUntil(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_play, 5000));

        // The selector opens a list dialog of three responses. Item 1 is chosen, and clicking
        // progress_view then sends it.
        drawer.findViewById(R.id.progress_view_selector).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, choices.getAdapter().getCount());
        assertEquals("On route", choices.getAdapter().getItem(1));
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        drawer.findViewById(R.id.progress_view).performClick();
        // bob receives a type-77 frame carrying the chosen response as LiveboardStatus.
        assertTrue(bob.await(77, 10000).contains("LiveboardStatus=\"On route\""));

        // The busy button must leave the server with status 3 and event code 204 for alice. Both
        // are polled in one condition.
        drawer.findViewById(R.id.button_busy).performClick();
        assertTrue(Host.runUntil(() -> server.statusOf("alice") == 3
                && "204".equals(server.eventOf("alice")[0]), 5000));
    }

    @Test
    public void inboxListsByPriorityAndATappedMessageOpensIsReadAckedShowsItsFilesAndIsDeleted() throws Exception {
        DrawerActivity drawer = Host.signedIn("alice", "alice1");
        // The stub server's logo image serves as the photo, so its bytes can be compared with what
        // the app stores.
        byte[] photo = Files.readAllBytes(Paths.get("stubs/server/images/customer_logo.png"));
        byte[] pdf = "%PDF-1.4 floor plan".getBytes();
        // The image travels as an attribute, and the PDF as an Attachment element after Content.
        bobSends(3, "Coffee is ready", 1, " Image=\"" + Base64.getEncoder().encodeToString(photo) + "\"",
                "<Attachments><Attachment fileName=\"plan.pdf\" fileData=\""
                        + Base64.getEncoder().encodeToString(pdf) + "\"/></Attachments>");
        bobSends(1, "Fire in block C", 2);
        assertTrue(Host.runUntil(() -> stored("Fire in block C") != null && stored("Coffee is ready") != null, 10000));

        // The inbox orders by priority: the priority-1 message is at row 0 even though it arrived
        // second.
        Host.open(drawer, 1);
        ListView inbox = drawer.findViewById(R.id.listViewMessagesInbox);
        assertEquals(0, rowOf(inbox, "Fire in block C"));
        assertEquals(1, rowOf(inbox, "Coffee is ready"));
        // Tapping row 1 brings the lower-priority message onto the alert screen.
        shadowOf(inbox).performItemClick(1);
        Host.run(1000);
        assertEquals("Coffee is ready", ((TextView) drawer.findViewById(R.id.alert_content)).getText().toString());

        // Accepting sends bob a type-20 frame that names device message id 1 and alice's display
        // name as ackUserName.
        drawer.findViewById(R.id.progress_view).performClick();
        String read = bob.await(20, 10000);
        assertTrue(read, read.contains("DeviceMessageID=\"1\"") && read.contains("ackUserName=\"Alice Archer\""));
        Message received = stored("Coffee is ready");
        // The image is saved as a private file whose name the message keeps, and the attachment
        // path holds just the file name.
        assertArrayEquals(photo, file(received.getImagePath()));
        assertEquals("plan.pdf", received.getAttachmentPath());

        Host.open(drawer, 4);    // the conversation with bob, then the message in it
        ListView conversations = drawer.findViewById(R.id.listViewMessagesInbox);
        shadowOf(conversations).performItemClick(rowOf(conversations, "Fire in block C"));
        // Host.await returns the activity once it has started, here the thread of bubbles, where
        // the earlier message is tapped.
        ListView thread = Host.await(BubblesActivity.class, 5000).findViewById(R.id.listView1);
        shadowOf(thread).performItemClick(rowOf(thread, "Coffee is ready"));
        InboxOutboxMessageActivity message = Host.await(InboxOutboxMessageActivity.class, 5000);
        // Lets the message screen load its image and attachment before anything is clicked.
        Host.run(500);
        message.findViewById(R.id.newMessageImageView).performClick();
        assertEquals(View.VISIBLE, message.findViewById(R.id.newMessageImageViewFullScreen).getVisibility());
        // A pdf MIME mapping plus a fake activity whose filter matches ACTION_VIEW on
        // application/pdf, so the attachment click resolves to an intent that leaves the app.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        pdfs.addDataType("application/pdf");
        shadowOf(message.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(message.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);
        message.findViewById(R.id.newAttachmentImageView).performClick();
        assertTrue(Host.runUntil(() -> !Host.externalIntents.isEmpty(), 5000));
        Intent view = Host.externalIntents.get(0);
        assertEquals("application/pdf", view.getType());
        // The intent's data URI must open through the content resolver and return the same bytes
        // that were sent.
        try (InputStream copy = message.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(pdf, copy.readAllBytes());
        }

        Menu menu = ((Toolbar) message.findViewById(R.id.action_bar)).getMenu();
        // Delete in the toolbar menu takes the message out of the active store, which stored then
        // reports as null.
        assertTrue(menu.performIdentifierAction(R.id.action_delete, 0));
        assertTrue(Host.runUntil(() -> stored("Coffee is ready") == null, 5000));
    }

    @Test
    public void answeredMessageExpandsInRecentAndAConversationOpensInBubbles() throws Exception {
        DrawerActivity drawer = Host.signedIn("alice", "alice1");
        bobSends(3, "Coffee is ready", 1);
        bobSends(1, "Fire in block C", 2);
        assertTrue(Host.runUntil(() -> stored("Fire in block C") != null && stored("Coffee is ready") != null, 10000));
        Host.run(1000);
        drawer.findViewById(R.id.progress_view).performClick();    // accepts the top alert
        assertTrue(bob.await(20, 10000).contains("DeviceMessageID=\"2\""));
        // Once accepted, the message counts among the responded messages, which drawer entry 3
        // groups.
        assertTrue(Host.runUntil(() -> DbUtil.getDbUtil().getRespondedMessages().size() == 1, 5000));

        Host.open(drawer, 3);
        ExpandableListView recent = drawer.findViewById(R.id.listViewExpandableMessages);
        // Only the answered message forms a group; the unanswered priority-3 message is not
        // listed.
        assertEquals(1, recent.getExpandableListAdapter().getGroupCount());
        assertEquals("Fire in block C", recent.getExpandableListAdapter().getGroup(0));
        assertTrue(recent.expandGroup(0));
        Host.run(300);
        // After expanding, child 1 of the list is the first row under group 0. Its text includes
        // the responded label.
        TextView times = recent.getChildAt(1).findViewById(R.id.expandedMessageTextMessageRow);
        assertTrue(times.getText().toString().contains(drawer.getString(R.string.responded)));

        userSends("carol", 103, "Gate is open");
        // Waiting for two teams ensures the team list has loaded before one is picked from it.
        assertTrue(Host.runUntil(() -> ContactsFragment.getTeams().size() == 2, 10000));
        Intent toTeam = new Intent(drawer, NewMessageActivity.class).putExtra("teamObject",    // Security, without bob
                ContactsFragment.getTeams().stream().filter(team -> team.getId() == 2).findFirst().get());
        // The composer is built directly with the team extra rather than reached through the UI.
        NewMessageActivity compose = Robolectric.buildActivity(NewMessageActivity.class, toTeam).setup().get();
        ((EditText) compose.findViewById(R.id.boxMessage)).setText("Drill at three");
        compose.findViewById(R.id.btnSend).performClick();
        // Waits for both the sent message in the outbox and carol's message in the store.
        assertTrue(Host.runUntil(() -> DbUtil.getDbUtil().getOutboxMessages().size() == 1
                && stored("Gate is open") != null, 10000));

        Host.open(drawer, 4);    // one row each: bob's latest, carol's, the team's
        ListView conversations = drawer.findViewById(R.id.listViewMessagesInbox);
        assertEquals(3, conversations.getAdapter().getCount());
        assertTrue(rowOf(conversations, "Fire in block C") >= 0 && rowOf(conversations, "Gate is open") >= 0
                && rowOf(conversations, "Drill at three") >= 0);
        // A newer message from bob replaces his row instead of adding one, so the count stays at
        // 3.
        bobSends(3, "Lunch at noon", 3);
        assertTrue(Host.runUntil(() -> rowOf(conversations, "Lunch at noon") >= 0, 10000));
        assertEquals(3, conversations.getAdapter().getCount());
        // Tapping the row acknowledges the unread message, which reaches bob as a type-20 frame
        // naming id 3.
        shadowOf(conversations).performItemClick(rowOf(conversations, "Lunch at noon"));
        assertTrue(bob.await(20, 10000).contains("DeviceMessageID=\"3\""));
        BubblesActivity bubbles = Host.await(BubblesActivity.class, 5000);
        ListView thread = bubbles.findViewById(R.id.listView1);
        // bob's thread holds his three messages.
        assertEquals(3, thread.getAdapter().getCount());
        Menu menu = ((Toolbar) bubbles.findViewById(R.id.action_bar)).getMenu();
        // Reply opens a composer addressed to bob, and what it sends reaches him as a type-22
        // frame.
        assertTrue(menu.performIdentifierAction(R.id.action_reply, 0));
        NewMessageActivity reply = Host.await(NewMessageActivity.class, 5000);
        ((EditText) reply.findViewById(R.id.boxMessage)).setText("Thanks");
        reply.findViewById(R.id.btnSend).performClick();
        assertTrue(bob.await(22, 10000).contains("<Content>Thanks</Content>"));
    }

    @Test
    public void messagesSentWhileSignedOutArriveAtSignIn() throws Exception {
        // Sent before any sign-in. The server hands the message over when alice signs in, and only
        // then does bob get the type-18 frame for id 9.
        bobSends(2, "Shift starts at six", 9);
        Host.signedIn("alice", "alice1");
        assertTrue(Host.runUntil(() -> stored("Shift starts at six") != null, 10000));
        assertTrue(bob.await(18, 5000).contains("DeviceMessageID=\"9\""));
    }

    @Test
    public void cloudMessageIsFetchedAtSignInOpensAddsItsSenderToContactsAndIsDeleted() throws Exception {
        // A second device of alice's adds a message to her cloud with a type-37 request, which the
        // server confirms with type 38. That client is closed before the app signs in.
        SmapClient elsewhere = aliceElsewhere();
        elsewhere.send(37, "<addMessageReq><SmapSMS DeviceMessageID=\"5\" ServerMessageID=\"77\" Priority=\"2\">"
                + "<Source userID=\"104\" /><DestinationUser userID=\"101\" /><Content>Keep the gate shut</Content>"
                + "</SmapSMS><extraInfo ackStatus=\"4\" Date=\"1700000000000\"/></addMessageReq>");
        assertNotNull(elsewhere.await(38, 5000));
        elsewhere.close();

        DrawerActivity drawer = Host.signedIn("alice", "alice1");
        // Drawer entry 5 lists the cloud messages.
        Host.open(drawer, 5);
        ListView cloud = drawer.findViewById(R.id.listViewMessagesInbox);
        assertEquals(0, rowOf(cloud, "Keep the gate shut"));
        shadowOf(cloud).performItemClick(0);
        InboxOutboxMessageActivity message = Host.await(InboxOutboxMessageActivity.class, 5000);
        assertEquals("Keep the gate shut", ((TextView) message.findViewById(R.id.messageText)).getText().toString());
        // Opened from the cloud list, the message screen uses the cloud string as its title.
        assertEquals(message.getString(R.string.cloud), message.getSupportActionBar().getTitle());
        Menu menu = ((Toolbar) message.findViewById(R.id.action_bar)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.action_add_to_contact, 0));    // dave is no contact of alice
        // Adding the sender makes user 104 known to DbUtil.
        assertTrue(Host.runUntil(() -> DbUtil.getDbUtil().getUserForID(104) != null, 5000));
        // Up returns to the drawer so the cloud list can be used again.
        shadowOf(message).clickMenuItem(android.R.id.home);
        Host.await(DrawerActivity.class, 5000);

        // A long press and confirmation delete the message from the cloud. A toast confirms it,
        // and the row disappears.
        cloud.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> drawer.getString(R.string.cloud_deleted).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(-1, rowOf(cloud, "Keep the gate shut"));

        // a second sender who is no contact, added from the conversation: both are contacts wherever asked
        userSends("heidi", 108, "Lift 2 is stuck");
        assertTrue(Host.runUntil(() -> stored("Lift 2 is stuck") != null, 10000));
        Host.open(drawer, 4);
        ListView conversations = drawer.findViewById(R.id.listViewMessagesInbox);
        shadowOf(conversations).performItemClick(rowOf(conversations, "Lift 2 is stuck"));
        BubblesActivity bubbles = Host.await(BubblesActivity.class, 5000);
        // The conversation screen offers the same add-to-contact action for user 108.
        assertTrue(((Toolbar) bubbles.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.action_add_to_contact, 0));
        assertTrue(Host.runUntil(() -> DbUtil.getDbUtil().getUserForID(108) != null, 5000));
        bubbles.finish();
        Host.await(DrawerActivity.class, 5000);

        Host.open(drawer, 6);
        ListView users = drawer.findViewById(R.id.myListViewUsers);
        List<String> all = List.of("Bob Baker", "Carol Clark", "David Dunn", "Heidi Hill");
        // The order matters here, because names keeps the adapter's order.
        assertEquals(all, names(users));
        ContactsFragment.getUsers().removeIf(user -> user.getUserID() > 103);   // what the app lost, a refresh shows again
        TabHost tabs = drawer.findViewById(R.id.TabHost01);
        // Switching tabs away and back redraws the list from getUsers, so it shows only the two
        // users left.
        tabs.setCurrentTab(1);
        tabs.setCurrentTab(0);
        assertEquals(List.of("Bob Baker", "Carol Clark"), names(users));
        // Refresh fetches the contacts again and brings all four back.
        shadowOf(drawer).clickMenuItem(R.id.action_refresh);
        assertTrue(Host.runUntil(() -> all.equals(names(users)), 5000));

        int dave = all.indexOf("David Dunn") + 3;   // below the sections B, C and D
        // The adapter position is 5: David Dunn's index 2 among the names, plus the three section
        // rows above him.
        users.performItemClick(users.getAdapter().getView(dave, null, users), dave, dave);
        NewMessageActivity compose = Host.await(NewMessageActivity.class, 5000);
        ViewGroup form = compose.findViewById(R.id.linear_layout_new_message);
        // The recipient field is the form's last child, and it already holds the tapped user.
        MyMultiAutoCompleteTextView to = (MyMultiAutoCompleteTextView) form.getChildAt(form.getChildCount() - 1);
        // Typing "Hei" must narrow the suggestions to one, which performCompletion then adds as a
        // second recipient.
        to.getText().append("Hei");
        assertTrue(Host.runUntil(() -> to.getAdapter().getCount() == 1, 5000));
        to.performCompletion();
        Host.run(300);
        assertEquals("[David Dunn, Heidi Hill]", to.getObjects().toString());
        compose.finish();

        // a team written to from Contacts, removed, and added again from its conversation
        tabs.setCurrentTab(1);
        ListView teams = drawer.findViewById(R.id.myListViewTeams);
        int security = 3;   // below O, Operations and S
        // Tapping the team opens a composer addressed to it.
        teams.performItemClick(teams.getAdapter().getView(security, null, teams), security, security);
        NewMessageActivity toTeam = Host.await(NewMessageActivity.class, 5000);
        ((EditText) toTeam.findViewById(R.id.boxMessage)).setText("Gate 3 camera is down again");
        toTeam.findViewById(R.id.btnSend).performClick();
        assertTrue(Host.runUntil(() -> DbUtil.getDbUtil().getOutboxMessages().size() == 1, 10000));
        Host.await(DrawerActivity.class, 5000);
        // The long click is made through the listener with a null view. Confirming removes the
        // team, leaving only Operations.
        teams.getOnItemLongClickListener().onItemLongClick(teams, null, security, security);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> "[Operations]".equals(ContactsFragment.getTeams().toString()), 5000));
        Host.open(drawer, 4);
        ListView threads = drawer.findViewById(R.id.listViewMessagesInbox);
        // The conversation with the removed team remains and offers to add the team back.
        shadowOf(threads).performItemClick(rowOf(threads, "Gate 3 camera is down again"));
        bubbles = Host.await(BubblesActivity.class, 5000);
        assertTrue(((Toolbar) bubbles.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.action_add_to_contact, 0));
        assertTrue(Host.runUntil(() -> ContactsFragment.getTeams().size() == 2, 5000));
        bubbles.finish();
        Host.await(DrawerActivity.class, 5000);
        shadowOf(threads).performItemClick(rowOf(threads, "Gate 3 camera is down again"));
        bubbles = Host.await(BubblesActivity.class, 5000);
        // Once the team is a contact again, the action is gone from the menu.
        assertNull(((Toolbar) bubbles.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_add_to_contact));
        bubbles.finish();
        Host.await(DrawerActivity.class, 5000);
        Host.open(drawer, 6);
        ((TabHost) drawer.findViewById(R.id.TabHost01)).setCurrentTab(1);
        ListView shownTeams = drawer.findViewById(R.id.myListViewTeams);
        // The team is back at position 3 in the teams tab.
        assertEquals("Security", shownTeams.getAdapter().getItem(security).toString());
        drawer.finish();   // its contacts screen, which the service would otherwise still feed in later tests
        Host.run(100);
        // After Host.reset, a new client asks for the cloud from version 0. The message deleted in
        // the app must be missing from the type-36 reply.
        Host.reset();
        elsewhere = aliceElsewhere();
        elsewhere.send(35, "<cloudRequest cloudVersion=\"0\" />");
        assertFalse(elsewhere.await(36, 5000).contains("Keep the gate shut"));
        elsewhere.close();
    }
}
