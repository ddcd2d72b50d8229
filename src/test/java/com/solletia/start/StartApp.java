package com.solletia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solletia.appearcrew.R;
import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric (its host here): launches the manifest's launcher activity and
 * prints what each screen that opens shows. With -Dserver=host:port the settings point at that server;
 * with -Duser=.. -Dpassword=.. it also signs in on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String server = System.getProperty("server", "");
        if (!server.isEmpty()) {
            AppContext.getInstance().getAppTypeSharedPreferences().edit()
                    .putString("serverIp", server.substring(0, server.lastIndexOf(':')))
                    .putString("serverPort", server.substring(server.lastIndexOf(':') + 1)).commit();
        }
        show(Robolectric.buildActivity(MainActivity.class).setup().get());
        String user = System.getProperty("user", "");
        for (int screens = 0; screens < 6; screens++) {
            settle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                break;
            }
            Activity activity = start(next);
            show(activity);
            View signIn = activity.findViewById(R.id.sign_in_button);
            if (signIn != null && !user.isEmpty()) {
                ((EditText) activity.findViewById(R.id.email)).setText(user);
                ((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("password", ""));
                System.out.println("> Sign in as " + user);
                signIn.performClick();
                user = "";
                show(activity);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper for a few seconds of real time, so that network replies arrive. */
    private static void settle() {
        long end = System.currentTimeMillis() + Long.getLong("settleMillis", 3000L);
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void show(Activity activity) {
        settle();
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
            ShadowToast.reset();
        }
        System.out.print(out);
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty()) {
                out.append("  ").append(view instanceof EditText ? "[field] " : "").append(shown)
                        .append(text.getError() != null ? "  ! " + text.getError() : "").append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
