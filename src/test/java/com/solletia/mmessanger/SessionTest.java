/*
 * Drives the app through Host against a SmapServer started fresh for each test, with Host.reset
 * before and after to clear app state. Tests sign in with bad and good credentials, sign in in
 * demo mode with no server, log out from the menu, and are logged out when the same user signs in
 * from a second SmapClient. They also go offline when the server closes and sign in again when it
 * returns on the same port. The last test skips the app and feeds a TrunkClient from a raw
 * ServerSocket, splitting a packet mid-header.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.solletia.service.tcp.Trunk;
import com.solletia.service.tcp.TrunkClient;
import com.solletia.service.tcp.datagram.SecurePacket;
import com.solletia.service.tcp.datagram.SecurePacketFactory;
import com.solletia.stubserver.SmapClient;
import com.solletia.stubserver.SmapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The session against the server stand-in: signing in (and in demo mode without it), logging out,
 * being logged out by the server, and losing and regaining the link.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * One test replaces this server with a new one on the same port, so tearDown always closes
     * whichever server is current.
     */
    private SmapServer server;

    @Before
    public void setUp() {
        Host.reset();
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        Host.reset();
        server.close();
    }

    /**
     * Returns the field's error text, or null when no error is shown; the runUntil conditions poll
     * this until the server's answer arrives.
     */
    private static String error(LoginActivity login, int viewId) {
        CharSequence error = ((EditText) login.findViewById(viewId)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void signInShowsEachErrorThenOpensTheMainScreen() {
        Host.launch();
        LoginActivity login = Host.await(LoginActivity.class, 5000);

        Host.signIn(login, "alice", "wrong");
        // The sign-in result comes back asynchronously, so the test waits for the error before
        // checking its text.
        Host.runUntil(() -> error(login, R.id.password) != null, 15000);
        assertEquals(login.getString(R.string.error_incorrect_password), error(login, R.id.password));

        Host.signIn(login, "nobody", "alice1");
        Host.runUntil(() -> error(login, R.id.email) != null, 15000);
        assertEquals(login.getString(R.string.error_incorrect_user_name), error(login, R.id.email));

        Host.signIn(login, "alice", "alice1");
        assertNotNull(Host.await(DrawerActivity.class, 15000));
        // The login screen must finish once the main screen opens, not stay under it.
        assertTrue(Host.runUntil(login::isFinishing, 5000));
        assertEquals(ServiceSMAP.LoginState.LOGGED_IN, ServiceSMAP.getLoginState());
    }

    @Test
    public void demoUserSignsInWithoutServer() {
        // With the server already closed, only the demo path can succeed; the flag is committed
        // before launch.
        server.close();
        AppContext.getInstance().getAppTypeSharedPreferences().edit().putBoolean("demoMode", true).commit();
        Host.launch();
        LoginActivity login = Host.await(LoginActivity.class, 5000);

        Host.signIn(login, "androiduser", "underwoodstreet");
        assertNotNull(Host.await(DrawerActivity.class, 15000));
        assertTrue(Host.runUntil(login::isFinishing, 5000));
    }
    @Test
    public void logOutFromMainScreenMenu() {
        DrawerActivity drawer = Host.signedIn("alice", "alice1");
        // Logout asks for confirmation in a dialog, and its positive button confirms.
        shadowOf(drawer).clickMenuItem(R.id.action_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertNotNull(Host.await(LoginActivity.class, 10000));
        // Either state is accepted, since how far the lifecycle has run by then can vary.
        assertTrue(drawer.isFinishing() || drawer.isDestroyed());
        assertEquals(ServiceSMAP.LoginState.LOGGED_OUT, ServiceSMAP.getLoginState());
        // The server notices the disconnect on its own thread, so this is polled and not checked
        // at once.
        assertTrue(Host.runUntil(() -> !server.isOnline("alice"), 5000));
    }

    @Test
    public void signingInElsewhereLogsThisDeviceOut() throws Exception {
        Host.signedIn("alice", "alice1");
        // A second login as alice makes the server log this device out; try-with-resources closes
        // that client afterwards.
        try (SmapClient otherDevice = new SmapClient("127.0.0.1", server.getPort())) {
            assertEquals(SmapClient.LOGIN_OK, otherDevice.login("alice", "alice1"));
            assertNotNull(Host.await(LoginActivity.class, 10000));
            assertEquals(ServiceSMAP.LoginState.LOGGED_OUT, ServiceSMAP.getLoginState());
        }
    }

    @Test
    public void lostLinkGoesOfflineThenReconnectsAndSignsInAgain() {
        Host.signedIn("alice", "alice1");
        // The port is kept so the new server listens where the app keeps trying to reconnect.
        int port = server.getPort();
        server.close();
        // Closing the server must leave the user signed in offline and on the main screen, not
        // back at login.
        assertTrue(Host.runUntil(() -> ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE, 10000));
        assertTrue(Host.top() instanceof DrawerActivity);

        // The new server loads the same data, and the app must sign in again by itself.
        server = new SmapServer(port, Paths.get("stubs/server/data.xml"));
        server.start();
        assertTrue(Host.runUntil(() -> ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN, 20000));
        assertTrue(server.isOnline("alice"));
        assertTrue(Host.top() instanceof DrawerActivity);
    }

    @Test
    public void aHeaderSplitAcrossTwoSegmentsIsReadWholeAndTheNextFrameFollows() throws Exception {
        byte[] first = SecurePacketFactory.getSecurePacket(7, (short) 2, null, null, "one".getBytes()).toByteArray();
        byte[] second = SecurePacketFactory.getSecurePacket(7, (short) 8, null, null, "two".getBytes()).toByteArray();
        List<SecurePacket> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port.
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    serverSocket.accept().close();   // the client's reachability check
                    // The second accept is the real link that carries the frames.
                    try (Socket link = serverSocket.accept()) {
                        OutputStream out = link.getOutputStream();
                        out.write(first, 0, 20);   // the header in two TCP segments
                        out.flush();
                        // The pause lets the client's read return with only part of the header
                        // before the rest arrives.
                        Thread.sleep(300);
                        out.write(first, 20, first.length - 20);
                        // The rest of the first frame and the whole second frame go out together,
                        // so the client must find the second frame right after the first in the
                        // same read.
                        out.write(second);
                        out.flush();
                        link.getInputStream().read();   // open until the client closes
                    }
                } catch (Exception ignored) {
                }
            }).start();
            // Each received packet is appended to the thread-safe list, and heartbeats are
            // ignored.
            Trunk trunk = new TrunkClient(new Trunk.ITrunkCallBack() {
                public void onTCPServerMessageReceived(SecurePacket msg) { received.add(msg); }
                public void sendMsg_heartBeat() { }
            }, "127.0.0.1", serverSocket.getLocalPort(), true);
            // Both frames must arrive within 5 seconds; the trunk is closed before the server
            // socket goes away.
            assertTrue(Host.runUntil(() -> received.size() == 2, 5000));
            trunk.forceClose();
        }
        assertEquals(2, received.get(0).getType());
        assertEquals("one", new String(received.get(0).getPayload()));
        assertEquals("two", new String(received.get(1).getPayload()));
    }
}
