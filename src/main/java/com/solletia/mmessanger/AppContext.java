package com.solletia.mmessanger;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;
import com.solletia.mmessanger.sip.Ring;
import com.solletia.mmessanger.sip.Session;
import com.solletia.mmessanger.sip.SipCallActivity;
import com.solletia.model.Message;
import com.solletia.model.User;
import com.solletia.service.tcp.Parameter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.service.tcp.datagram.SecurePacket;
import com.solletia.service.tcp.datagram.SecurePacketFactory;
import com.solletia.service.tcp.datagram.SecurePacketHeader;
import com.solletia.util.DbUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the app-wide state that activities, services and the TCP layer share.
 */
public class AppContext extends Application implements Configuration.Provider {

    private static final String TAG = "AppContext";
    /** Metres around a message's location that count as arriving there. */
    private static final float GEOFENCE_RADIUS = 100;

    public static boolean SECURE_FLAG_ENABLED = false;
    // true while no alert is being shown or played
    public static boolean IS_IDLE = true;

    private static AppContext instance;

    private PortSipSdk portSipSdk;
    private final Session currentSession = new Session();

    private final PortSipSdk.Listener sipListener = new PortSipSdk.Listener() {
        /** A call from the far end rings and opens the call screen; during another call it is busy. */
        @Override
        public void onInviteIncoming(long sessionId, String callerDisplayName, String caller) {
            ServiceSMAP service = ServiceSMAP.getService();
            if (service == null || currentSession.getSessionState() || service.isPhoneRinging()) {
                getPortSIPSDK().rejectCall(sessionId, 486);
                return;
            }
            service.setPhoneRinging(true);
            Ring.getInstance(AppContext.this).startRingTone();
            Intent intent = new Intent(AppContext.this, SipCallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("SIP_EXTENSION", caller);
            intent.putExtra("SIP_USER_NAME", callerDisplayName);
            intent.putExtra("sessionId", sessionId);
            startActivity(intent);
        }

        /** The far end answered the call placed here: the call screen shows the in-call controls. */
        @Override
        public void onInviteAnswered(long sessionId) {
            ContextCompat.getMainExecutor(AppContext.this).execute(() -> {
                SipCallActivity call = SipCallActivity.getSipCallActivity();
                if (call != null) {
                    call.callAccepted(sessionId, null, ServiceSMAP.getService().getActiveSipName());
                }
            });
        }

        /** The far end ended the call: it ends here as on Hang up, and the call screen closes. */
        @Override
        public void onInviteClosed(long sessionId) {
            ContextCompat.getMainExecutor(AppContext.this).execute(() -> {
                stopRinging();
                hangup(true);
                SipCallActivity call = SipCallActivity.getSipCallActivity();
                if (call != null) {
                    call.finish();
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        screen.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(new ScreenReceiver(), screen);
    }

    /** WorkManager (which runs AppChecker) starts on demand with the default configuration. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance == null ? null : instance.getApplicationContext();
    }

    /** The preferences that SettingsFragment edits. */
    public SharedPreferences getAppTypeSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public void restartApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /** Starts ServiceSMAP when a user was logged in and the service is not running. */
    public void autoStartForegroundServiceIfRequired() {
        if (ServiceSMAP.getService() == null && DbUtil.getDbUtil().getBoolConfig("wasLoggedInBefore")) {
            Intent serviceIntent = new Intent(this, ServiceSMAP.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }

    /** A pre-alert push: make sure the link is up so that the alert itself arrives. */
    public void respondToPreAlert() {
        autoStartForegroundServiceIfRequired();
        ServiceSMAP service = ServiceSMAP.getService();
        if (service != null && ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) {
            service.connectToServer();
        }
    }

    /**
     * Asks the server for its version: a type-14 frame outside any session, on a short connection of its
     * own (the link's reader takes only types 1-8). The server's type-14 reply, with its version as text,
     * is broadcast as VERSION_REQUEST_RESPONSE (the login screen then shows the forgotten-password link).
     * Blocking: called on a worker thread.
     */
    public void sendVersionRequest() {
        Log.i(TAG, "sendVersionRequest");
        if (MainActivity.serverIp == null || MainActivity.serverIp.isEmpty()) {
            return;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(MainActivity.serverIp, MainActivity.port), 10000);
            socket.setSoTimeout(10000);
            SecurePacket request = SecurePacketFactory.getSecurePacket(-1, Parameter.SECURE_TYPE_VERSION_REQUEST,
                    new byte[16], new byte[20], new byte[0]);
            socket.getOutputStream().write(request.toByteArray());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[SecurePacketHeader.HEADER_NUMBER_BYTES];
            in.readFully(header);
            SecurePacketHeader reply = SecurePacketFactory.getSecurePacketHeader(header);
            if (reply == null || reply.getType() != Parameter.SECURE_TYPE_VERSION_REQUEST) {
                return;
            }
            byte[] version = new byte[reply.getLength()];
            in.readFully(version);
            Log.i(TAG, "server version " + new String(version, StandardCharsets.UTF_8));
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Parameter.BROADCAST_VERSION_REQUEST_RESPONSE));
        } catch (IOException | RuntimeException e) {
            Log.i(TAG, "no version reply: " + e);
        }
    }

    public int getNumberOfUnreadMessages() {
        int unread = 0;
        for (Message message : DbUtil.getDbUtil().getActiveMessages(false)) {
            if (!message.isRead()) {
                unread++;
            }
        }
        return unread;
    }

    public PortSipSdk getPortSIPSDK() {
        if (portSipSdk == null) {
            portSipSdk = new PortSipSdk();
        }
        return portSipSdk;
    }

    public Session getCurrentSession() {
        return currentSession;
    }

    /** Registers the SIP account of the login reply (stored by XmlUtil); without one, none stays registered. */
    public void registerSip() {
        DbUtil db = DbUtil.getDbUtil();
        String user = db.getStringConfig("sipUsername");
        PortSipSdk sdk = getPortSIPSDK();
        if (user.isEmpty()) {
            sdk.unRegisterServer();
            return;
        }
        sdk.initialize(this);
        sdk.setListener(sipListener);
        String port = db.getStringConfig("sipPort");
        int result = sdk.setUser(user, db.getStringConfig("firstName"), db.getStringConfig("sipPassword"),
                db.getStringConfig("sipPBX"), port.isEmpty() ? 5060 : Integer.parseInt(port));
        if (result == 0) {
            result = sdk.registerServer(3600);
        }
        Log.i(TAG, "SIP registration of " + user + ": " + result);
    }

    /** Whether the SIP account is registered, so that calls can be made. */
    public boolean isOnline() {
        return getPortSIPSDK().isRegistered();
    }

    /** Calls a number, with the SIP prefix of the login reply in front when asked. */
    public void dialNumber(String number, boolean withPrefix) {
        String callee = withPrefix ? DbUtil.getDbUtil().getStringConfig("sipPrefix") + number : number;
        long sessionId = getPortSIPSDK().call(callee);
        if (sessionId >= 0) {
            currentSession.setSessionId(sessionId);
            currentSession.setSessionState(true);
            currentSession.setHoldState(false);
            Ring.getInstance(this).startRingBackTone();
        }
    }

    /** Calls the meet-me number, then keys in the room once the call is up. */
    public void dialNumberWithWait(String number, String room, boolean withPrefix) {
        dialNumber(number, withPrefix);
        final long sessionId = currentSession.getSessionId();
        new Thread(() -> {
            for (int i = 0; i < 30 && getPortSIPSDK().getCallState(sessionId) != PortSipSdk.CallState.CONNECTED; i++) {
                SystemClock.sleep(1000);
            }
            if (getPortSIPSDK().getCallState(sessionId) != PortSipSdk.CallState.CONNECTED) {
                return;
            }
            for (char digit : room.toCharArray()) {
                int code = digit == '*' ? 10 : digit == '#' ? 11 : digit - '0';
                getPortSIPSDK().sendDtmf(sessionId, PortSipEnumDefine.ENUM_DTMF_MOTHOD_RFC2833, code, 160, true);
            }
        }).start();
    }

    public int answerSessionCall(long sessionId) {
        stopRinging();
        int result = getPortSIPSDK().answerCall(sessionId);
        if (result == 0) {
            currentSession.setSessionId(sessionId);
            currentSession.setSessionState(true);
        }
        return result;
    }

    public void rejectCall(long sessionId) {
        stopRinging();
        getPortSIPSDK().rejectCall(sessionId, 486);
        currentSession.reset();
    }

    public void hangup(boolean isOutgoing) {
        Ring.getInstance(this).stopRingBackTone();
        getPortSIPSDK().hangUp(currentSession.getSessionId());
        currentSession.reset();
    }

    private void stopRinging() {
        Ring.getInstance(this).stopRingTone();
        if (ServiceSMAP.getService() != null) {
            ServiceSMAP.getService().setPhoneRinging(false);
        }
    }

    /** Asks the server to wake the user's device for a call (75); its answer (76) dials the user. */
    public void callPressed(long userId) {
        TCPConnectionManager.getTcpManager().sendMsg_voipPush(userId);
    }

    /**
     * A message's reporting window is open (Message.setResponse): until it ends the device's location goes to
     * the server, and arriving at the message's location (when it has one) is reported.
     */
    public void startLocationReporting(Message message) {
        long left = message.getReportingEndTimestamp() - System.currentTimeMillis();
        if (left <= 0 || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "no location reporting for message " + message.getServerMessageID());
            return;
        }
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, Parameter.UPDATE_INTERVAL)
                .setMinUpdateIntervalMillis(Parameter.FASTEST_UPDATE_INTERVAL)
                .setMaxUpdateDelayMillis(Parameter.MAX_WAIT_TIME).build();
        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(request, locationUpdatesIntent());
        if (message.getDestLat() != 0 || message.getDestLng() != 0) {
            Geofence geofence = new Geofence.Builder().setRequestId(String.valueOf(message.getServerMessageID()))
                    .setCircularRegion(message.getDestLat(), message.getDestLng(), GEOFENCE_RADIUS)
                    .setExpirationDuration(left).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
            GeofencingRequest geofencing = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofence(geofence).build();
            Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
            LocationServices.getGeofencingClient(this).addGeofences(geofencing, PendingIntent.getService(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        }
    }

    private PendingIntent locationUpdatesIntent() {
        Intent intent = new Intent(this, LocationUpdatesIntentService.class);
        intent.setAction(LocationUpdatesIntentService.Companion.getACTION_PROCESS_UPDATES());
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /** A message whose reporting window has not ended, by its server message id (-1: any message). */
    private boolean isReporting(long serverMessageID) {
        long now = System.currentTimeMillis();
        ArrayList<Message> messages = DbUtil.getDbUtil().getRespondedMessages();
        messages.addAll(DbUtil.getDbUtil().getActiveMessages(false));
        for (Message message : messages) {
            if ((serverMessageID == -1 || message.getServerMessageID() == serverMessageID)
                    && message.getReportingEndTimestamp() > now) {
                return true;
            }
        }
        return false;
    }

    /** Reports to the server (as an event, 125) that the user arrived at a message's location. */
    public void enteredGeofences(List<Geofence> geofences) {
        for (Geofence geofence : geofences) {
            Log.i(TAG, "entered geofence " + geofence.getRequestId());
            if (isReporting(Long.parseLong(geofence.getRequestId()))) {
                TCPConnectionManager.getTcpManager().sendMsg_publishEvent(
                        DbUtil.getDbUtil().getStringConfig("currentAvailabilityStatus"),
                        "Geofence entered " + geofence.getRequestId(), false);
            }
        }
    }

    /** Sends the location to the server (as an event, 125) while a reporting window is open; after it, updates stop. */
    public void sendLocationToServer(Location location) {
        Log.i(TAG, "location " + location);
        if (!isReporting(-1)) {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationUpdatesIntent());
        } else if (location != null) {
            TCPConnectionManager.getTcpManager().sendMsg_publishEvent(
                    DbUtil.getDbUtil().getStringConfig("currentAvailabilityStatus"),
                    "Location " + location.getLatitude() + "," + location.getLongitude(), false);
        }
    }
}
