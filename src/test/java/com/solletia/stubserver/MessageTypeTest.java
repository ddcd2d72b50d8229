package com.solletia.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.solletia.mmessanger.ContactsFragment;
import com.solletia.mmessanger.Host;
import com.solletia.mmessanger.NewMessageActivity;
import com.solletia.mmessanger.R;
import com.solletia.mmessanger.ServiceSMAP;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rule that picks a user message's type by the version of the server: 67, 60 or 45. */
@RunWith(RobolectricTestRunner.class)
public class MessageTypeTest {

    /** The types of the user messages the server got (in this package, for onMessage). */
    private final List<Integer> types = new CopyOnWriteArrayList<>();
    private final SmapServer server = new SmapServer(0, Paths.get("stubs/server/data.xml")) {
        @Override
        void onMessage(SmapConnection conn, int type, int version, int seq, String body) {
            // Only these three types are kept, so other message types do not shift the indexes
            // checked below.
            if (type == 45 || type == 60 || type == 67) {
                types.add(type);
            }
            // Recording happens first, and the server's normal handling still runs for every
            // message.
            super.onMessage(conn, type, version, seq, body);
        }
    };

    @After
    public void tearDown() {
        Host.reset();
        server.close();
    }

    @Test
    public void userMessageGoesOutInTheFormOfTheServersVersion() {
        Host.reset();
        server.start();
        Host.pointAt(server.getPort());
        Host.signedIn("alice", "alice1");
        // Contacts arriving shows that sign-in finished, and get(0) below needs at least one user.
        assertTrue(Host.runUntil(() -> !ContactsFragment.getUsers().isEmpty(), 10000));
        int[] expected = {45, 60, 67};
        for (int version = 1; version <= 3; version++) {
            ServiceSMAP.getService().setServerVersion((short) version);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewMessageActivity.class);
            intent.putExtra("userId", ContactsFragment.getUsers().get(0));
            NewMessageActivity compose = Robolectric.buildActivity(NewMessageActivity.class, intent).setup().get();
            ((EditText) compose.findViewById(R.id.boxMessage)).setText("Version " + version);
            compose.findViewById(R.id.btnSend).performClick();
            // A final copy of the loop counter for the lambda. After version v is sent, types must
            // hold v entries: version 2 waits for size 2, then expects types[1] to be 60.
            int sent = version;
            assertTrue(Host.runUntil(() -> types.size() == sent, 10000));
            assertEquals(expected[version - 1], (int) types.get(version - 1));
        }
    }
}
