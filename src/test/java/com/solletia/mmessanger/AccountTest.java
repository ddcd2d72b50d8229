/*
 * Robolectric tests that drive the account screens end to end against a SmapServer started for
 * each test, then check where a restart goes for each stored state and which message each error
 * code produces. setUp wraps System.out so printed lines are also kept in console, where codeSent
 * finds the verification code the server printed. Most flows launch through Host, sign in, wait
 * for a dialog with the expected text and tap its OK, then wait for the next activity. The error
 * tests inject codes directly, either into loginFailed while sign-in waits on a socket that never
 * replies, or as local broadcasts.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.stubserver.SmapServer;
import com.solletia.util.DbUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The account flows against the server stand-in: two-factor login, a password that must change, a forgotten
 * password and a locked account; then the restart routing and the error messages they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Started in setUp and closed in tearDown; eachLoginErrorShowsItsMessage closes it early so
     * sign-in gets no answer.
     */
    private SmapServer server;
    /**
     * Must be restored in tearDown, otherwise later tests would keep printing into this instance's
     * list.
     */
    private PrintStream realOut;
    /** The lines the server printed: it "sends" its verification codes there. */
    private final List<String> console = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        realOut = System.out;
        // Only println(String) is overridden, so only lines printed that way reach console;
        // autoflush keeps the real output current.
        System.setOut(new PrintStream(realOut, true) {
            @Override
            public void println(String line) {
                // The copy-on-write list lets lines be added while codeSent is iterating over it.
                console.add(line);
                super.println(line);
            }
        });
        // Reset comes before the server starts, so each test begins from Host's reset state.
        Host.reset();
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        Host.reset();
        server.close();
        System.setOut(realOut);
    }

    private static String text(int id, Object... args) {
        // Formats the app's own string resource, so the expected text matches what the screens
        // build from the same resource.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static void type(Activity screen, int field, String value) {
        ((EditText) screen.findViewById(field)).setText(value);
    }

    /** Waits for a shown dialog saying that message and taps its OK. */
    private static void ok(String message) {
        // A one-slot array lets the lambda store the dialog it found.
        Dialog[] dialog = new Dialog[1];
        assertTrue("no dialog: " + message, Host.runUntil(() -> (dialog[0] = showing(message)) != null, 10000));
        // button1 is the dialog's positive button.
        dialog[0].findViewById(android.R.id.button1).performClick();
    }

    private static Dialog showing(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown-dialogs list can still hold dialogs that were dismissed, so only those
            // still showing are checked.
            TextView shown = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (shown != null && message.contentEquals(shown.getText())) {
                return dialog;
            }
        }
        return null;
    }

    /** The code the server printed last for that user and contact method (it stands in for the SMS or e-mail). */
    private String codeSent(String user, String method) {
        // The method is quoted because contact strings contain regex characters such as + and
        // dots.
        Pattern line = Pattern.compile("verification code for " + user + " to " + Pattern.quote(method) + ": (\\d+)");
        String[] code = new String[1];
        assertTrue(Host.runUntil(() -> {
            for (String printed : console) {
                Matcher m = line.matcher(printed);
                // Keeps the last matching line, so a code sent again replaces an earlier one, and
                // lines that don't match leave the value as it was.
                code[0] = m.find() ? m.group(1) : code[0];
            }
            return code[0] != null;
        }, 10000));
        return code[0];
    }

    private static LoginActivity signIn(String user, String password) {
        LoginActivity login = Host.await(LoginActivity.class, 5000);
        Host.signIn(login, user, password);
        return login;
    }

    private static void enterCode(VerificationActivity screen, String code) {
        type(screen, R.id.verification, code);
        screen.findViewById(R.id.submit_button).performClick();
    }

    private static void newPassword(ResetPasswordActivity screen, String password) {
        type(screen, R.id.password, password);
        // Typing the same value into both fields means only the password rules themselves can
        // refuse it.
        type(screen, R.id.confirm_password, password);
        screen.findViewById(R.id.submit_button).performClick();
    }

    @Test
    public void twoFactorLoginPicksAContactMethodAndRefusesAWrongCode() {
        Host.launch();
        signIn("erin", "erin1");
        ok(text(R.string.select_two_factor));
        VerificationDevicesActivity devices = Host.await(VerificationDevicesActivity.class, 5000);
        Spinner spinner = devices.findViewById(R.id.devices_spinner);
        // This account offers two contact methods; index 1 selects the second one, the e-mail.
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        Host.run(200);
        devices.findViewById(R.id.submit_button).performClick();
        String email = "E-mail to erin@example.com";
        ok(text(R.string.verification_code_sent, email));

        VerificationActivity verification = Host.await(VerificationActivity.class, 5000);
        String code = codeSent("erin", email);
        // Picks a code that is sure to be wrong: 111111 if the real code is 000000, otherwise
        // 000000.
        enterCode(verification, code.equals("000000") ? "111111" : "000000");
        ok(text(R.string.error_validating_code));
        // The same screen is reused after the error dialog, so the correct code is typed into it.
        enterCode(verification, code);
        assertNotNull(Host.await(DrawerActivity.class, 10000));
        assertTrue(server.isOnline("erin"));
    }

    @Test
    public void oneContactMethodGoesStraightToTheCodeScreen() {
        Host.launch();
        signIn("frank", "frank1");
        // With a single contact method there is no device dialog, and the code-sent message comes
        // straight away.
        String sms = "SMS to +44 7700 900106";
        ok(text(R.string.verification_code_sent, sms));
        enterCode(Host.await(VerificationActivity.class, 5000), codeSent("frank", sms));
        assertNotNull(Host.await(DrawerActivity.class, 10000));
        assertTrue(server.isOnline("frank"));
    }

    @Test
    public void passwordThatMustChangeRefusesTheSameOneThenSignsIn() {
        Host.launch();
        signIn("grace", "grace1");
        ok(text(R.string.password_reset_needed));
        ResetPasswordActivity reset = Host.await(ResetPasswordActivity.class, 5000);
        // The old password is refused with the history message, then a different one is accepted.
        newPassword(reset, "grace1");
        ok(text(R.string.password_history_requirements));
        newPassword(reset, "grace2");
        assertNotNull(Host.await(DrawerActivity.class, 10000));
        assertTrue(server.isOnline("grace"));
    }

    @Test
    public void forgottenPasswordLeadsThroughVerificationToANewPasswordToSignInWith() {
        Host.launch();
        LoginActivity login = Host.await(LoginActivity.class, 5000);
        View link = login.findViewById(R.id.forgot_password);
        // The link may start hidden, so the test waits up to 10 seconds for it to become visible
        // before tapping it.
        assertTrue(Host.runUntil(() -> link.getVisibility() == View.VISIBLE, 10000));
        link.performClick();

        EnterUsernameActivity enter = Host.await(EnterUsernameActivity.class, 5000);
        type(enter, R.id.username, "heidi");
        enter.findViewById(R.id.submit_button).performClick();
        String email = "E-mail to heidi@example.com";
        ok(text(R.string.verification_code_sent, email));
        enterCode(Host.await(VerificationActivity.class, 5000), codeSent("heidi", email));
        ok(text(R.string.choose_password));
        newPassword(Host.await(ResetPasswordActivity.class, 5000), "heidi2");
        DrawerActivity drawer = Host.await(DrawerActivity.class, 10000);
        assertNotNull(drawer);

        // Logs out through the menu and confirms with the latest dialog's positive button.
        shadowOf(drawer).clickMenuItem(R.id.action_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Signing in with the new password checks that the reset actually took effect on the
        // server.
        signIn("heidi", "heidi2");
        assertNotNull(Host.await(DrawerActivity.class, 15000));
        assertTrue(server.isOnline("heidi"));
    }

    @Test
    public void lockedAccountGetsItsMessageAndScreen() {
        Host.launch();
        signIn("ivan", "ivan1");
        ok(text(R.string.account_has_been_locked));
        // After the locked message, the login state has returned to LOGGED_OUT.
        assertEquals(ServiceSMAP.LoginState.LOGGED_OUT, ServiceSMAP.getLoginState());

        // Built directly, without the app flow, to check that exactly one view shows the locked
        // text.
        Activity locked = Robolectric.buildActivity(AccountLockedActivity.class).setup().get();
        ArrayList<View> shown = new ArrayList<>();
        locked.getWindow().getDecorView().findViewsWithText(shown, text(R.string.account_has_been_locked),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    @Test
    public void codeScreensWithNoContactMethodDoNotCrash() {
        // Passes as long as this click throws nothing, even though no contact method has been
        // chosen.
        Robolectric.buildActivity(VerificationDevicesActivity.class).setup().get().findViewById(R.id.submit_button).performClick();
        Host.signedIn("alice", "alice1");
        Robolectric.buildActivity(VerificationActivity.class).setup().get().findViewById(R.id.request_new_code).performClick();
        // Asking for a new code with no contact method ends in the generic error dialog.
        ok(text(R.string.something_went_wrong));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void restartOpensTheScreenOfTheStoredTwoFactorState() {
        // Each row pairs a stored state string with the activity a launch must reach; loggedIn
        // leads to the login screen.
        Object[][] routes = {{"login_enterVerification", VerificationActivity.class},
                {"login_expiredPassword", ResetPasswordActivity.class},
                {"accountRecovery_selectDevice", VerificationDevicesActivity.class},
                {"loggedIn", LoginActivity.class}};
        for (Object[] route : routes) {
            // Reset before each route, so the previous launch's state can't carry over.
            Host.reset();
            DbUtil.getDbUtil().setConfigForTwoFactorAuthentication((String) route[0]);
            Host.launch();
            Host.run(500);
            // The stored state string serves as the failure message.
            assertEquals((String) route[0], route[1], Host.await((Class<? extends Activity>) route[1], 5000).getClass());
        }
    }

    @Test
    public void eachLoginErrorShowsItsMessage() throws Exception {
        server.close();
        // Port 0 picks a free loopback port; the socket is never accepted on, so sign-in waits
        // without a reply.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Host.pointAt(silent.getLocalPort());
            Host.launch();
            LoginActivity login = Host.await(LoginActivity.class, 5000);
            EditText user = login.findViewById(R.id.email);
            // Codes 0, 1 and 4 appear as an error on the e-mail field, while 15 and 24 appear as
            // dialogs below.
            for (int[] field : new int[][] {{0, R.string.error_unknown}, {1, R.string.error_invalid_device},
                    {4, R.string.error_invalid_license}}) {
                failWith(login, field[0]);
                assertTrue(Host.runUntil(() -> user.getError() != null && text(field[1]).contentEquals(user.getError()), 5000));
            }
            failWith(login, 15);
            ok(text(R.string.account_suspended));
            failWith(login, 24);
            ok(text(R.string.no_devices));
        }
    }

    /** Signs in against a server that never answers, and fails the attempt with that code once it waits. */
    private static void failWith(LoginActivity login, int code) {
        Host.signIn(login, "alice", "alice1");
        // Waiting for SESSION_REQUESTED means the failure is injected while the app is waiting,
        // not before the request.
        assertTrue(Host.runUntil(() -> ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.SESSION_REQUESTED, 10000));
        // The error code is fed directly into the activity's failure handler.
        login.loginFailed(code);
    }

    @Test
    public void recoveryRefusesUnknownLockedAndUnreachableUsers() {
        Host.launch();
        Host.await(LoginActivity.class, 5000).findViewById(R.id.forgot_password).performClick();
        EnterUsernameActivity enter = Host.await(EnterUsernameActivity.class, 5000);
        // Each username is paired with its expected dialog; the same screen is reused after each
        // OK.
        Object[][] cases = {{"nobody", R.string.invalid_username}, {"ivan", R.string.account_has_been_locked},
                {"alice", R.string.no_devices}};
        for (Object[] c : cases) {
            type(enter, R.id.username, (String) c[0]);
            enter.findViewById(R.id.submit_button).performClick();
            ok(text((Integer) c[1]));
        }
    }

    @Test
    public void codeAndPasswordScreensShowEachServerError() {
        // Code 14 is checked only here; the password screen's list has no entry for it.
        showsEach(VerificationActivity.class, "com.solletia.VERIFICATION_CODE_ERROR", new int[][] {
                {1, R.string.error_invalid_device}, {2, R.string.password_requirements}, {4, R.string.error_invalid_license},
                {7, R.string.account_has_been_locked}, {14, R.string.already_verified}, {15, R.string.account_suspended},
                {99, R.string.something_went_wrong}});
        showsEach(ResetPasswordActivity.class, "com.solletia.PASSWORD_RESET_ERROR", new int[][] {
                {1, R.string.error_invalid_device}, {2, R.string.password_requirements}, {4, R.string.error_invalid_license},
                {7, R.string.account_has_been_locked}, {15, R.string.account_suspended}, {99, R.string.something_went_wrong}});
    }

    private static void showsEach(Class<? extends Activity> screen, String action, int[][] errors) {
        ActivityController<? extends Activity> shown = Robolectric.buildActivity(screen).setup();
        for (int[] error : errors) {
            // The code goes in the error extra of a local broadcast with the screen's action.
            LocalBroadcastManager.getInstance(shown.get()).sendBroadcast(new Intent(action).putExtra("error", error[0]));
            ok(text(error[1]));
        }
        // The activity is paused, stopped and destroyed only after every code in the list has been
        // checked.
        shown.pause().stop().destroy();
    }
}
