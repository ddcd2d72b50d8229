/*
 * Runs the app from its launcher activity as a single test and prints each screen. Depending on
 * system properties, it first starts a local SmapServer or writes a given server address into
 * preferences. It then loops until a deadline or until the main screen shows, printing each
 * activity that comes on top. It signs in once when a login screen appears and a user was given.
 * Host is reset at both ends, and any server it started is closed.
 */
package com.solletia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.DrawerActivity;
import com.solletia.mmessanger.Host;
import com.solletia.mmessanger.LoginActivity;
import com.solletia.stubserver.SmapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric (its host here): launches the manifest's launcher activity and
 * prints what each screen that opens shows. With -Duser=.. -Dpassword=.. it also starts the server
 * stand-in, signs in on the login screen and shows the main screen; -Dserver=host:port points the
 * settings at a server that runs on its own instead.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.reset();
        String server = System.getProperty("server", "");
        String user = System.getProperty("user", "");
        SmapServer standIn = null;
        // A local server is started only when a user is given and no server address is; with
        // neither, the app uses whatever its settings already hold.
        if (server.isEmpty() && !user.isEmpty()) {
            standIn = Host.startServer();
            System.out.println("(server stand-in on 127.0.0.1:" + standIn.getPort() + ")");
        } else if (!server.isEmpty()) {
            // Splitting at the last ':' lets the host part contain colons: "::1:5050" gives host
            // "::1" and port "5050".
            AppContext.getInstance().getAppTypeSharedPreferences().edit()
                    .putString("serverIp", server.substring(0, server.lastIndexOf(':')))
                    .putString("serverPort", server.substring(server.lastIndexOf(':') + 1)).commit();
        }
        Activity shown = Host.launch();
        show(shown);
        // The run lasts the seconds property, 20 by default, converted to milliseconds.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 20L) * 1000;
        while (System.currentTimeMillis() < end && !(shown instanceof DrawerActivity)) {
            Host.run(200);
            // The check compares identity, so a screen is printed only when a different activity
            // comes on top.
            if (Host.top() != shown) {
                shown = Host.top();
                show(shown);
                if (shown instanceof LoginActivity && !user.isEmpty()) {
                    System.out.println("> Sign in as " + user);
                    Host.signIn((LoginActivity) shown, user, System.getProperty("password", ""));
                    // The user is cleared so sign-in happens only once, even if the login screen
                    // comes back.
                    user = "";
                    // The same screen is printed again so errors set by the sign-in attempt show
                    // up.
                    show(shown);
                }
            }
        }
        Host.reset();
        if (standIn != null) {
            standIn.close();
        }
    }

    private static void show(Activity activity) {
        // Running the host for a second first lets pending UI work, such as toasts and async
        // results, show up before printing.
        Host.run(1000);
        StringBuilder out = new StringBuilder("=== " + activity.getClass().getSimpleName()
                + " \"" + activity.getTitle() + "\"\n");
        texts(activity.getWindow().getDecorView(), out);
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                out.append("  [menu] ").append(menu.getItem(i).getTitle()).append('\n');
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            // The toast is reset after printing so it is not printed again with the next screen.
            ShadowToast.reset();
        }
        System.out.print(out);
    }

    private static void texts(View view, StringBuilder out) {
        // Hidden or gone views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Shows the text, else the hint in parentheses, else nothing: an empty field with hint
            // "Password" prints "(Password)".
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty()) {
                // Editable fields get a "[field]" prefix, and any error follows after "  ! ".
                out.append("  ").append(view instanceof EditText ? "[field] " : "").append(shown)
                        .append(text.getError() != null ? "  ! " + text.getError() : "").append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            // Children are walked depth-first in child order, so lines come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
