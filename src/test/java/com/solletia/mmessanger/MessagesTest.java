package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;

import com.solletia.model.Message;
import com.solletia.service.MediaPlayerService;
import com.solletia.stubserver.SmapClient;
import com.solletia.stubserver.SmapServer;
import com.solletia.util.DbUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs C1 to C4 and C7: messages from another user arrive, show, and are answered, read and kept. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private SmapServer server;
    private SmapClient bob;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = Host.startServer();
        bob = new SmapClient("127.0.0.1", server.getPort());
        assertEquals(SmapClient.LOGIN_OK, bob.login("bob", "bob1"));
    }

    @After
    public void tearDown() {
        Host.reset();
        bob.close();
        server.close();
    }

    /** bob sends a message to alice; returns bob's device message id of it. */
    private void bobSends(int priority, String text, long deviceMessageID) throws Exception {
        bob.send(67, "<SmapSMS Priority=\"" + priority + "\" isDestinationDisplayId=\"false\"><Source userID=\"102\" />"
                + "<DestinationUser userID=\"101\" DeviceMessageID=\"" + deviceMessageID + "\" />"
                + "<Content>" + text + "</Content></SmapSMS>");
        assertNotNull(bob.await(16, 5000));
    }

    private static Message stored(String text) {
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
        Host.startedServices.clear();
        bobSends(2, "Pump room flooding", 7);

        assertTrue(Host.runUntil(() -> stored("Pump room flooding") != null && !Host.startedServices.isEmpty(), 10000));
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(notifications).size());   // the service's own, and the message's
        Intent tone = Host.startedServices.get(0);
        assertEquals(MediaPlayerService.class.getName(), tone.getComponent().getClassName());
        assertEquals(2, tone.getIntExtra("priority", 0));
        assertTrue(bob.await(18, 5000).contains("DeviceMessageID=\"7\""));
        assertTrue(Host.runUntil(() -> "202".equals(server.eventOf("alice")[0]), 5000));
        assertEquals("Alerted", server.eventOf("alice")[1]);
    }

    @Test
    public void alertScreenShowsTopPriorityMessageInItsSkinAndAcceptReachesSender() throws Exception {
        DrawerActivity drawer = Host.signedIn("alice", "alice1");
        bobSends(3, "Coffee is ready", 1);
        bobSends(1, "Fire in block C", 2);
        assertTrue(Host.runUntil(() -> stored("Fire in block C") != null && stored("Coffee is ready") != null, 10000));
        Host.run(1000);

        TextView content = drawer.findViewById(R.id.alert_content);
        assertEquals("Fire in block C", content.getText().toString());
        assertEquals("EMERGENCY", ((TextView) drawer.findViewById(R.id.alert_title)).getText().toString());
        assertEquals(0xFFB00020, ((ColorDrawable) drawer.findViewById(R.id.alert_const_layout).getBackground()).getColor());

        drawer.findViewById(R.id.progress_view_selector).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, choices.getAdapter().getCount());
        assertEquals("On route", choices.getAdapter().getItem(1));
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        drawer.findViewById(R.id.progress_view).performClick();
        assertTrue(bob.await(77, 10000).contains("LiveboardStatus=\"On route\""));

        drawer.findViewById(R.id.button_busy).performClick();
        assertTrue(Host.runUntil(() -> server.statusOf("alice") == 3
                && "204".equals(server.eventOf("alice")[0]), 5000));
    }
}
