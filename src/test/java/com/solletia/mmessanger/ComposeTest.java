/*
 * Robolectric tests of writing and sending messages as alice, read back from what bob's SmapClient
 * receives. The bob client and the server come from the WithBob base. Compose screens are mostly
 * built straight from intents with Robolectric.buildActivity rather than reached by navigating,
 * after polling ContactsFragment's contact and team lists until the sync has filled them. The
 * tests check the XML bob receives, using a regex attribute reader, and outbox states stored by
 * DbUtil as bob's acknowledgements arrive. They also drive attachments, templates, replies, quick
 * replies, demo mode and the refusal of a message with no recipient.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import android.widget.TextView;

import com.solletia.model.Message;
import com.solletia.model.MyMultiAutoCompleteTextView;
import com.solletia.model.PersonalGroup;
import com.solletia.model.Team;
import com.solletia.model.Template;
import com.solletia.model.User;
import com.solletia.mmessanger.bubbles.BubblesActivity;
import com.solletia.stubserver.SmapClient;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Writing and sending messages, their outbox states, templates and quick replies. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest extends WithBob {


    /** Opens the compose screen for a contact, with the intent that tapping it in the contacts list sends. */
    private static NewMessageActivity composeTo(long userID) {
        // Waits up to 10 s for the contact sync; the extra named "userId" carries the User object
        // itself, not its id.
        assertTrue(Host.runUntil(() -> contact(userID) != null, 10000));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewMessageActivity.class);
        intent.putExtra("userId", contact(userID));
        return Robolectric.buildActivity(NewMessageActivity.class, intent).setup().get();
    }

    private static User contact(long userID) {
        for (User user : ContactsFragment.getUsers()) {
            if (user.getUserID() == userID) {
                return user;
            }
        }
        return null;
    }

    /** What bob receives of that type, while the app runs. */
    private String bobReceives(int type) {
        // A one-element array, because the lambda cannot assign a local; each poll waits 50 ms on
        // bob's socket while Host keeps the app running. The result is null if nothing of that
        // type arrives within 10 s.
        String[] received = new String[1];
        Host.runUntil(() -> (received[0] = bob.await(type, 50)) != null, 10000);
        return received[0];
    }

    private static String attribute(String xml, String name) {
        // Returns the first occurrence of name="..." in the XML, or null when it is absent;
        // attribute("<x Priority=\"2\"/>", "Priority") gives "2".
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void messageToAContactReachesItAndItsOutboxStateFollowsTheReader() throws Exception {
        DrawerActivity drawer = Host.signedIn("alice", "alice1");
        // Taken before sending, so the stored timestamp can be checked to fall between this and
        // the time of the check.
        long before = System.currentTimeMillis();
        NewMessageActivity compose = composeTo(102);
        ((EditText) compose.findViewById(R.id.boxMessage)).setText("Meet at gate 4");
        compose.findViewById(R.id.btnPriority).performClick();
        ListView priorities = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 2 of the priority chooser is the one that arrives at bob as Priority="2".
        priorities.performItemClick(priorities.getAdapter().getView(2, null, priorities), 2, 2);
        compose.findViewById(R.id.btnSend).performClick();

        String received = bobReceives(22);
        assertNotNull(received);
        assertTrue(received.contains("<Content>Meet at gate 4</Content>"));
        assertEquals("2", attribute(received, "Priority"));
        String serverID = attribute(received, "ServerMessageID");

        // State 1 is reached once the message has gone out. bob's type 17 ACK moves it to 2, and
        // his type 19 ACK moves it to 4, which the conversation shows as read.
        assertTrue(Host.runUntil(() -> outboxState() == 1, 10000));
        bob.send(17, "<SmapACK DeviceMessageID=\"0\" ServerMessageID=\"" + serverID + "\" ACKStatus=\"1\"/>");
        assertTrue(Host.runUntil(() -> outboxState() == 2, 10000));
        Message sent = DbUtil.getDbUtil().getOutboxMessages().get(0);
        assertTrue(sent.getTimestamp() >= before && sent.getTimestamp() <= System.currentTimeMillis());
        Host.open(drawer, 2);
        // The outbox row keeps the sending label with the original timestamp, while the
        // conversation shows the state with its last-updated time.
        assertEquals(drawer.getString(R.string.status_sending) + " " + Util.getShortDate(sent.getTimestamp(), true),
                shownText(drawer.findViewById(R.id.listViewMessagesInbox), R.id.dateTV));
        assertEquals(drawer.getString(R.string.status_delivered) + " " + Util.getShortDate(lastUpdated(), true),
                conversationState(drawer));
        // The last-updated time moves with each ACK and is never earlier than the send time.
        assertTrue(lastUpdated() >= sent.getTimestamp());

        bob.send(19, "<SmapACK DeviceMessageID=\"0\" ServerMessageID=\"" + serverID + "\" ACKStatus=\"1\"/>");
        assertTrue(Host.runUntil(() -> outboxState() == 4, 10000));
        assertEquals(drawer.getString(R.string.status_read) + " " + Util.getShortDate(lastUpdated(), true),
                conversationState(drawer));
    }

    @Test
    public void keyboardSendActionSendsAsTheSendButtonDoes() throws Exception {
        Host.signedIn("alice", "alice1");
        EditText text = composeTo(102).findViewById(R.id.boxMessage);
        text.setText("On the way");
        // The keyboard's send action must send exactly as the button does.
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(bobReceives(22).contains("<Content>On the way</Content>"));
    }

    @Test
    public void callBackRequestTellsTheRecipientTheSendersExtension() throws Exception {
        Host.signedIn("alice", "alice1");
        NewMessageActivity compose = composeTo(102);
        ((EditText) compose.findViewById(R.id.boxMessage)).setText("About the rota");
        compose.addAttachmentClicked(null);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 5 of the attachment chooser turns the message into a call-back request. The content
        // is the request text, then alice's extension 1101, then her own text: "<request> 1101.
        // About the rota".
        choices.performItemClick(choices.getAdapter().getView(5, null, choices), 5, 5);     // "Request call back"
        compose.findViewById(R.id.btnSend).performClick();
        assertTrue(bobReceives(22).contains("<Content>" + compose.getString(R.string.request_call_back_msg)
                + " 1101. About the rota</Content>"));
    }

    private static long lastUpdated() {
        return DbUtil.getDbUtil().getOutboxMessages().get(0).getTimestampLastUpdated();
    }

    /** The text that the first row of a list shows in the given view. */
    private static String shownText(ListView list, int id) {
        // getView(0, null, list) inflates row 0 afresh, so its text is read even when no row is
        // laid out on screen.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    /** The state line of the message in its conversation, opened from the drawer's Conversations. */
    private static String conversationState(DrawerActivity drawer) {
        Host.open(drawer, 4);
        shadowOf((ListView) drawer.findViewById(R.id.listViewMessagesInbox)).performItemClick(0);
        BubblesActivity bubbles = Host.await(BubblesActivity.class, 5000);
        String state = shownText(bubbles.findViewById(R.id.listView1), R.id.bubbleMessageReadDate);
        // The conversation screen is finished and given 500 ms so the drawer is on top again for
        // the next call of this helper.
        bubbles.finish();
        Host.run(500);
        return state;
    }

    @Test
    public void messageToAPersonalGroupReachesItsMembers() throws Exception {
        // A second client signed in as alice creates the personal group "Night shift" with bob as
        // its member, waits for the type 55 reply and disconnects before alice signs in.
        SmapClient elsewhere = new SmapClient("127.0.0.1", server.getPort());
        assertEquals(SmapClient.LOGIN_OK, elsewhere.login("alice", "alice1"));
        elsewhere.send(54, "<addGroup><Group GroupName=\"Night shift\"><GroupMembers><contact userID=\"102\"/>"
                + "</GroupMembers></Group></addGroup>");
        assertNotNull(elsewhere.await(55, 5000));
        elsewhere.close();

        Host.signedIn("alice", "alice1");
        assertTrue(Host.runUntil(() -> team("Night shift") != null, 10000));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewMessageActivity.class);
        // A team is passed under "teamObject" instead of a contact, so the message goes to the
        // group's members.
        intent.putExtra("teamObject", team("Night shift"));
        NewMessageActivity compose = Robolectric.buildActivity(NewMessageActivity.class, intent).setup().get();
        ((EditText) compose.findViewById(R.id.boxMessage)).setText("Night shift starts at ten");
        compose.findViewById(R.id.btnSend).performClick();
        String received = bobReceives(22);
        assertTrue(received, received.contains("<Content>Night shift starts at ten</Content>"));
    }

    /**
     * Matches only personal groups by name, unlike the overload below, which matches any team by
     * id.
     */
    private static PersonalGroup team(String name) {
        for (Team team : ContactsFragment.getTeams()) {
            if (team instanceof PersonalGroup && name.equals(team.getName())) {
                return (PersonalGroup) team;
            }
        }
        return null;
    }

    @Test
    public void sentMessageIsAddedToTheCloudFromTheOutbox() throws Exception {
        DrawerActivity drawer = Host.signedIn("alice", "alice1");
        NewMessageActivity compose = composeTo(102);
        ((EditText) compose.findViewById(R.id.boxMessage)).setText("Keys are at the desk");
        compose.findViewById(R.id.btnSend).performClick();
        assertNotNull(bobReceives(22));

        Host.open(drawer, 2);
        // Row 0 of the outbox is the message just sent; its view's toolbar offers adding it to the
        // cloud.
        shadowOf((ListView) drawer.findViewById(R.id.listViewMessagesInbox)).performItemClick(0);
        InboxOutboxMessageActivity sent = Host.await(InboxOutboxMessageActivity.class, 5000);
        assertTrue(((Toolbar) sent.findViewById(R.id.action_bar)).getMenu()
                .performIdentifierAction(R.id.action_add_to_cloud, 0));
        // The cloud is updated through the server, so the service's cloud list is polled until the
        // text appears.
        assertTrue(Host.runUntil(() -> ServiceSMAP.getService().getCloudMessages().stream()
                .anyMatch(m -> "Keys are at the desk".equals(m.getText())), 10000));
    }

    private static int outboxState() {
        // Only the first outbox message is read; the loop returns on its first pass, and -1 means
        // the outbox is empty.
        for (Message message : DbUtil.getDbUtil().getOutboxMessages()) {
            return message.getACKstatus();
        }
        return -1;
    }

    private static Team team(long id) {
        for (Team team : ContactsFragment.getTeams()) {
            if (team.getId() == id) {
                return team;
            }
        }
        return null;
    }

    /** Picks a row of the compose screen's attachment chooser and answers its picker with that file. */
    private static void attach(NewMessageActivity compose, int row, File file) {
        // The chosen row starts an external picker, which Host records in externalIntents. The
        // test removes that intent and answers it with RESULT_OK and the file's Uri, as the picker
        // would.
        compose.addAttachmentClicked(null);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(row, null, choices), row, row);
        assertTrue(Host.runUntil(() -> !Host.externalIntents.isEmpty(), 5000));
        shadowOf(compose).receiveResult(Host.externalIntents.remove(0), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void messageToATeamWithAnImageAFileAndAVoiceRecordingReachesItsMembers() throws Exception {
        Host.signedIn("alice", "alice1");
        // Team 1 is the team the received XML is later checked to name as DestinationTeam.
        assertTrue(Host.runUntil(() -> team(1) != null, 10000));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewMessageActivity.class);
        intent.putExtra("teamObject", team(1));
        NewMessageActivity compose = Robolectric.buildActivity(NewMessageActivity.class, intent).setup().get();
        ((EditText) compose.findViewById(R.id.boxMessage)).setText("Shift handover");

        // A 40 x 30 PNG written to the cache directory, used as the picked image.
        File photo = new File(compose.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        attach(compose, 3, photo);
        assertTrue(Host.runUntil(() -> compose.findViewById(R.id.newMessageImageView).getVisibility() == View.VISIBLE, 5000));
        File report = new File(compose.getCacheDir(), "report.pdf");
        Files.write(report.toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII));
        // Read permission is granted only before the file row; the image pick above runs without
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        attach(compose, 4, report);
        assertTrue(Host.runUntil(() -> compose.findViewById(R.id.newAttachmentImageView).getVisibility() == View.VISIBLE, 5000));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        compose.addAttachmentClicked(null);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 1 shows the audio recorder. A long press on its first child starts recording, 300 ms
        // of real time passes, the touch-up stops it, and Save keeps it.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        View mic = ((ViewGroup) compose.findViewById(R.id.linear_layout_audio)).getChildAt(0);
        mic.performLongClick();
        Thread.sleep(300);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        compose.findViewById(R.id.btnSave).performClick();
        compose.findViewById(R.id.btnSend).performClick();

        String received = bobReceives(22);
        // The decoded voice recording starts with "RIFF", the header of a WAV file.
        assertEquals("RIFF", new String(Base64.getDecoder().decode(attribute(received, "Voice")), 0, 4, StandardCharsets.US_ASCII));
        assertTrue(received.contains("<DestinationTeam teamID=\"1\""));
        assertTrue(received.contains("<Content>Shift handover</Content>"));
        assertNotNull(attribute(received, "Image"));
        // The file attachment arrives base64-encoded and decodes to exactly the bytes written
        // above.
        assertEquals("%PDF-1.4 report", new String(Base64.getDecoder().decode(attribute(received, "fileData")), StandardCharsets.US_ASCII));
    }

    private static List<String> templateHeadings(Activity screen) {
        ListView list = screen.findViewById(R.id.listViewTemplate);
        List<String> headings = new ArrayList<>();
        // The checks for a null list or adapter make this return an empty list while the templates
        // list is not showing, so callers can poll it.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            headings.add(((Template) list.getAdapter().getItem(i)).getHeading());
        }
        return headings;
    }

    private static String templateText(Activity screen, String heading) {
        ListView list = screen.findViewById(R.id.listViewTemplate);
        return ((Template) list.getAdapter().getItem(templateHeadings(screen).indexOf(heading))).getContentText();
    }

    private static void tapTemplate(Activity screen, String heading) {
        ListView list = screen.findViewById(R.id.listViewTemplate);
        // The position is found by heading, so a tap lands on the right row whatever order the
        // list has.
        int position = templateHeadings(screen).indexOf(heading);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void templatesListAddEditAndSendFromOne() throws Exception {
        DrawerActivity drawer = Host.signedIn("alice", "alice1");
        // Item 7 shows the templates list, whose seeded headings include "On my way", "Busy" and
        // "Done".
        drawer.selectItem(7);
        assertTrue(Host.runUntil(() -> templateHeadings(drawer).containsAll(Arrays.asList("On my way", "Busy", "Done")), 10000));

        shadowOf(drawer).clickMenuItem(R.id.action_add_new_template);
        EditTemplateActivity edit = Host.await(EditTemplateActivity.class, 5000);
        ((TextView) edit.findViewById(R.id.templateHeadingTV)).setText("Late");
        ((TextView) edit.findViewById(R.id.templateTextTV)).setText("Running ten minutes late.");
        edit.saveClicked(null);
        assertTrue(Host.runUntil(() -> templateHeadings(drawer).contains("Late"), 5000));
        // Tapping an existing template opens it for editing; saving replaces its text under the
        // same heading.
        tapTemplate(drawer, "Late");
        edit = Host.await(EditTemplateActivity.class, 5000);
        ((TextView) edit.findViewById(R.id.templateTextTV)).setText("Running twenty minutes late.");
        edit.saveClicked(null);
        assertTrue(Host.runUntil(() -> templateText(drawer, "Late").equals("Running twenty minutes late."), 5000));

        NewMessageActivity compose = composeTo(102);
        compose.addAttachmentClicked(null);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 0 of the attachment chooser opens the template list. Tapping a template there puts
        // its text in the message box.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        tapTemplate(Host.await(TemplateAddActivity.class, 5000), "Late");
        assertEquals("Running twenty minutes late.", ((EditText) compose.findViewById(R.id.boxMessage)).getText().toString());
        compose.findViewById(R.id.btnSend).performClick();
        assertTrue(bobReceives(22).contains("<Content>Running twenty minutes late.</Content>"));
    }

    @Test
    public void demoUserAddsATemplate() {
        // With the server closed and demo mode set, sign-in as the demo user has to succeed with
        // no server at all.
        server.close();
        AppContext.getInstance().getAppTypeSharedPreferences().edit().putBoolean("demoMode", true).commit();
        Host.launch();
        Host.signIn(Host.await(LoginActivity.class, 5000), "androiduser", "underwoodstreet");
        DrawerActivity drawer = Host.await(DrawerActivity.class, 15000);
        drawer.selectItem(7);
        Host.run(500);
        shadowOf(drawer).clickMenuItem(R.id.action_add_new_template);
        EditTemplateActivity edit = Host.await(EditTemplateActivity.class, 5000);
        ((TextView) edit.findViewById(R.id.templateHeadingTV)).setText("Late");
        edit.saveClicked(null);
        // handed back as Android does, without the host's catch of a screen not started for a result
        shadowOf(drawer).receiveResult(edit.getIntent(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // The template must have been stored by DbUtil, not merely shown.
        assertTrue(DbUtil.getDbUtil().getTemplates().stream().anyMatch(t -> "Late".equals(t.getHeading())));
    }

    /** bob's message "Where are you?" open in alice's message view. */
    private InboxOutboxMessageActivity viewOfBobsMessage() throws Exception {
        Host.signedIn("alice", "alice1");
        // bob's type 67 message to alice; the wait ends once DbUtil holds it among the active
        // messages, and that stored Message is what opens the view.
        bob.send(67, "<SmapSMS Priority=\"3\" isDestinationDisplayId=\"false\"><Source userID=\"102\" />"
                + "<DestinationUser userID=\"101\" DeviceMessageID=\"5\" /><Content>Where are you?</Content></SmapSMS>");
        assertTrue(Host.runUntil(() -> !DbUtil.getDbUtil().getActiveMessages(false).isEmpty(), 10000));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), InboxOutboxMessageActivity.class);
        open.putExtra("message", DbUtil.getDbUtil().getActiveMessages(false).get(0));
        return Robolectric.buildActivity(InboxOutboxMessageActivity.class, open).setup().get();
    }

    @Test
    public void replyAndForwardFromTheMessageView() throws Exception {
        InboxOutboxMessageActivity view = viewOfBobsMessage();
        // The reply screen comes addressed to the original sender, which is why bob's id 102
        // appears as the destination.
        view.replyMenuClicked(null);
        NewMessageActivity reply = Host.await(NewMessageActivity.class, 5000);
        ((EditText) reply.findViewById(R.id.boxMessage)).setText("At the gate");
        reply.findViewById(R.id.btnSend).performClick();
        String received = bobReceives(22);
        assertTrue(received.contains("<Content>At the gate</Content>"));
        assertTrue(received.contains("<DestinationUser userID=\"102\""));

        view.forwardMessage(null);
        NewMessageActivity forward = Host.await(NewMessageActivity.class, 5000);
        // The forwarded text ends with the original content; anything the app puts before it is
        // not checked.
        assertTrue(((EditText) forward.findViewById(R.id.boxMessage)).getText().toString().endsWith("Where are you?"));
    }

    @Test
    public void quickReplyAnswersTheSender() throws Exception {
        InboxOutboxMessageActivity view = viewOfBobsMessage();
        view.quickReplyMenuClicked(null);
        // The seeded "Done" template's text, "Job done.", is sent at once to the sender, with
        // alice, 101, as the source.
        tapTemplate(Host.await(QuickReplyActivity.class, 5000), "Done");
        String reply = bobReceives(22);
        assertTrue(reply.contains("<Content>Job done.</Content>"));
        assertTrue(reply.contains("<Source userID=\"101\""));
    }

    @Test
    public void sendingWithNoRecipientOrOnlyANameOfNoContactIsRefused() {
        Host.signedIn("alice", "alice1");
        // Built without extras, so the message has no recipient yet.
        NewMessageActivity compose = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
        ViewGroup form = compose.findViewById(R.id.linear_layout_new_message);
        // The recipient field is the last child of the form.
        MyMultiAutoCompleteTextView to = (MyMultiAutoCompleteTextView) form.getChildAt(form.getChildCount() - 1);
        to.getText().append("Zed");
        to.setSelection(to.getText().length());
        // "Zed" matches no contact, so completion adds no recipient object.
        to.performCompletion();
        ShadowLooper.idleMainLooper();
        assertTrue(to.getObjects().isEmpty());
        ((EditText) compose.findViewById(R.id.boxMessage)).setText("To nobody");
        compose.findViewById(R.id.btnSend).performClick();
        ShadowLooper.idleMainLooper();
        // Sending is refused with a toast, and nothing reaches the outbox.
        assertEquals(compose.getString(R.string.please_add_users), ShadowToast.getTextOfLatestToast());
        assertTrue(DbUtil.getDbUtil().getOutboxMessages().isEmpty());
    }
}
