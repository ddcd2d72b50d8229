/*
 * Shows the app's settings screen from a preference XML, limits typing on its text fields, and
 * enables or disables the alert entries depending on whether server settings are in use. While the
 * fragment is resumed it listens for preference changes, checks numeric values against the range
 * constants, and passes results into static fields, ServiceSMAP or MainActivity; a change of
 * target system sends a local broadcast. Static methods serve the rest of the app without a
 * fragment. loadSettings reads server address, port, demo mode and conversation layout on a
 * background thread. loadSettingsAfterLogin takes alert timings from DbUtil configuration or from
 * local preferences, and the kiosk helpers read or reset the kiosk flag.
 */
package com.solletia.mmessanger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.solletia.util.DbUtil;
import com.solletia.util.Util;

/**
 * The change listener is registered only between onResume and onPause, so values edited while this
 * screen is hidden reach the static fields only when loadSettingsAfterLogin or loadSettings runs
 * again.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final boolean USE_DAVE_SOUNDS = false;

    private static final String TAG = "Settings";

    // account
    public static final String KEY_USE_SERVER_SETTINGS = "useServerSettings";
    public static final String KEY_SERVER_IP = "serverIp";
    public static final String KEY_SERVER_PORT = "serverPort";
    public static final String KEY_USERNAME = "userName";
    public static final String KEY_PASSWORD = "password";

    // alerts
    public static final String KEY_AUTO_START = "autoStart";
    public static final String KEY_NO_SERVICE_ALERT = "noServiceAlert";
    public static final String KEY_OFF_NETWORK_ALERT = "offNetworkAlert";
    public static final String KEY_ALWAYS_EMERGENCY = "alwaysEmergency";
    public static final String KEY_DAYS_TO_KEEP_MESSAGES = "daysToKeepMessages";
    public static final String KEY_ALERT_LENGTH = "alertLength";
    private static final String KEY_ALERT_DEMO = "demoMode";
    private static final String KEY_ALERT_CONV = "convLayout";
    public static final String KEY_ALERT_UNREAD_MESSAGES = "unreadMessagesAlert";

    // other
    public static final String KEY_NUMBER_OF_MINUTES_TO_RESEND_OUTBOX_MESSAGES = "reSendOffline";

    // targeting
    public static final String KEY_TARGET_SYSTEM = "targetSystem";
    public static final String DEFAULT_TARGET_SYSTEM = "Sams";

    /**
     * These static values are written both by onSharedPreferenceChanged and by
     * loadSettingsAfterLogin; whichever runs last decides the value.
     */
    public static int alertLoopsTime = 1;

    public static int alertUnreadMessagesSeconds = 120;

    public static int numberOfMinutesToResendOutboxMessages = 5;

    public static String updateFileName;

    /**
     * Ports are accepted only in the range 1 to 65535; onChangePortNumber falls back to 1234
     * outside it.
     */
    public static final int DEFAULT_PORT_NUMBER = 1234;
    public static final int MIN_VALID_PORT_NUMBER = 1;
    public static final int MAX_VALID_PORT_NUMBER = 65535;

    /**
     * Days outside 1 to 29 are rewritten into this range by onChangeDaysToKeepMessages; the
     * default of 7 lies inside it.
     */
    public static final int MIN_DAYS_TO_KEEP_MESSAGE_IN_DATABASE = 1;
    public static final int MAX_DAYS_TO_KEEP_MESSAGE_IN_DATABASE = 29;

    public static final int DEFAULT_NO_SERVICE_ALERT_TIME = 60;

    public static final int DEFAULT_UNREAD_MESSAGES_ALERT = 120;

    public static final int DEFAULT_KEEP_MESSAGES_IN_DATABASE = 7;
    public static final int DEFAULT_OUTBOX_RESEND_MINUTES = 5;

    public static final int DEFAULT_ALERT_LOOPS_NUMBER = 1;

    public static boolean TRACKER_ENABLED;

    /**
     * Set from the off-network alert preference in custom mode, or from the server's
     * OffNetworkAlert config string when server settings are used.
     */
    public static boolean PLAY_SERVICE_ALERT;

    /**
     * Written by retrieveSettings at start-up and by onChangeAlertDemo when the user flips the
     * switch.
     */
    public static boolean demoMode;

    public static boolean CONVERSATION_LAYOUT;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be inflated before any findPreference call below; otherwise each lookup
        // returns null and customisePreference silently does nothing.
        setPreferencesFromResource(R.xml.pref_general, rootKey);
        Log.d(TAG, "onCreatePreferences");

        EditTextPreference serverIpPreference = findPreference(KEY_SERVER_IP);
        // The URI input variation gives a keyboard suited to host names, and the 45-character
        // limit bounds the address text.
        customisePreference(serverIpPreference, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, 45);

        EditTextPreference serverPortPreference = findPreference(KEY_SERVER_PORT);
        customisePreference(serverPortPreference, InputType.TYPE_CLASS_NUMBER, 5);

        EditTextPreference noServiceAlertPreference = findPreference(KEY_NO_SERVICE_ALERT);
        customisePreference(noServiceAlertPreference, InputType.TYPE_CLASS_NUMBER, 4);

        EditTextPreference daysToKeepMessagesPreference = findPreference(KEY_DAYS_TO_KEEP_MESSAGES);
        customisePreference(daysToKeepMessagesPreference, InputType.TYPE_CLASS_NUMBER, 2);

        EditTextPreference alertUnreadMessagesPreference = findPreference(KEY_ALERT_UNREAD_MESSAGES);
        customisePreference(alertUnreadMessagesPreference, InputType.TYPE_CLASS_NUMBER, 3);

        EditTextPreference passwordPreference = findPreference(KEY_PASSWORD);
        // A maxChars of -1 skips both selectAll and the length filter, so the password field gets
        // only the password input type.
        customisePreference(passwordPreference, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, -1);

        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // The stored flag means "use server settings" and defaults to true, so on a fresh install
        // the custom alert entries start disabled.
        boolean custom = !prefs.getBoolean(KEY_USE_SERVER_SETTINGS, true);
        toggleServerDependentSettings(custom);

        setNoServiceAlert();
    }

    private void customisePreference(final EditTextPreference preference, final int inputType,
                                     final int maxChars) {
        // A key missing from the XML yields null here, which is ignored rather than treated as an
        // error.
        if (preference == null) return;

        // The bind listener runs each time the edit dialog creates its EditText, so the input type
        // and filter are applied again on every opening.
        preference.setOnBindEditTextListener(editText -> {
            editText.setInputType(inputType);
            if (maxChars > 0) {
                // Selecting all text means the first keystroke replaces the old value instead of
                // appending to it.
                editText.selectAll();
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Paired with the unregister in onPause so the shared preferences stop calling this
        // fragment once it leaves the screen.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Log.i(TAG, "Settings: Settings got changed " + key);
        // Keys without a case here, such as user name, password, auto start and always emergency,
        // are only stored by the preference framework and trigger no extra action.
        switch (key) {
            case KEY_SERVER_IP:
                onChangeServerIp(prefs, key);
                break;
            case KEY_ALERT_LENGTH:
                // The stored string is converted with Util.toInt, DEFAULT_ALERT_LOOPS_NUMBER as
                // second argument; unlike the server path, it does not go through getAlertLength
                // first.
                alertLoopsTime = (Util.toInt(prefs.getString(key, ""), DEFAULT_ALERT_LOOPS_NUMBER));
                break;

            case KEY_ALERT_DEMO:
                onChangeAlertDemo(prefs, key);
                break;

            case KEY_ALERT_CONV:
                onChangeConversationLayout(prefs, key);
                break;

            case KEY_ALERT_UNREAD_MESSAGES:
                alertUnreadMessagesSeconds = (Util.toInt(prefs.getString(key, ""), DEFAULT_UNREAD_MESSAGES_ALERT));
                break;

            case KEY_NUMBER_OF_MINUTES_TO_RESEND_OUTBOX_MESSAGES:
                numberOfMinutesToResendOutboxMessages = (Util.toInt(prefs.getString(key, ""), DEFAULT_OUTBOX_RESEND_MINUTES));
                break;

            case KEY_SERVER_PORT:
                onChangePortNumber(prefs, key);
                break;

            case KEY_NO_SERVICE_ALERT:
                onChangeNoServiceAlert(prefs, key);
                break;

            case KEY_DAYS_TO_KEEP_MESSAGES:
                onChangeDaysToKeepMessages(prefs, key);
                break;

            case KEY_OFF_NETWORK_ALERT:
                onChangeOffNetworkAlert(prefs, key);
                break;

            case KEY_USE_SERVER_SETTINGS:
                // Same inversion as in onCreatePreferences: true means custom values, so the
                // dependent entries become editable.
                toggleServerDependentSettings(!prefs.getBoolean(KEY_USE_SERVER_SETTINGS, true));
                break;

            case KEY_TARGET_SYSTEM:
                Log.d(TAG, "target system is " + prefs.getString(key, DEFAULT_TARGET_SYSTEM));
                // The intent carries no extras, so receivers must read KEY_TARGET_SYSTEM from
                // preferences themselves to learn the new value.
                Intent intent = new Intent();
                intent.setAction("com.solletia.TARGET_SYSTEM_CHANGED");
                LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);
                break;
        }
    }

    private void onChangeOffNetworkAlert(SharedPreferences prefs, String key) {
        PLAY_SERVICE_ALERT = prefs.getBoolean(key, false);
        Log.i(TAG, "Settings network_alert to : " + PLAY_SERVICE_ALERT);
        // setNoServiceAlert rereads both flags from preferences, so the no-service entry is
        // enabled only when custom mode and off-network alert are both on.
        setNoServiceAlert();
    }

    private void onChangeDaysToKeepMessages(SharedPreferences prefs, String key) {
        // Example: "45" exceeds 29, so the preference is rewritten to "29" and a toast is shown;
        // "0" is rewritten to "1". The rewrite calls this listener again with an in-range value,
        // which changes nothing, so the correction ends after one round.
        int daysToKeepMessages = Util.toInt(prefs.getString(key, ""), DEFAULT_KEEP_MESSAGES_IN_DATABASE);
        if (daysToKeepMessages > MAX_DAYS_TO_KEEP_MESSAGE_IN_DATABASE) {
            prefs.edit().putString(KEY_DAYS_TO_KEEP_MESSAGES, Integer.toString(MAX_DAYS_TO_KEEP_MESSAGE_IN_DATABASE)).apply();
            EditTextPreference editTextPreference = (EditTextPreference) findPreference(KEY_DAYS_TO_KEEP_MESSAGES);
            if (editTextPreference != null)
                editTextPreference.setText(Integer.toString(MAX_DAYS_TO_KEEP_MESSAGE_IN_DATABASE));
        }
        if (daysToKeepMessages < MIN_DAYS_TO_KEEP_MESSAGE_IN_DATABASE) {
            prefs.edit().putString(KEY_DAYS_TO_KEEP_MESSAGES, Integer.toString(MIN_DAYS_TO_KEEP_MESSAGE_IN_DATABASE)).apply();
            EditTextPreference editTextPreference = (EditTextPreference) findPreference(KEY_DAYS_TO_KEEP_MESSAGES);
            if (editTextPreference != null)
                editTextPreference.setText(Integer.toString(MIN_DAYS_TO_KEEP_MESSAGE_IN_DATABASE));
        }
        // Tests the value as read at the start, since the preference may already have been
        // rewritten above; the toast needs a live MainActivity.
        if ((daysToKeepMessages < MIN_DAYS_TO_KEEP_MESSAGE_IN_DATABASE || daysToKeepMessages > MAX_DAYS_TO_KEEP_MESSAGE_IN_DATABASE) && MainActivity.getInstance() != null) {
            MainActivity.getInstance().showToast(getString(R.string.invalid_db_messages, MIN_DAYS_TO_KEEP_MESSAGE_IN_DATABASE, MAX_DAYS_TO_KEEP_MESSAGE_IN_DATABASE));
        }
    }

    private void onChangeNoServiceAlert(SharedPreferences prefs, String key) {
        int waitTime = Util.toInt(prefs.getString(key, ""), DEFAULT_NO_SERVICE_ALERT_TIME);

        // Accepts 1 to 3599 seconds; for example 3600 or 0 sets the alert time to 60 and shows a
        // toast, while the stored preference keeps the user's text.
        if (waitTime > 0 && waitTime < 60 * 60)
            ServiceSMAP.setAlertTime(waitTime);
        else {
            ServiceSMAP.setAlertTime(DEFAULT_NO_SERVICE_ALERT_TIME);
            MainActivity.getInstance().showToast(R.string.invalid_time_for_alert);
        }
    }

    private void onChangePortNumber(SharedPreferences prefs, String key) {
        int portNumber = Util.toInt(prefs.getString(key, ""), DEFAULT_PORT_NUMBER);
        // Example: 70000 is out of range, so a toast is shown and MainActivity gets port 1234; the
        // stored preference text is not corrected, unlike the days setting.
        if (portNumber >= MIN_VALID_PORT_NUMBER && portNumber <= MAX_VALID_PORT_NUMBER) {
            MainActivity.getInstance().setPort(portNumber);
        } else {
            MainActivity.getInstance().showToast(R.string.invalid_port);
            MainActivity.getInstance().setPort(DEFAULT_PORT_NUMBER);
        }
    }

    private void onChangeServerIp(SharedPreferences prefs, String key) {
        if (MainActivity.getInstance() != null)
            MainActivity.getInstance().setServerIp(prefs.getString(key, ""));
    }

    private void onChangeAlertDemo(SharedPreferences prefs, String key) {
        // The flag is stored before the logout so the new session starts in the chosen mode; a
        // failing logout is only printed and the flag change stays.
        demoMode = prefs.getBoolean(key, false);
        try {
            MainActivity.getInstance().logout(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void onChangeConversationLayout(SharedPreferences prefs, String key) {
        CONVERSATION_LAYOUT = prefs.getBoolean(key, false);
        // Only the static flag changes here; the toast asks the user to log in again for the
        // layout to take effect.
        MainActivity.getInstance().showToast(R.string.relogin_please);
    }


    /**
     * Enables the no-service alert time only when custom settings are active and the off-network
     * alert is switched on; otherwise the entry is greyed out.
     */
    private void setNoServiceAlert() {
        boolean useServerSettings = getPreferenceManager().getSharedPreferences().getBoolean(KEY_USE_SERVER_SETTINGS, true);
        boolean offNetworkAlert = getPreferenceManager().getSharedPreferences().getBoolean(KEY_OFF_NETWORK_ALERT, false);
        boolean customEnabled = !useServerSettings && offNetworkAlert;
        toggleNoServiceAlert(customEnabled);
    }

    private void toggleNoServiceAlert(boolean enabled) {
        togglePreferenceEnabled(KEY_NO_SERVICE_ALERT, enabled);
    }

    private void togglePreferenceEnabled(String key, boolean enabled) {
        Log.d(TAG, "togglePreferenceEnabled");
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setEnabled(enabled);
        }
    }

    /**
     * The argument is true in custom mode; it enables the five entries that server settings would
     * otherwise supply, then recomputes the no-service entry, which also depends on the
     * off-network alert.
     */
    private void toggleServerDependentSettings(boolean enabled) {
        Log.d(TAG, "toggleServerDependentSettings");
        togglePreferenceEnabled(KEY_ALWAYS_EMERGENCY, enabled);
        togglePreferenceEnabled(KEY_OFF_NETWORK_ALERT, enabled);
        togglePreferenceEnabled(KEY_DAYS_TO_KEEP_MESSAGES, enabled);
        togglePreferenceEnabled(KEY_ALERT_LENGTH, enabled);
        togglePreferenceEnabled(KEY_ALERT_UNREAD_MESSAGES, enabled);
        setNoServiceAlert();
    }

    public static void loadSettings() {
        Log.d(TAG, "loadSettings");

        // retrieveSettings runs on the shared thread pool, so the caller returns at once;
        // exceptions are printed and the Boolean result is not used.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                Log.d(TAG, "loadSettings onPreExecute");

            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    retrieveSettings();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                Log.d(TAG, "loadSettings onPostExecute");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private static void setServerIp(String ipAddress) {
        Log.d(TAG, "setServerIp");
        if (MainActivity.getInstance() != null)
            MainActivity.getInstance().setServerIp(ipAddress);
    }

    private static void setPortNumber(int portNumber) {
        Log.d(TAG, "setPortNumber");
        // Unlike onChangePortNumber, an out-of-range port here only shows a toast and leaves
        // MainActivity's current port unchanged.
        if (portNumber >= MIN_VALID_PORT_NUMBER && portNumber <= MAX_VALID_PORT_NUMBER) {
            MainActivity.getInstance().setPort(portNumber);
        } else {
            MainActivity.getInstance().showToast(R.string.invalid_port);
        }
    }

    private static void setConversationLayoutValue(SharedPreferences prefs) {
        Log.d(TAG, "setConversationLayoutValue");
        CONVERSATION_LAYOUT = prefs.getBoolean(KEY_ALERT_CONV, false);
    }

    private static void retrieveSettings() {

        Log.d(TAG, "retrieveSettings");

        // Uses AppContext's shared preferences rather than a fragment's preference manager, so
        // this works while no settings screen exists.
        SharedPreferences preferences = AppContext.getInstance().getAppTypeSharedPreferences();
        String ipAddress = preferences.getString(KEY_SERVER_IP, "");
        String portNumber = preferences.getString(KEY_SERVER_PORT, "");
        demoMode = preferences.getBoolean(KEY_ALERT_DEMO, false);

        setServerIp(ipAddress);
        // An empty or unset port string is converted with DEFAULT_PORT_NUMBER as the second
        // argument to Util.toInt.
        setPortNumber(Util.toInt(portNumber, DEFAULT_PORT_NUMBER));
        setConversationLayoutValue(preferences);

    }

    /**
     * Runs synchronously on the calling thread, and in server mode it reads several values from
     * DbUtil.
     */
    public static void loadSettingsAfterLogin() {

        Log.d(TAG, "loadSettingsAfterLogin");

        SharedPreferences prefs = AppContext.getInstance().getAppTypeSharedPreferences();
        boolean useServerSettings = prefs.getBoolean(KEY_USE_SERVER_SETTINGS, true);


        String alertWaitTime;
        String alertTime1;
        String alertTime;
        String alertUnreadMessagesTime;
        String reSendWaitTime;
        String daysKeepMessages;
        if (useServerSettings) {
            alertWaitTime = DbUtil.getDbUtil().getStringConfig("SecondsNoServiceAlert");
            daysKeepMessages = DbUtil.getDbUtil().getStringConfig("DaysKeepMessages");

            String offinService = DbUtil.getDbUtil().getStringConfig("OffNetworkAlert");
            // Lower-casing makes the match in getAlertLength ignore case; for example "1 Minute"
            // becomes "1 minute", which maps to "8".
            alertTime1 = DbUtil.getDbUtil().getStringConfig("AlertLength").toLowerCase();
            alertTime = getAlertLength(alertTime1);


            alertUnreadMessagesTime = DbUtil.getDbUtil().getStringConfig("SecondsUnreadMessagesAlert");
            reSendWaitTime = DbUtil.getDbUtil().getStringConfig("MinutesAutoRetryOutbound");

            // Any config string containing "true" enables the alert; an empty string gives false.
            PLAY_SERVICE_ALERT = (!offinService.isEmpty()) && offinService.contains("true");
        } else {
            alertWaitTime = prefs.getString(KEY_NO_SERVICE_ALERT, "");
            // Only the days value has a non-empty default here ("7"); the other custom values
            // default to "" and take their fallback from Util.toInt below.
            daysKeepMessages = prefs.getString(KEY_DAYS_TO_KEEP_MESSAGES, Integer.toString(DEFAULT_KEEP_MESSAGES_IN_DATABASE));
            alertTime = prefs.getString(KEY_ALERT_LENGTH, "");
            alertUnreadMessagesTime = prefs.getString(KEY_ALERT_UNREAD_MESSAGES, "");
            reSendWaitTime = prefs.getString(KEY_NUMBER_OF_MINUTES_TO_RESEND_OUTBOX_MESSAGES, "");
            PLAY_SERVICE_ALERT = prefs.getBoolean(KEY_OFF_NETWORK_ALERT, false);
        }

        ServiceSMAP.setAlertTime(Util.toInt(alertWaitTime, DEFAULT_NO_SERVICE_ALERT_TIME));
        alertLoopsTime = (Util.toInt(alertTime, DEFAULT_ALERT_LOOPS_NUMBER));
        alertUnreadMessagesSeconds = (Util.toInt(alertUnreadMessagesTime, DEFAULT_UNREAD_MESSAGES_ALERT));
        numberOfMinutesToResendOutboxMessages = (Util.toInt(reSendWaitTime, DEFAULT_OUTBOX_RESEND_MINUTES));

        // The days value is written back to preferences in both modes; if the settings fragment is
        // resumed, this triggers onChangeDaysToKeepMessages, which clamps it to 1 to 29.
        prefs.edit().putString(KEY_DAYS_TO_KEEP_MESSAGES, daysKeepMessages).apply();
    }

    /**
     * Maps the server's alert length text to a loop count that doubles along with the duration:
     * "16 seconds" gives "2", "32 seconds" "4", "1 minute" "8", "2 minutes" "16". Both
     * "continuous" and "continues" give "-1", and any other text gives "1".
     */
    private static String getAlertLength(String alertTime1) {
        String alertTime;
        switch (alertTime1) {
            case "1 minute":
                alertTime = "8";
                break;
            case "32 seconds":
                alertTime = "4";
                break;
            case "16 seconds":
                alertTime = "2";
                break;
            case "2 minutes":
                alertTime = "16";
                break;
            case "continuous":
            case "continues":
                alertTime = "-1";
                break;
            default:
                alertTime = "1";
                break;
        }
        return alertTime;
    }

    public static boolean checkIfKioskMode() {

        // Relies on enum order: every LoginState declared after LOGGED_OUT counts as logged in, so
        // reordering the enum changes this result.
        boolean loggedIn = ServiceSMAP.getLoginState().ordinal() > ServiceSMAP.LoginState.LOGGED_OUT.ordinal();

        SharedPreferences prefs = AppContext.getInstance().getAppTypeSharedPreferences();
        if (loggedIn)
            return prefs.getBoolean("pref_kiosk_mode", false);
        else {
            // When logged out the kiosk flag is reset and false returned, so kiosk mode does not
            // carry over once a check finds the user logged out.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pref_kiosk_mode", false);
            editor.apply();
        }
        return false;

    }


    /**
     * Returns the stored kiosk flag directly, with neither the login check nor the reset done by
     * checkIfKioskMode.
     */
    public static boolean isKioskMode(Context context) {
        return AppContext.getInstance().getAppTypeSharedPreferences().getBoolean("pref_kiosk_mode", false);
    }
}
