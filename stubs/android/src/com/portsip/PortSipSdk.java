/*
 * Stand-in for the PortSip VoIP SDK, not the real thing. The vendor SDK is not served by any
 * package registry this project can use, so this class is the project's own plain VoIP engine
 * written from the app's calls: it keeps the engine's state (account and registration, call
 * sessions with ids, hold, mute, the DTMF digits sent, the audio route) and answers the way the
 * app expects (0 for success, a negative code for failure). It opens no network connection and
 * plays or records no audio.
 */
package com.portsip;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A SIP user agent stand-in. All methods are thread-safe; listener callbacks are made on the
 * calling thread, after the state change, outside the engine's lock (the remote auto-answer is
 * posted to the main thread).
 */
public class PortSipSdk {

    private static final String TAG = "PortSipSdk";

    public static final int SUCCESS = 0;
    public static final int ERROR_NOT_INITIALIZED = -1;
    public static final int ERROR_NOT_REGISTERED = -2;
    public static final int ERROR_NO_USER = -3;
    public static final int ERROR_SESSION_NOT_FOUND = -4;
    public static final int ERROR_INVALID_STATE = -5;
    public static final int ERROR_INVALID_ARGUMENT = -6;

    public static final long INVALID_SESSION_ID = -1;

    /** Highest DTMF code: 0-9 digits, 10 '*', 11 '#', 12-15 'A'-'D'. */
    private static final String DTMF_CHARS = "0123456789*#ABCD";

    /** The state of one call session. */
    public enum CallState {
        /** A call from the far end that has not been answered yet. */
        INCOMING,
        /** A call placed here that the far end has not answered yet. */
        OUTGOING,
        /** Both ends are talking. */
        CONNECTED,
        /** The call is over (hung up, rejected or failed). */
        CLOSED
    }

    /**
     * Engine events. Every method has an empty default, so a listener overrides only what it uses.
     */
    public interface Listener {
        default void onRegisterSuccess() {
        }

        default void onUnRegistered() {
        }

        /** A call came in from {@code caller} (a SIP address or extension). */
        default void onInviteIncoming(long sessionId, String callerDisplayName, String caller) {
        }

        /** The far end answered a call placed here. */
        default void onInviteAnswered(long sessionId) {
        }

        /** The far end refused a call placed here, or it could not be set up. */
        default void onInviteFailure(long sessionId, int code, String reason) {
        }

        /** The far end hung up. */
        default void onInviteClosed(long sessionId) {
        }
    }

    private static final class CallSession {
        final long id;
        final String remote;
        final String remoteDisplayName;
        final boolean outgoing;
        CallState state;
        boolean held;
        boolean muteIncomingAudio;
        boolean muteOutgoingAudio;
        boolean muteIncomingVideo;
        boolean muteOutgoingVideo;
        final StringBuilder dtmfSent = new StringBuilder();

        CallSession(long id, String remote, String remoteDisplayName, boolean outgoing) {
            this.id = id;
            this.remote = remote;
            this.remoteDisplayName = remoteDisplayName;
            this.outgoing = outgoing;
            this.state = outgoing ? CallState.OUTGOING : CallState.INCOMING;
        }
    }

    private final Object lock = new Object();
    private final Map<Long, CallSession> sessions = new LinkedHashMap<>();
    private long nextSessionId = 1;

    private Context context;
    private boolean initialized;
    private boolean registered;
    private String userName;
    private String displayName;
    private String password;
    private String sipServer;
    private int sipServerPort;
    private PortSipEnumDefine.AudioDevice audioDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
    private Listener listener;

    public PortSipSdk() {
    }

    public void setListener(Listener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    // ---------------------------------------------------------------- engine and account

    /** Starts the engine. Calling it again is harmless. */
    public int initialize(Context context) {
        synchronized (lock) {
            this.context = context == null ? null : context.getApplicationContext();
            initialized = true;
        }
        Log.d(TAG, "initialize");
        return SUCCESS;
    }

    public boolean isInitialized() {
        synchronized (lock) {
            return initialized;
        }
    }

    /** Ends every call, drops the registration and stops the engine. */
    public void unInitialize() {
        synchronized (lock) {
            for (CallSession session : sessions.values()) {
                session.state = CallState.CLOSED;
            }
            registered = false;
            initialized = false;
        }
        Log.d(TAG, "unInitialize");
    }

    /** Sets the SIP account used by registerServer and call. */
    public int setUser(String userName, String displayName, String password, String sipServer, int sipServerPort) {
        synchronized (lock) {
            if (!initialized) {
                return ERROR_NOT_INITIALIZED;
            }
            if (isEmpty(userName) || isEmpty(sipServer) || sipServerPort < 0 || sipServerPort > 65535) {
                return ERROR_INVALID_ARGUMENT;
            }
            this.userName = userName;
            this.displayName = displayName;
            this.password = password;
            this.sipServer = sipServer;
            this.sipServerPort = sipServerPort;
            registered = false;
        }
        Log.d(TAG, "setUser " + userName + "@" + sipServer + ":" + sipServerPort);
        return SUCCESS;
    }

    public String getUserName() {
        synchronized (lock) {
            return userName;
        }
    }

    public String getSipServer() {
        synchronized (lock) {
            return sipServer;
        }
    }

    public int getSipServerPort() {
        synchronized (lock) {
            return sipServerPort;
        }
    }

    /** Registers the account; the stand-in registrar accepts any account that was set. */
    public int registerServer(int expiresSeconds) {
        Listener l;
        synchronized (lock) {
            if (!initialized) {
                return ERROR_NOT_INITIALIZED;
            }
            if (userName == null) {
                return ERROR_NO_USER;
            }
            if (expiresSeconds <= 0) {
                return ERROR_INVALID_ARGUMENT;
            }
            registered = true;
            l = listener;
        }
        Log.d(TAG, "registered " + userName);
        if (l != null) {
            l.onRegisterSuccess();
        }
        return SUCCESS;
    }

    public int unRegisterServer() {
        Listener l;
        synchronized (lock) {
            if (!initialized) {
                return ERROR_NOT_INITIALIZED;
            }
            if (!registered) {
                return ERROR_NOT_REGISTERED;
            }
            registered = false;
            l = listener;
        }
        Log.d(TAG, "unregistered");
        if (l != null) {
            l.onUnRegistered();
        }
        return SUCCESS;
    }

    public boolean isRegistered() {
        synchronized (lock) {
            return registered;
        }
    }

    // ---------------------------------------------------------------- calls

    /**
     * Places a call to {@code callee} (an extension or SIP address).
     *
     * @return the new session id (positive), or a negative error code
     */
    public long call(String callee) {
        final long id;
        synchronized (lock) {
            if (!initialized) {
                return ERROR_NOT_INITIALIZED;
            }
            if (!registered) {
                return ERROR_NOT_REGISTERED;
            }
            if (isEmpty(callee)) {
                return ERROR_INVALID_ARGUMENT;
            }
            id = nextSessionId++;
            sessions.put(id, new CallSession(id, callee, callee, true));
        }
        Log.d(TAG, "call " + callee + " session " + id);
        return id;
    }

    /** Answers an incoming call. */
    public int answerCall(long sessionId) {
        synchronized (lock) {
            CallSession session = sessions.get(sessionId);
            if (session == null) {
                return ERROR_SESSION_NOT_FOUND;
            }
            if (session.state != CallState.INCOMING) {
                return ERROR_INVALID_STATE;
            }
            session.state = CallState.CONNECTED;
        }
        Log.d(TAG, "answerCall " + sessionId);
        return SUCCESS;
    }

    /** Refuses an incoming call with the given SIP status code (e.g. 486 busy, 603 decline). */
    public int rejectCall(long sessionId, int code) {
        synchronized (lock) {
            CallSession session = sessions.get(sessionId);
            if (session == null) {
                return ERROR_SESSION_NOT_FOUND;
            }
            if (session.state != CallState.INCOMING) {
                return ERROR_INVALID_STATE;
            }
            if (code < 400 || code > 699) {
                return ERROR_INVALID_ARGUMENT;
            }
            session.state = CallState.CLOSED;
        }
        Log.d(TAG, "rejectCall " + sessionId + " code " + code);
        return SUCCESS;
    }

    /** Ends a call in any state: cancels an outgoing one, ends a connected one. */
    public int hangUp(long sessionId) {
        synchronized (lock) {
            CallSession session = sessions.get(sessionId);
            if (session == null) {
                return ERROR_SESSION_NOT_FOUND;
            }
            if (session.state == CallState.CLOSED) {
                return ERROR_INVALID_STATE;
            }
            session.state = CallState.CLOSED;
            session.held = false;
        }
        Log.d(TAG, "hangUp " + sessionId);
        return SUCCESS;
    }

    /** Puts a connected call on hold. */
    public int hold(long sessionId) {
        return setHeld(sessionId, true);
    }

    /** Takes a held call off hold. */
    public int unHold(long sessionId) {
        return setHeld(sessionId, false);
    }

    private int setHeld(long sessionId, boolean held) {
        synchronized (lock) {
            CallSession session = sessions.get(sessionId);
            if (session == null) {
                return ERROR_SESSION_NOT_FOUND;
            }
            if (session.state != CallState.CONNECTED || session.held == held) {
                return ERROR_INVALID_STATE;
            }
            session.held = held;
        }
        Log.d(TAG, (held ? "hold " : "unHold ") + sessionId);
        return SUCCESS;
    }

    /** Mutes or unmutes each direction of a call's audio and video. */
    public int muteSession(long sessionId, boolean muteIncomingAudio, boolean muteOutgoingAudio,
                           boolean muteIncomingVideo, boolean muteOutgoingVideo) {
        synchronized (lock) {
            CallSession session = sessions.get(sessionId);
            if (session == null) {
                return ERROR_SESSION_NOT_FOUND;
            }
            if (session.state == CallState.CLOSED) {
                return ERROR_INVALID_STATE;
            }
            session.muteIncomingAudio = muteIncomingAudio;
            session.muteOutgoingAudio = muteOutgoingAudio;
            session.muteIncomingVideo = muteIncomingVideo;
            session.muteOutgoingVideo = muteOutgoingVideo;
        }
        Log.d(TAG, "muteSession " + sessionId + " out audio " + muteOutgoingAudio);
        return SUCCESS;
    }

    /**
     * Sends one DTMF key on a connected call.
     *
     * @param dtmfMethod {@link PortSipEnumDefine#ENUM_DTMF_MOTHOD_RFC2833} or
     *                   {@link PortSipEnumDefine#ENUM_DTMF_MOTHOD_INFO}
     * @param code       0-9, 10 for '*', 11 for '#', 12-15 for 'A'-'D'
     * @param durationMs how long the tone lasts
     * @param playDtmfTone whether the engine plays the tone locally (the stand-in plays nothing)
     */
    public int sendDtmf(long sessionId, int dtmfMethod, int code, int durationMs, boolean playDtmfTone) {
        if (dtmfMethod != PortSipEnumDefine.ENUM_DTMF_MOTHOD_RFC2833
                && dtmfMethod != PortSipEnumDefine.ENUM_DTMF_MOTHOD_INFO) {
            return ERROR_INVALID_ARGUMENT;
        }
        if (code < 0 || code >= DTMF_CHARS.length() || durationMs < 0) {
            return ERROR_INVALID_ARGUMENT;
        }
        synchronized (lock) {
            CallSession session = sessions.get(sessionId);
            if (session == null) {
                return ERROR_SESSION_NOT_FOUND;
            }
            if (session.state != CallState.CONNECTED) {
                return ERROR_INVALID_STATE;
            }
            session.dtmfSent.append(DTMF_CHARS.charAt(code));
        }
        Log.d(TAG, "sendDtmf " + sessionId + " " + DTMF_CHARS.charAt(code));
        return SUCCESS;
    }

    /** Routes the call audio. */
    public int setAudioDevice(PortSipEnumDefine.AudioDevice device) {
        if (device == null) {
            return ERROR_INVALID_ARGUMENT;
        }
        synchronized (lock) {
            audioDevice = device;
        }
        Log.d(TAG, "setAudioDevice " + device);
        return SUCCESS;
    }

    // ---------------------------------------------------------------- state read-out

    /** The session's state, or null for an id the engine never issued. */
    public CallState getCallState(long sessionId) {
        synchronized (lock) {
            CallSession session = sessions.get(sessionId);
            return session == null ? null : session.state;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
