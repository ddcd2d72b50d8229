/*
 * Runs the start and login screens and the settings screen without any server. MainActivity with
 * empty settings shows a toast and routes to LoginActivity. The settings opened from the login
 * menu push the address and port into MainActivity while it runs and reject a port out of range.
 * The settings editors use plain text for the address and mask the password. Sign-in with an empty
 * field marks that field. Activities are built directly with Robolectric, and the activities they
 * start are read from the application's shadow.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Start, the login screen, and the settings that point the app at its server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The application's shadow records every started activity intent in order.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the oldest recorded intent not yet taken, or null if there is none.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startRoutesToLoginAndSaysSettingsAreEmpty() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper runs the posted toast so it can be read.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.setting_are_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void settingsFromLoginApplyServerAddressAndPortLive() {
        Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Drops the intents already queued, such as MainActivity's route to login, so the next one
        // taken is the settings screen.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(login).clickMenuItem(R.id.action_settings);
        Intent settingsIntent = nextStarted();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());

        // The settings screen is built from the recorded intent, as the app would start it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        ((EditTextPreference) fragment.findPreference("serverIp")).setText("127.0.0.1");
        ((EditTextPreference) fragment.findPreference("serverPort")).setText("5050");
        // setText stores the value, and these checks show MainActivity has picked it up without
        // being restarted and that it was written to preferences as text.
        assertEquals("127.0.0.1", MainActivity.getInstance().getServerIp());
        assertEquals(5050, MainActivity.getInstance().getPort());
        assertEquals("5050", AppContext.getInstance().getAppTypeSharedPreferences().getString("serverPort", ""));

        ((EditTextPreference) fragment.findPreference("serverPort")).setText("65535");
        // 65535 is accepted as a valid port.
        assertEquals(65535, MainActivity.getInstance().getPort());

        ((EditTextPreference) fragment.findPreference("serverPort")).setText("70000");
        // The invalid-port toast only appears once the looper has run.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.invalid_port), ShadowToast.getTextOfLatestToast());
        // 70000 is above 65535 and is rejected, so the earlier port stays in place.
        assertNotEquals(70000, MainActivity.getInstance().getPort());
    }

    @Test
    public void settingsMaskThePasswordAndTakeTextForTheAddress() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        EditText address = editor(fragment, "serverIp");
        // Masking with TYPE_MASK_CLASS keeps only the input class bits, which must be plain text
        // rather than number for the address.
        assertEquals(InputType.TYPE_CLASS_TEXT, address.getInputType() & InputType.TYPE_MASK_CLASS);
        // The address dialog is dismissed first so the next latest dialog is the password's.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        EditText password = editor(fragment, SettingsFragment.KEY_PASSWORD);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /** Opens the preference's edit dialog and gives its field. */
    private static EditText editor(SettingsFragment fragment, String key) {
        // The click opens the dialog, and idling the looper shows it; android.R.id.edit is the
        // field inside that dialog.
        fragment.findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.edit);
    }

    @Test
    public void signInWithAnEmptyFieldShowsThatFieldsError() {
        // A server address and port are set so the start screen does not report empty settings.
        AppContext.getInstance().getAppTypeSharedPreferences().edit()
                .putString("serverIp", "127.0.0.1").putString("serverPort", "5050").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);

        user.setText("alice");
        password.setText("");
        // The errors are checked right after the click, without running the looper, so this
        // validation happens before anything is sent.
        login.findViewById(R.id.sign_in_button).performClick();
        assertNull(user.getError());
        assertEquals(app.getString(R.string.error_field_required), password.getError().toString());

        user.setText("");
        password.setText("alice1");
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(app.getString(R.string.error_field_required), user.getError().toString());
        assertNull(password.getError());
    }
}
