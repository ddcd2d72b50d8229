/*
 * Runs the app's entry screen: it reads the server address from shared preferences, then on each
 * resume decides from the service's login state and stored config whether to open a two-factor
 * step, the login screen or the drawer GUI. Other screens and the background service reach it
 * through a static instance to report login and logout and to show toasts, alerts and the
 * reconnecting indicator. Server ip, port and the manual-connect flag are static fields shared
 * with other code. onResume either calls setupApp directly when the service already exists, or
 * starts the service on a worker thread and posts setupApp back to the main thread.
 */
package com.solletia.mmessanger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solletia.mmessanger.bubbles.BubblesActivity;
import com.solletia.model.User;
import com.solletia.service.MediaPlayerService;
import com.solletia.service.tcp.Parameter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.Foreground;
import com.solletia.util.UpdateApp;
import com.solletia.util.Util;

public class MainActivity extends AppCompatActivity {

    /**
     * Built on the first getDemoUser call and reused after that, so every caller gets the same
     * object.
     */
    private User demoUser;

    /**
     * Set in onCreate and cleared nowhere in this class, so it holds the most recently created
     * activity, or null before any onCreate.
     */
    private static MainActivity instance;

    private static final String TAG = "MainActivity";

    /**
     * Both status views are looked up in onCreate; showProgress fades the container and
     * setLoginStatusToBusy changes its text.
     */
    private TextView mLoginStatusMessageView;
    private View mLoginStatusView;
    /**
     * Application context captured in onCreate; updateClicked uses it for the unreachable-server
     * toast.
     */
    Context context;

    /**
     * Reset to false on every onResume and set true once setupApp has loaded the GUI in offline
     * mode; loadGUI reads it to avoid starting the drawer twice.
     */
    private boolean isOfflineModeLoaded;

    // static fields for settings
    public static String serverIp;
    /**
     * Written only through setPort, which rejects values outside 1 to MAX_VALID_PORT_NUMBER, so a
     * bad stored value leaves the previous port in place (0 until one is accepted).
     */
    public static int port;
    /**
     * When true, connectToServer also asks the service to connect, and logout treats the call as
     * an aborted login attempt instead of a full logout.
     */
    public static boolean isTryingToConnect;
    /**
     * Never assigned in this class, so the onCreate log prints null.
     */
    String regid;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Request code passed to requestPermissions when updateClicked needs storage access.
     */
    private final int REQUEST_CODE_ASK_STORAGE_PERMISSIONS = 654;


    public User getDemoUser() {
        if (demoUser == null) {
            demoUser = new User();
            demoUser.setUserID(6943L);
            demoUser.setFirstName("John");
            demoUser.setLastName("Smith");
            demoUser.setDepartment("IT");
            demoUser.setPosition("Manager");
            demoUser.setType(4);
            demoUser.setStatus(4);
        }
        return demoUser;
    }
    /**
     * True from onCreate until the first onResume, so the update flag is reset once per activity
     * creation and not on later resumes.
     */
    private boolean isFirstRun=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("MAIN", "On Create" );

        isFirstRun=true;
        if (savedInstanceState != null) {
            Log.d(TAG, "Msg is " + savedInstanceState.getString("message"));
        }
        Foreground.init(getApplication());

        if(AppContext.SECURE_FLAG_ENABLED)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_main);
        instance = this;
        context = getApplicationContext();
        mLoginStatusView = findViewById(R.id.reconnecting_status);
        mLoginStatusMessageView = findViewById(R.id.reconnecting_status_message);

        // Both values are stored as strings; if either is empty, serverIp and port keep their
        // current values and a centred toast reports the missing settings.
        SharedPreferences settings = AppContext.getInstance().getAppTypeSharedPreferences();
        String tmpServerIp = settings.getString("serverIp", "");
        String tmpPort = settings.getString("serverPort", "");

        Log.i("MAIN", "Cloud reg: " + regid );

        if (!tmpServerIp.isEmpty() && !tmpPort.isEmpty()) {
            setServerIp(tmpServerIp);
            // Integer.valueOf throws NumberFormatException on non-numeric text; a stored "8080"
            // becomes 8080 and is then range-checked by setPort.
            setPort(Integer.valueOf(tmpPort));
        } else {
            Toast toast = Toast.makeText(
                    getApplicationContext(),
                    getResources().getText(R.string.setting_are_empty),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }

        // obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // log Firebase open app event
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, null);

        // In order to execute http operation in main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Returns null before the first onCreate, so callers have to check the result.
     */
    public static MainActivity getInstance() {
        if (instance == null) {
            Log.i(TAG, "Bug bug main is null");
            return null;
        }
        return instance;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the whole task to the background instead of finishing, so this activity and
        // the static instance stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                    // Swaps the whole content view for the password layout inflated without a
                    // parent; the status views found in onCreate are no longer on screen after
                    // this.
                    setContentView(getLayoutInflater().inflate(R.layout.dialog_enter_password, null));


                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * startService runs on every call so the service exists; the explicit connect happens only
     * while a manual connection is pending.
     */
    public void connectToServer() {
        Log.i(TAG, "Main :: connect to server");


        // calling start service just to make sure it is there/running
        Intent serviceIntent = new Intent(this, ServiceSMAP.class);
        startService(serviceIntent);

        if (isTryingToConnect)
            ServiceSMAP.getService().connectToServer();
    }

    /**
     * On API 26 and up the service is started as a foreground service. The calling thread then
     * polls every 200 ms until the service's static getter returns non-null, so it blocks;
     * onResume calls it from a worker thread for that reason. An interrupt is only printed, and
     * polling continues.
     */
    public void startServiceIfNotRunning() {
        if (ServiceSMAP.getService() == null) {
            Intent serviceIntent = new Intent(this, ServiceSMAP.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            while (ServiceSMAP.getService() == null) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Returns the device's Settings.Secure ANDROID_ID string.
     */
    public String getID() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /**
     * The media player service is always stopped. The GUI is loaded only when the app is in the
     * foreground and the wasLoggedInBefore config is true. runOnUiThread lets this be called from
     * any thread.
     */
    public void loggedIn() {
        Log.i(TAG, "loggedIn :: Main");

        stopService(new Intent(this, MediaPlayerService.class));
        if (Foreground.get(getApplication()).isForeground()) {
            boolean isConnected = DbUtil.getDbUtil().getBoolConfig("wasLoggedInBefore");
            Log.i(TAG, "loggedIn :: isConnected " + isConnected);
            if (isConnected) {
                runOnUiThread(() -> {
                    loadGUI();
                    showProgress(false);
                });
            }

            Log.i(TAG, "loggedIn :: Main. setting lost connection to false");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        isOfflineModeLoaded = false;

        // The first resume after creation clears UPDATE_AVAILABLE, so the next updateClicked
        // checks the server before trying to download.
        if(isFirstRun){
            Log.d(TAG, "first run. resetting updates");
            isFirstRun = false;
            DbUtil.getDbUtil().setConfig("UPDATE_AVAILABLE", "false");
        }
        Log.i("MainActivity", "On resume 1 " );
        // With a running service, setupApp(true) runs at once. Otherwise the worker thread starts
        // the service, unless the state is LOGGED_OUT, and posts setupApp(false) to the main
        // looper after the start wait finishes.
        if(ServiceSMAP.getService() != null){
            setupApp(true);
        } else{
            new Thread(() -> {
                Handler mainHandler = new Handler(Looper.getMainLooper());

                // When logged out the service is not started, so setupApp(false) is posted
                // immediately and can show the login screen.
                if (!shouldShowLoginScreen())
                    startServiceIfNotRunning();

                mainHandler.post(() -> {
                    setupApp(false);
                });
            }).start();
        }
    }

    /**
     * forced is true only when the service already existed at resume. The checks run in priority
     * order: a pending two-factor step, then the logged-out state, then demo mode or a connected
     * state.
     */
    private void setupApp(boolean forced){
        Log.d(TAG, "setupApp");
        ServiceSMAP.LoginState appLoginState = ServiceSMAP.getLoginState();
        String configForTwoFactor = DbUtil.getDbUtil().getConfigForTwoFactorAuthentication();

        boolean isLoggedIn = DbUtil.getDbUtil().getBoolConfig("wasLoggedInBefore");
        if(isLoggedIn) {
            boolean tryToLoadOffline = false;

            // With a stored login, a run right after service start, or a run with no network,
            // switches to LOGGED_IN_OFFLINE and asks the service to connect. appLoginState is
            // re-read so the branches below see the offline state. Example: service already
            // running and network up leaves the state unchanged.
            if (!forced || !ServiceSMAP.isNetworkAvailable()) {
                ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_IN_OFFLINE);
                tryToLoadOffline = true;
                appLoginState = ServiceSMAP.getLoginState();
            }

            if (tryToLoadOffline) {
                Log.i(TAG, "ReCreating main :: calling lostConnection");
                Log.i("MainActivity", "MainActivity - - -");
                ServiceSMAP.getService().connectToServer();
            }
        }

        // Any non-empty value other than "loggedIn" means a two-factor or account recovery step is
        // in progress, and it wins over every login state. equals on the value requires the config
        // getter to return non-null.
        if(!configForTwoFactor.equals("") && !configForTwoFactor.equals("loggedIn")){
            // check what to load on screen.
            setUp2FAGui(configForTwoFactor);
        }


        else if (appLoginState == ServiceSMAP.LoginState.LOGGED_OUT) {
            Log.i(TAG, "Main 2 : starting login intent");
            if (shouldShowLoginScreen())
                showLoginScreen();
        }

        else if (SettingsFragment.demoMode || appLoginState.ordinal() > ServiceSMAP.LoginState.NOT_CONNECTED.ordinal()) {

            // In offline mode the service loads stored data and no progress is shown; otherwise
            // the reconnecting view stays up until loggedIn hides it.
            if (appLoginState == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) {
                Log.i(TAG, "in onResume and offline mode");
                ServiceSMAP.getService().loadOfflineMode();
            } else {
                showProgress(true);
            }
            // The GUI starts only while the app is in the foreground. isOfflineModeLoaded is set
            // after loadGUI, so this call still starts the drawer and only later calls are
            // skipped.
            if (Foreground.get(getApplication()).isForeground()) {
                Log.w(TAG, "Starting tab activity 3");
                loadGUI();
                if (appLoginState == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE)
                    isOfflineModeLoaded = true;
            }
        }
    }

    /**
     * Maps each named login or recovery step to its screen, and unknown values start nothing; for
     * example "login_expiredPassword" opens ResetPasswordActivity.
     */
    private void setUp2FAGui(String configForTwoFactor){
        Log.d(TAG, "setUp2FAGui");
        Intent intent = null;
        switch (configForTwoFactor) {
            case "login_enterVerification":
            case "accountRecovery_enterVerification":
                intent = new Intent(getApplicationContext(), VerificationActivity.class);
                break;
            case "accountRecovery_enterPassword":
            case "login_expiredPassword":
                intent = new Intent(getApplicationContext(), ResetPasswordActivity.class);
                break;

            case "login_selectDevice":
            case "accountRecovery_selectDevice":
                intent = new Intent(getApplicationContext(), VerificationDevicesActivity.class);
                break;
            case "login_sendCredentials":
            case "accountRecovery_enterUsername":
                intent = new Intent(getApplicationContext(), LoginActivity.class);
                break;
        }

        if(intent != null)
            startActivity(intent);
    }

    /**
     * Starts LoginActivity only while the app is in the foreground; otherwise it does nothing.
     */
    private void showLoginScreen(){
        Log.d(TAG, "showLoginScreen");
        if (Foreground.get(getApplication()).isForeground()) {
            Log.i(TAG, "Main 3 : starting login intent");
            final Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    private boolean shouldShowLoginScreen(){
        return ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_OUT;
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "Main: on pause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Forwards to the running service, so the service has to exist when this is called.
     */
    public void setCallBack(TCPConnectionManager.TCPConnectionManagerCallback callback) {
        ServiceSMAP.getService().setCallBack(callback);
    }

    /**
     * Shows or hides the reconnecting status view.
     */

    public void showProgress(final boolean show) {

        // In offline mode it returns before touching the view, so the view keeps whatever
        // visibility it had.
        Log.i(TAG, "In show progress " + show);

        // Do not show the progress bar in offline mode.
        if (ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) {

            return;
        }

        runOnUiThread(() -> {


            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Alpha animates to 1 or 0 over the system short animation time. Visibility changes
            // only when the animation ends, so a fade-out plays before the view is removed from
            // layout.
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

        });
    }

    public String getServerIp() {
        return serverIp;
    }

    /**
     * An instance setter that writes a static field, so the value is shared by every instance and
     * by other classes that read it.
     */
    public void setServerIp(String serverIp) {
        MainActivity.serverIp = serverIp;
    }

    public int getPort() {
        return port;
    }

    /**
     * For example, 0 or 70000 is refused with a toast if above the maximum, leaving port
     * unchanged.
     */
    public void setPort(int port) {
        if (isValidPort(port)) {
            MainActivity.port = port;
        } else {
            Toast.makeText(this, R.string.invalid_port, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The two-factor config is cleared right away, on the calling thread, so the next setupApp
     * does not route to a verification screen. The screen teardown is posted to the UI thread, so
     * stopPlayingAudio at the end can run before it.
     */
    public void logout(final boolean byServer) {
        DbUtil.getDbUtil().setConfigForTwoFactorAuthentication("");

        runOnUiThread(() -> {
            Log.i(TAG, "Logging out!  MainActivity byServer " + byServer);
            try {
                // A pending manual connection only clears the flag and reports the failure to an
                // open login screen; the service is not shut down on this path.
                if (isTryingToConnect) {
                    Log.d(TAG, "isTryingToConnect");
                    isTryingToConnect = false;
                    if (LoginActivity.getLoginActivity() != null) {
                        LoginActivity.getLoginActivity().loginFailed(65);
                    }
                } else if (ServiceSMAP.getLoginState().ordinal() >= ServiceSMAP.LoginState.LOGGED_OUT.ordinal()) {

                    if (!SettingsFragment.demoMode) {
                        if (ServiceSMAP.getService() != null) {
                            Log.d(TAG, "Going to Shutdown service");
                            ServiceSMAP.getService().shutDown(byServer);
                            Log.d(TAG, "shutDown");
                        }
                    }

                    ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_OUT);
                }

                Log.d(TAG, "starting login activity");
                Log.i(TAG, "A1235 starting login activity and in foreground");
                // The static instance is used as the context for starting the login screen.
                Intent loginIntent = new Intent(MainActivity.getInstance(), LoginActivity.class);
                startActivity(loginIntent);

                // Each screen is reached through its static accessor and null-checked, so a screen
                // that is not open is skipped.
                if (NewMessageActivity.getNewMessageActivity() != null) {
                    NewMessageActivity.getNewMessageActivity().finish();
                }

                if (MessagesFragment.getMessagesFragment() != null) {
                    MessagesFragment.getMessagesFragment().clearMessages();
                }

                if (BubblesActivity.bubblesActivity != null) {
                    BubblesActivity.bubblesActivity.finish();
                }
                if (InboxOutboxMessageActivity.getInboxOutboxMessageActivity() != null) {
                    InboxOutboxMessageActivity.getInboxOutboxMessageActivity().finish();
                }
                if (TabActivity.getTabActivity() != null) {
                    TabActivity.getTabActivity().stopKioskMode();
                    TabActivity.getTabActivity().finish();
                }

                // The drawer is not finished directly: a local broadcast whose action is
                // DrawerActivity's class name carries a FINISH extra for any receiver registered
                // on that action.
                Intent intent = new Intent();
                intent.setAction(DrawerActivity.class.getName());
                intent.putExtra("FINISH", "FINISH");
                Log.d(TAG, "Sending Drawer Activity Finish broadcast");
                LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);

            } catch (final Exception ex) {
                Log.e(TAG, "error while logging out " + ex.getMessage());
            }
        });

        // Runs on the calling thread, and needs the service to exist.
        ServiceSMAP.getService().stopPlayingAudio(true, true);

    }

    private static void clearAllTasks(){
        DbUtil.getDbUtil().deleteAllTasks();

    }

    public void setManualConnection(boolean isTryingToConnectManual) {
        isTryingToConnect = isTryingToConnectManual;
    }

    /**
     * Resource-id version with a short duration; the string version below uses a long one.
     */
    public void showToast(final int id) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(MainActivity.getInstance(),
                        getResources().getText(id), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        });

    }

    public void showToast(final String message) {
        runOnUiThread(() -> {
            Toast toast = Toast.makeText(
                    MainActivity.getInstance(),
                    message,
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        });
    }

    /**
     * Toast and OK-popup types both show a long toast; all other types are only logged.
     */
    public void showGenericMessage(int type, String message, Context context) {
        switch (type) {

            case Parameter.MESSAGE_TYPE_TOAST:
                showToast(message);
                break;
            case Parameter.MESSAGE_TYPE_POPUP_OK:
                showToast(message);
                break;
            case Parameter.MESSAGE_TYPE_POPUP_YES_NO:
            case Parameter.MESSAGE_TYPE_INBOX:
            default:
                Log.i(TAG, "Case is not in the switch " + type);
                break;
        }
    }

    /**
     * Accepts the inclusive range 1 to MAX_VALID_PORT_NUMBER.
     */
    private boolean isValidPort(int portNumber) {
        return ((portNumber > 0) && (portNumber <= SettingsFragment.MAX_VALID_PORT_NUMBER));
    }

    public void setLoginStatusToBusy() {
        Log.i(TAG, "MainActivity :: server is busy");
        mLoginStatusMessageView.setText(R.string.server_busy);
    }

    /**
     * The offline state is set before connectToServer so it is already in place when the service
     * is started, then any open login screen is closed.
     */
    public void loadOfflineMode() {
        Log.i(TAG, "Loading offline mode");


        ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_IN_OFFLINE);
        connectToServer();

        if (LoginActivity.getLoginActivity() != null) {
            Log.d(TAG, "Removing loginActivity 1");
            LoginActivity.getLoginActivity().finish();
        }
    }

    /**
     * Opens the login screen only in the offline or logged-out state.
     */
    public void startLoginScreen() {
        Log.w(TAG, "startLoginScreen");
        if (ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE || ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_OUT) {
            Log.w(TAG, "startLoginScreen user is logged out");
            startActivity(new Intent(this, LoginActivity.class));
        }
    }



    /**
     * Only logs a warning when the app is not exempt from battery optimization; nothing else
     * changes.
     */
    public void androidMGoingBackground() {
        if (!isIgnoringBatteryOptimization()) {
            Log.w(TAG, "going to background and we are not ignoring optimization");
        }

    }

    /**
     * Before API 23 there is no battery optimization, so this reports true.
     */
    private boolean isIgnoringBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(getPackageName());
        }
        return true;
    }

    /**
     * Builds a dialog that cannot be dismissed by back or an outside tap; the single OK button
     * cancels it.
     */
    private AlertDialog generateAlertDialog(String title, String message, Context context) {


        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> dialog.cancel());


        return builder.create();
    }

    public void showAlert(String title, String message, Context context) {

        final AlertDialog alert = generateAlertDialog(title, message, context);
        alert.show();

    }

    /**
     * The dialog is built on the application context, which has no activity window, so its window
     * type is set to overlay on API 26 and up or system alert before that; these window types need
     * the overlay permission.
     */
    public void showAlert(String title, String message) {

        AlertDialog alert = generateAlertDialog(title, message, getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        alert.show();
    }

    /**
     * Skips the start only when offline mode was already loaded and a TabActivity exists.
     */
    private void loadGUI() {
        Log.d(TAG, "Loading GUI");
        if (isOfflineModeLoaded && TabActivity.getTabActivity() != null) {
            Log.d(TAG, "offline mode already loaded so not starting activity again");
            return;
        }

        Log.d(TAG, "Flavor Crew");

            Log.d(TAG, "Starting NURSE CALL GUI");

            Intent intent = new Intent(getApplicationContext(), DrawerActivity.class);
            // NEW_TASK is needed because the intent is started from the application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);


    }

    public void updateClicked(ProgressBar pb) {
        //for auto update



        if (!DbUtil.getDbUtil().getBoolConfig("UPDATE_AVAILABLE")) {

            Log.d(TAG, "DDA Checking for updates on server");
            Util.checkForUpdate(this, true);
        } else {

            String updateFileName = SettingsFragment.updateFileName;
            String downloadingUrl = "http://" + DbUtil.getDbUtil().getStringConfig("theGuiIP") + "/" + updateFileName;
            Log.d(TAG, "DDA DB say there are updates.  Going to download : " + downloadingUrl);

             // This reachability check runs on the main thread, which the permissive thread policy
             // set in onCreate allows.
             if (!(Util.isUrlReachable(downloadingUrl))) {
                Toast toast = Toast.makeText(context, getString(R.string.server_not_rechable), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                return;
            }
            try {

                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        requestPermissions(
                                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_CODE_ASK_STORAGE_PERMISSIONS);

                    } else {

                        UpdateApp up = new UpdateApp();
                        up.setContext(getApplicationContext());
                        up.setProgressBar(pb);
                        // The thread pool executor lets this download run alongside other
                        // AsyncTasks instead of waiting in the default serial queue.
                        up.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadingUrl);


                    }

                } else {
                        UpdateApp up = new UpdateApp();
                        up.setContext(getApplicationContext());
                        up.setProgressBar(pb);
                        up.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadingUrl);

                }

            } catch (Exception e) {

                // Any exception from the permission check or the download start is only logged.
                Log.e(TAG, "DDA " + e.getMessage());
            }

        }

    }


}
