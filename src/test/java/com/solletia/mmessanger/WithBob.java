/*
 * Base for tests that need a second user online: before each test it resets Host, starts a server
 * and signs bob in from a SmapClient, and afterwards resets Host and closes bob before the server.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;

import com.solletia.stubserver.SmapClient;
import com.solletia.stubserver.SmapServer;

import org.junit.After;
import org.junit.Before;

/** Tests against the server stand-in with bob signed in on another device. */
public abstract class WithBob {

    protected SmapServer server;
    protected SmapClient bob;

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
}
