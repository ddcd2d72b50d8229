/*
 * Keeps the app's link to the server running as a foreground service and holds the shared state
 * that screens reach through the static getService(). onCreate posts the foreground notification,
 * binds MediaPlayerService and registers a default-network callback that passes connectivity to
 * the shared TCPConnectionManager; it sets the static instance last, and onDestroy clears it first
 * and then undoes each step. Login moves through gotSessionCreated, loggedInSuccessfully,
 * lostConnection and shutDown, which start or end the HeartbeatClock whose callback sends
 * heartbeats. Received messages are notified and queued in playQueue, and playQueuedMessages plays
 * their recordings one after another. Templates, buttons and pages are joined by
 * allocateButtonsToPages and redrawn on the main thread by updatePage.
 */
package com.solletia.mmessanger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.solletia.appearcrew.R;
import com.solletia.model.CurrentUser;
import com.solletia.model.ButtonsPage;
import com.solletia.model.Message;
import com.solletia.model.MessageButton;
import com.solletia.model.Template;
import com.solletia.model.User;
import com.solletia.service.AppChecker;
import com.solletia.service.MediaPlayerService;
import com.solletia.service.tcp.HeartbeatClock;
import com.solletia.service.tcp.NetworkHandler;
import com.solletia.service.tcp.Parameter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * The foreground service that owns the link to the server: connection and login state, the heartbeat,
 * notifications, the message audio queue, and the config (templates, pages, buttons) received at login.
 */
public class ServiceSMAP extends Service implements HeartbeatClock.IHeartbeatClockClockCallback {

    private static final String TAG = "ServiceSMAP";
    /**
     * The low-importance channel carries the persistent foreground notification; the
     * high-importance alert channel carries message notifications, so only messages interrupt the
     * user.
     */
    private static final String CHANNEL_ID = "smap";
    private static final String CHANNEL_ALERT_ID = "smap_alert";

    public enum LoginState {
        LOGGED_OUT, NOT_CONNECTED, SESSION_REQUESTED, SESSION_CREATED, LOGIN_REQUESTED, LOGGED_IN_OFFLINE, LOGGED_IN
    }

    /**
     * The code of each state is what setSessionState broadcasts as the "code" extra, so receivers
     * compare ints; for example, SESSION_CREATED arrives as 3.
     */
    public enum SessionState {
        NO_TCP(0), TCP_NO_SESSION(1), SESSION_REQUESTED(2), SESSION_CREATED(3);

        public final int code;

        SessionState(int code) {
            this.code = code;
        }
    }

    public enum ConnectionEvent {
        CONNECTION_CLOSED(0);

        public final int code;

        ConnectionEvent(int code) {
            this.code = code;
        }
    }

    /**
     * updatePage calls this on the drawer's current fragment when that fragment implements it.
     */
    public interface ServiceSMAPCallback {
        void updatePage();
    }

    public static int keepAliveInterval = 25;
    /**
     * The foreground notification uses this id and message notifications use id + 1. A new message
     * therefore replaces the previous message notification and never the foreground one.
     */
    public static int notificationID = 3432;

    /**
     * Set at the end of onCreate and cleared at the start of onDestroy, so getService returns null
     * before creation finishes and once destruction begins; callers must check for null.
     */
    private static ServiceSMAP service;
    /**
     * Volatile, so every thread that calls getLoginState sees the latest setLoginState write.
     * Being static, it outlives a service instance and returns to LOGGED_OUT only when shutDown or
     * a new process sets it.
     */
    private static volatile LoginState loginState = LoginState.LOGGED_OUT;
    /**
     * Static, so the value survives the service being destroyed and recreated within the same
     * process; it starts at 1.
     */
    private static int sequenceNumber = 1;
    private static boolean isTwoWayHeartbeat;
    private static int alertTime = 60;

    /**
     * Changed only through setSessionState, which also broadcasts each change.
     */
    private SessionState sessionState = SessionState.NO_TCP;
    private NetworkHandler networkHandler;
    private HeartbeatClock heartbeatClock;
    private short serverVersion;

    /**
     * Replaced wholesale by setCloudMessages; deleteCloudMessage removes entries from whichever
     * list is current.
     */
    private ArrayList<Message> cloudMessages = new ArrayList<>();
    private ArrayList<Template> templates = new ArrayList<>();
    private HashMap<Integer, MessageButton> buttons = new HashMap<>();
    /**
     * A TreeMap keeps pages sorted by key, which is what lets getLowestPage return the smallest
     * page id.
     */
    private TreeMap<Integer, ButtonsPage> pages = new TreeMap<>();

    /**
     * -1 means no live board message has been set yet.
     */
    private long liveBoardMessageID = -1;
    private int liveBoardPriority;

    /**
     * Messages that were notified and are waiting for their recording to play. Entries are removed
     * when playback starts, when a message is stopped with removeFromQueue, or when it has no
     * playable audio.
     */
    private final LinkedList<Message> playQueue = new LinkedList<>();
    /**
     * Runs the unread-messages alert on the main thread. Every post goes through this one handler,
     * so removeCallbacks on it cancels any pending alert.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayerService mediaPlayerService;
    /**
     * The bind is asynchronous: mediaPlayerService stays null until onServiceConnected and becomes
     * null again on disconnect, so every use below checks it first.
     */
    private final ServiceConnection mediaPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mediaPlayerService = ((MediaPlayerService.MediaPlayerBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mediaPlayerService = null;
        }
    };

    // state of the SIP call shown by SipCallActivity
    private boolean phoneRinging;
    /**
     * An empty name and a session id of -1 are the values held before any call is recorded.
     */
    private String activeSipName = "";
    private long activeSipSessionId = -1;
    private boolean activeCallOutgoing;
    private String activeCallTitle = "";
    private boolean callAnswered;
    private boolean autoAnswered;

    public static ServiceSMAP getService() {
        return service;
    }

    public static LoginState getLoginState() {
        return loginState;
    }

    public static void setLoginState(LoginState state) {
        // Each change is logged, which makes the login sequence traceable in logcat.
        Log.d(TAG, "login state " + state);
        loginState = state;
    }

    public static int getSequenceNumber() {
        return sequenceNumber;
    }

    public static void setSequenceNumber(int number) {
        sequenceNumber = number;
    }

    public static void setIsTwoWayHeartbeat(boolean twoWay) {
        isTwoWayHeartbeat = twoWay;
    }

    /** Seconds without service before the no-service alert. */
    public static void setAlertTime(int seconds) {
        alertTime = seconds;
    }

    public static boolean isNetworkAvailable() {
        // Uses the application context rather than the service, so this static method also works
        // while no service instance exists. It returns false when there is no ConnectivityManager
        // or no active network.
        Context context = AppContext.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channels must exist before startForeground posts on CHANNEL_ID; on Android 8 and
        // later a notification on a missing channel is not shown.
        registerNotificationChannel(this);
        // A service started in the foreground has to call startForeground promptly, so this runs
        // before the slower setup steps.
        startForeground(notificationID, getForegroundServiceNotification(this, getString(R.string.app_name)));
        bindService(new Intent(this, MediaPlayerService.class), mediaPlayerConnection, Context.BIND_AUTO_CREATE);
        startService(new Intent(this, KioskService.class));    // brings the app back while kiosk mode is on
        // Loads the stored templates from the database so they are available before, or without, a
        // login.
        updateTemplates();
        // Each default-network change is passed to the TCP manager, which keeps its own idea of
        // whether a network is up.
        networkHandler = new NetworkHandler(this) {
            @Override
            public void handleNetworkChangeEvent(boolean connected) {
                Log.i(TAG, "network connected " + connected);
                getTcp().setNetworkAvailable(connected);
            }
        };
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(networkHandler);
        // Demo mode writes the demo user's details into the config table and marks the user as
        // logged in without contacting any server.
        if (SettingsFragment.demoMode) {
            // the demo user works without a server
            User demoUser = MainActivity.getInstance().getDemoUser();
            DbUtil db = DbUtil.getDbUtil();
            db.setConfig("userID", String.valueOf(demoUser.getUserID()));
            db.setConfig("firstName", demoUser.getFirstName());
            db.setConfig("lastName", demoUser.getLastName());
            db.setConfig("position", demoUser.getPosition());
            db.setConfig("department", demoUser.getDepartment());
            db.setConfig("userStatus", demoUser.getCurrentStatus());
            setLoginState(LoginState.LOGGED_IN);
            DbUtil.getDbUtil().setConfigForTwoFactorAuthentication("loggedIn");
        }
        // Assigned only after setup has finished, so code reaching the service through getService
        // never sees a half-initialised instance.
        service = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if its process is killed. The intent is ignored
        // here, so the null intent a restart can deliver is harmless.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; other classes reach the service through the static getService
        // instead.
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that code calling getService stops using this instance while it is
        // being torn down.
        service = null;
        // Cancels any pending unread alert so that it cannot run against a destroyed service.
        mainHandler.removeCallbacks(unreadMessagesAlert);
        terminateHeartbeatClock();
        networkHandler.shutdown();
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkHandler);
        unbindService(mediaPlayerConnection);
        stopService(new Intent(this, KioskService.class));
        super.onDestroy();
    }

    public TCPConnectionManager getTcp() {
        // The connection lives in a singleton, so its state is not tied to the lifetime of this
        // service instance.
        return TCPConnectionManager.getTcpManager();
    }

    public void setCallBack(TCPConnectionManager.TCPConnectionManagerCallback callback) {
        // The callback is handed to the TCP manager as its login form.
        getTcp().setLoginForm(callback);
    }

    public void connectToServer() {
        Log.i(TAG, "connecting to " + MainActivity.serverIp + ":" + MainActivity.port);
        // The current network state is pushed to the manager before connect, so the manager knows
        // whether a network is up when it starts.
        getTcp().setNetworkAvailable(isNetworkAvailable());
        getTcp().connect(MainActivity.serverIp, MainActivity.port);
    }

    /** The session key exists: send the login with the stored credentials. */
    public void gotSessionCreated() {
        // Uses the credentials stored in the config table under userNameA and passwordA.
        DbUtil db = DbUtil.getDbUtil();
        getTcp().login(db.getStringConfig("userNameA"), db.getStringConfig("passwordA"));
    }

    public void loggedInSuccessfully() {
        // Records the login first, so the flags are already set when the requests below go out.
        DbUtil.getDbUtil().setConfig("wasLoggedInBefore", "true");
        DbUtil.getDbUtil().setConfigForTwoFactorAuthentication("loggedIn");
        updateTemplates();
        // the contact and team lists of this user (the team list's reply asks for the personal groups)
        getTcp().sendMessage(Parameter.MSG_TYPE_REQUEST_CUSTOM_CONTACT_FULL_DETAIL, "");
        getTcp().sendMessage(Parameter.MSG_TYPE_REQUEST_CUSTOM_TEAM_DETAIL, "");
        // the pages show their user guide button when the server has a guide, which is then downloaded
        new Thread(() -> {
            DbUtil.getDbUtil().setConfig("showUserGuide", String.valueOf(Util.isUserGuideOnServer()));
            updatePage();
        }).start();
        // Heartbeats start only once logged in. startHeartbeatClock first ends any clock left over
        // from an earlier session.
        startHeartbeatClock();
        updateForegroundNotification(getString(R.string.app_name));
        AppContext.getInstance().registerSip();
        // the watchdog that restarts this service
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("AppChecker", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(AppChecker.class, 15, TimeUnit.MINUTES).build());
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().loggedIn();
        }
    }

    public void loginFailed(int code) {
        // Only logs the code; the login state is not changed here.
        Log.i(TAG, "login failed " + code);
    }

    public void serverBusy() {
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().setLoginStatusToBusy();
        }
    }

    /** The link dropped while logged in: show the offline state until it is back. */
    public void lostConnection() {
        // Stops the heartbeat because there is no link to send it on. The login state is left
        // unchanged.
        terminateHeartbeatClock();
        updateForegroundNotification(getString(R.string.offline_mode));
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().showProgress(true);
        }
    }

    /** Loads what the app shows from the database, to work without the server. */
    public void loadOfflineMode() {
        // Sets the offline state and reloads templates from the database, so the screens keep
        // working without the server.
        setLoginState(LoginState.LOGGED_IN_OFFLINE);
        updateTemplates();
        updateForegroundNotification(getString(R.string.offline_mode));
    }

    public void shutDown(boolean byServer) {
        Log.i(TAG, "shutDown byServer " + byServer);
        // A logout is sent only when the user ends a logged-in session. When byServer is true the
        // server has already ended it, so nothing is sent.
        if (!byServer && loginState == LoginState.LOGGED_IN) {
            getTcp().sendMsg_logout();
        }
        getTcp().close();
        terminateHeartbeatClock();
        AppContext.getInstance().getPortSIPSDK().unRegisterServer();
        // the user's data and stored credentials go, so that the login screen does not sign in again
        DbUtil.getDbUtil().clearTempTables();
        setLoginState(LoginState.LOGGED_OUT);
        mainHandler.removeCallbacks(unreadMessagesAlert);
        stopPlayingAudio(true, true);
        // stopForeground(true) also removes the notification. stopSelf leads to onDestroy, which
        // repeats the heartbeat and alert cleanup; repeating it does nothing.
        stopForeground(true);
        stopSelf();
    }

    private void startHeartbeatClock() {
        // Ending any current clock first ensures only one clock exists, so heartbeats are never
        // sent twice per interval.
        terminateHeartbeatClock();
        heartbeatClock = new HeartbeatClock(this);
    }

    public void terminateHeartbeatClock() {
        // Null-safe, so repeated calls from lostConnection, shutDown and onDestroy are harmless.
        if (heartbeatClock != null) {
            heartbeatClock.terminate();
            heartbeatClock = null;
        }
    }

    public void resetHeartbeatClock() {
        // Does nothing while no clock runs, for example before login or after lostConnection.
        if (heartbeatClock != null) {
            heartbeatClock.reset();
        }
    }

    @Override
    public void executeClockCallback() {
        // The clock calls this on each tick, and each call sends one heartbeat.
        getTcp().sendMsg_heartBeat();
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public void setSessionState(SessionState state) {
        sessionState = state;
        // A local broadcast stays inside the app process; receivers read the int "code" extra, not
        // the enum.
        Intent intent = new Intent("com.solletia.SESSION_STATE");
        intent.putExtra("code", state.code);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void setServerVersion(short version) {
        serverVersion = version;
    }

    public int getVersionType() {
        // The stored short is widened to int.
        return serverVersion;
    }

    // ---- notifications

    public static void registerNotificationChannel(Context context) {
        // Notification channels exist only from Android 8 on, so older versions skip this step.
        // Creating a channel that already exists does not duplicate it, which is why onCreate can
        // call this each time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ALERT_ID,
                    context.getString(R.string.new_message), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public static PendingIntent generateNotificationContentIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // With SINGLE_TOP, tapping the notification reuses a MainActivity already on top instead
        // of stacking a new one. Request code 0 makes every notification share one PendingIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /** A builder for a message notification; priority 1 is an emergency. */
    public static NotificationCompat.Builder configureBaseNotificationBuilder(Context context, int priority) {
        // Priority 1 maps to PRIORITY_MAX and any other value to PRIORITY_HIGH; for example,
        // priority 3 gives HIGH. On Android 8 and later the channel's importance governs instead.
        // Auto-cancel removes the notification when it is tapped.
        return new NotificationCompat.Builder(context, CHANNEL_ALERT_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.new_message))
                .setPriority(priority == 1 ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true);
    }

    public static Notification buildNotification(NotificationCompat.Builder builder, boolean ongoing) {
        // Ongoing is true for the foreground notification so the user cannot swipe it away, and
        // false for messages.
        return builder.setOngoing(ongoing).build();
    }

    public static Notification getForegroundServiceNotification(Context context, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(generateNotificationContentIntent(context));
        return buildNotification(builder, true);
    }

    private void updateForegroundNotification(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting again under the same id replaces the foreground notification's text without
        // calling startForeground again.
        nm.notify(notificationID, getForegroundServiceNotification(this, text));
    }

    /** Notifies a received message and, when asked, plays its priority's alert tone. */
    public void showMessageNotification(Message message, boolean playSound) {
        NotificationCompat.Builder builder = configureBaseNotificationBuilder(this, message.getPriority())
                .setContentText(message.getText())
                .setContentIntent(generateNotificationContentIntent(this));
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting under notificationID + 1 replaces the previous message notification.
        nm.notify(notificationID + 1, buildNotification(builder, false));
        // Only the sound and the repeating alert depend on playSound; the message is queued for
        // playback in either case.
        if (playSound) {
            playPriorityTone(message.getPriority());
            startUnreadMessagesAlert();
        }
        playQueue.add(message);
    }

    public void removeNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels only the message notification; the foreground notification stays.
        nm.cancel(notificationID + 1);
    }

    /** Every alertUnreadMessagesSeconds, while messages stay unread, their tone plays again. */
    private final Runnable unreadMessagesAlert = new Runnable() {
        @Override
        public void run() {
            Message top = DbUtil.getDbUtil().getTopPriorityMessage();
            if (AppContext.getInstance().getNumberOfUnreadMessages() > 0 && top != null) {
                playPriorityTone(top.getPriority());
                startUnreadMessagesAlert();
            }
        }
    };

    private void startUnreadMessagesAlert() {
        // Removing first keeps at most one alert pending. A setting of 0 or less disables the
        // alert. The seconds are multiplied by 1000L so that the millisecond value is computed as
        // a long; 30 gives 30000 ms.
        mainHandler.removeCallbacks(unreadMessagesAlert);
        if (SettingsFragment.alertUnreadMessagesSeconds > 0) {
            mainHandler.postDelayed(unreadMessagesAlert, SettingsFragment.alertUnreadMessagesSeconds * 1000L);
        }
    }

    public void stopUnreadMessagesAlert() {
        mainHandler.removeCallbacks(unreadMessagesAlert);
        // Also stops the started MediaPlayerService that playPriorityTone launched, which silences
        // a tone that is already playing.
        stopService(new Intent(this, MediaPlayerService.class));
    }

    private void playPriorityTone(int priority) {
        // Each call sends one start command carrying the message priority as the "priority" extra.
        Intent intent = new Intent(this, MediaPlayerService.class);
        intent.putExtra("priority", priority);
        startService(intent);
    }

    // ---- audio

    public void stopPlayingAudio(boolean stopAlertTone, boolean stopMessageAudio) {
        // The two flags are independent: the alert tone ends through stopService, and message
        // audio ends through the bound service when it is connected.
        if (stopAlertTone) {
            stopService(new Intent(this, MediaPlayerService.class));
        }
        if (stopMessageAudio && mediaPlayerService != null) {
            mediaPlayerService.stopPlayingAudio();
        }
    }

    public void stopPlayingMessageAudio(Message message, boolean stopAudio, boolean stopTextSpeech, boolean removeFromQueue) {
        // Reads the playing flag before it is cleared, so that the finished broadcast goes out
        // only for a message that was actually playing.
        boolean wasPlaying = message.isAudioPlaying();
        if ((stopAudio || stopTextSpeech) && mediaPlayerService != null) {
            mediaPlayerService.stopPlayingAudio();
        }
        message.setIsAudioPlaying(false, true, true);
        // The queue is changed before the broadcast, so WAS_LAST_MESSAGE reflects the removal.
        if (removeFromQueue) {
            removeMessageFromPlayQueue(message);
        }
        if (wasPlaying) {
            broadcastPlayingFinished(message);
        }
    }

    private void broadcastPlayingFinished(Message message) {
        Intent finished = new Intent("com.solletia.MESSAGE_PLAYING_FINISHED");
        finished.putExtra("DEVICE_MESSAGE_ID", message.getDeviceMessageID());
        // True when no other message waits to play at the moment of sending. Callers have already
        // removed the finished message from the queue.
        finished.putExtra("WAS_LAST_MESSAGE", playQueue.isEmpty());
        LocalBroadcastManager.getInstance(this).sendBroadcast(finished);
    }

    /** Plays a message's voice recording; the screens hear of its start and end. */
    public void playMessageSpeech(Message message, MediaPlayer.OnCompletionListener listener) throws IOException {
        // Throwing when there is no bound service or no recording is what lets playQueuedMessages
        // skip such messages.
        if (mediaPlayerService == null || message.getAudioPath() == null || message.getAudioPath().isEmpty()) {
            throw new IOException("no audio for message " + message.getDeviceMessageID());
        }
        playQueue.remove(message);    // heard now, so no longer waiting
        message.setIsAudioPlaying(true, true, true);
        // When playback completes, the finished broadcast is sent before the caller's listener
        // runs.
        mediaPlayerService.playFile(message.getAudioPath(), null, mp -> {
            broadcastPlayingFinished(message);
            listener.onCompletion(mp);
        });
        Intent started = new Intent("com.solletia.MESSAGE_PLAYING_STARTED");
        started.putExtra("DEVICE_MESSAGE_ID", message.getDeviceMessageID());
        started.putExtra("SPEECH_PLAYING", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(started);
    }

    public void removeMessageFromPlayQueue(Message message) {
        playQueue.remove(message);
    }

    /** Plays the next queued message that has a voice recording. */
    public void playQueuedMessages() {
        // peek leaves the message queued, and a successful playMessageSpeech removes it and
        // returns; the completion listener then calls this method again. A message without audio
        // is dropped by poll. For example, with [A without audio, B, C], A is dropped, B plays,
        // and when B ends C plays.
        while (!playQueue.isEmpty()) {
            final Message next = playQueue.peek();
            try {
                playMessageSpeech(next, mp -> {
                    next.setIsAudioPlaying(false, true, true);
                    removeMessageFromPlayQueue(next);
                    playQueuedMessages();
                });
                return;
            } catch (IOException e) {
                playQueue.poll();
            }
        }
    }

    public void setVolumeToCurrentVolume() {
        if (mediaPlayerService != null) {
            mediaPlayerService.setVolumeToCurrentVolume();
        }
    }

    // ---- messages

    public long addOutboxMessage(Message message) {
        // Sender and timestamp are filled in only when missing, so values set by the caller are
        // kept.
        message.setInboxOutboxCloud(Message.OUTBOX);
        if (message.getSender() == null) {
            message.setSender(CurrentUser.getCurrentInstance());
        }
        if (message.getTimestamp() == 0) {
            message.setTimestamp(System.currentTimeMillis());
        }
        // The database row id becomes the message's device id; ack and status updates later refer
        // to it.
        long deviceMessageID = DbUtil.getDbUtil().addMessageToDatabase(message);
        message.setDeviceMessageID(deviceMessageID);
        return deviceMessageID;
    }

    /** status: 1 server ACK, 2 delivered, 4 read. */
    public void updateOutboxMessageWithStatus(long deviceMessageID, int status) {
        // The database is updated before the screens are told, so they read the new status.
        DbUtil.getDbUtil().updateMessageWithStatus(deviceMessageID, status);
        // the page buttons that sent it show its read state, or stop waiting for its delivery
        if (status == 4 && TabActivity.getTabActivity() != null) {
            TabActivity.getTabActivity().recivedReadAckForMessageID(deviceMessageID);
        }
        if (ShopsActivity.getShopsActivity() != null) {
            ShopsActivity.getShopsActivity().receivedAckForMessageID(deviceMessageID, status);
        }
        if (MessagesFragment.getMessagesFragment() != null) {
            MessagesFragment.getMessagesFragment().updateMessageWithStatus(deviceMessageID, status);
        }
    }

    public ArrayList<Message> getCloudMessages() {
        // Returns the live list rather than a copy, so changes made by callers affect this
        // service's list.
        return cloudMessages;
    }

    public void setCloudMessages(ArrayList<Message> messages) {
        cloudMessages = messages;
    }

    public void addMessageToCloud(Message message) {
        getTcp().sendMsg_addToCloud(message);
    }

    public void deleteCloudMessage(Message message) {
        // The local copy is removed right away, without waiting for the server to answer.
        getTcp().sendMsg_deleteCloud(message.getCloudMessageID());
        cloudMessages.remove(message);
    }

    // ---- config: templates, pages and buttons

    public ArrayList<Template> getTemplates() {
        return templates;
    }

    public ArrayList<Template> getQuickReplyTemplates() {
        // Builds a new list on each call, in the same order as templates.
        ArrayList<Template> quickReplies = new ArrayList<>();
        for (Template template : templates) {
            if (template.isQuickReply()) {
                quickReplies.add(template);
            }
        }
        return quickReplies;
    }

    public void updateTemplates() {
        // Replaces the list with a fresh read; references taken earlier keep the old list.
        templates = DbUtil.getDbUtil().getTemplates();
    }

    public HashMap<Integer, MessageButton> getButtons() {
        return buttons;
    }

    public void setButtons(HashMap<Integer, MessageButton> buttons) {
        // Replaces the whole map. Call allocateButtonsToPages once both buttons and pages are set.
        this.buttons = buttons;
    }

    public void setPagesHashMap(TreeMap<Integer, ButtonsPage> pages) {
        this.pages = pages;
    }

    /** Puts each button on the page it names. */
    public void allocateButtonsToPages() {
        for (MessageButton button : buttons.values()) {
            ButtonsPage page = pages.get(button.getPageID());
            // A button whose page id is not in pages is skipped; for example, a button on page 5
            // with pages {1, 2} is ignored. The contains check makes a repeated call add no
            // duplicates.
            if (page != null && (page.getButtons() == null || !page.getButtons().contains(button))) {
                page.addButtonToPage(button);
            }
        }
    }

    public ButtonsPage getPageWithID(int pageID) {
        return pages.get(pageID);
    }

    public ButtonsPage getLowestPage() {
        // The first entry of the TreeMap has the smallest key; keys 3, 7 and 10 give page 3.
        // Returns null when there are no pages.
        return pages.isEmpty() ? null : pages.firstEntry().getValue();
    }

    /** The config changed: redraw the screen that shows button pages. */
    public void updatePage() {
        // Posting to the main looper lets this be called from any thread, such as the guide thread
        // in loggedInSuccessfully. Each screen is checked for null because it may not exist.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TabActivity.getTabActivity() != null) {
                TabActivity.getTabActivity().updatePage();
            }
            if (ShopsActivity.getShopsActivity() != null) {
                ShopsActivity.getShopsActivity().updatePage();
            }
            if (DrawerActivity.getDrawerActivity() != null) {
                Fragment fragment = DrawerActivity.getDrawerActivity().getCurrentFragment();
                // Only a fragment that implements ServiceSMAPCallback is redrawn; other fragments
                // are left alone.
                if (fragment instanceof ServiceSMAPCallback) {
                    ((ServiceSMAPCallback) fragment).updatePage();
                }
            }
        });
    }

    public long getMessageIDForCurrentLiveBoardMessage() {
        return liveBoardMessageID;
    }

    /**
     * Together with the priority below, this records the message currently on the live board; the
     * value is -1 until it is set.
     */
    public void setMessageIDForCurrentLiveBoardMessage(long messageID) {
        liveBoardMessageID = messageID;
    }

    public int getPriorityForCurrentLiveBoardMessage() {
        return liveBoardPriority;
    }

    public void setPriorityForCurrentLiveBoardMessage(int priority) {
        liveBoardPriority = priority;
    }

    // ---- SIP call state

    public boolean isPhoneRinging() {
        return phoneRinging;
    }

    public void setPhoneRinging(boolean ringing) {
        phoneRinging = ringing;
    }

    public String getActiveSipName() {
        return activeSipName;
    }

    public void setActiveSipName(String name) {
        activeSipName = name;
    }

    public long getActiveSipSessionId() {
        return activeSipSessionId;
    }

    public void setActiveSipSessionId(long sessionId) {
        activeSipSessionId = sessionId;
    }

    public boolean isActiveCallOutgoing() {
        return activeCallOutgoing;
    }

    public void setActiveCallOutgoing(boolean outgoing) {
        activeCallOutgoing = outgoing;
    }

    public String getActiveCallTitle() {
        return activeCallTitle;
    }

    public void setActiveCallTitle(String title) {
        activeCallTitle = title;
    }

    public boolean isCallAnswered() {
        return callAnswered;
    }

    public void setCallAnswered(boolean answered) {
        callAnswered = answered;
    }

    public boolean isAA() {
        return autoAnswered;
    }

    public void resetTimestamps() {
        // Clears both answer flags, which isCallAnswered and isAA read.
        callAnswered = false;
        autoAnswered = false;
    }

    /** The server answered a call request (76): dial that extension. */
    public void dialUserAfterVoipResponse(String sipId) {
        // Without a connection, a toast is shown and no dialing or screen change happens.
        if (!AppContext.getInstance().isOnline()) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        AppContext.getInstance().dialNumber(sipId, true);
        Intent intent = new Intent(this, com.solletia.mmessanger.sip.SipCallActivity.class);
        // NEW_TASK is required because the activity is started from a service context rather than
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("SIP_EXTENSION", sipId);
        intent.putExtra("SIP_OUTGOING", true);
        startActivity(intent);
    }
}
