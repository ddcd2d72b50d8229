package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.solletia.stubserver.SmapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs A3 and A4: signing in against the server stand-in, and in demo mode without a server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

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

    private static String error(LoginActivity login, int viewId) {
        CharSequence error = ((EditText) login.findViewById(viewId)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void signInShowsEachErrorThenOpensTheMainScreen() {
        Host.launch();
        LoginActivity login = Host.await(LoginActivity.class, 5000);

        Host.signIn(login, "alice", "wrong");
        Host.runUntil(() -> error(login, R.id.password) != null, 15000);
        assertEquals(login.getString(R.string.error_incorrect_password), error(login, R.id.password));

        Host.signIn(login, "nobody", "alice1");
        Host.runUntil(() -> error(login, R.id.email) != null, 15000);
        assertEquals(login.getString(R.string.error_incorrect_user_name), error(login, R.id.email));

        Host.signIn(login, "alice", "alice1");
        assertNotNull(Host.await(DrawerActivity.class, 15000));
        assertEquals(ServiceSMAP.LoginState.LOGGED_IN, ServiceSMAP.getLoginState());
    }

    @Test
    public void demoUserSignsInWithoutServer() {
        server.close();
        AppContext.getInstance().getAppTypeSharedPreferences().edit().putBoolean("demoMode", true).commit();
        Host.launch();
        LoginActivity login = Host.await(LoginActivity.class, 5000);

        Host.signIn(login, "androiduser", "underwoodstreet");
        assertNotNull(Host.await(DrawerActivity.class, 15000));
    }
}
