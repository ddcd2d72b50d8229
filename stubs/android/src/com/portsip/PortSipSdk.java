/*
 * Stand-in for the PortSip VoIP SDK, not the real thing. The vendor SDK is not served by any
 * package registry this project can use, so this class is the project's own plain VoIP engine
 * written from the app's calls: it keeps the engine's state (account and registration, call
 * sessions with ids, hold, mute, the DTMF digits sent, the audio route) and answers the way the
 * app expects (0 for success, a negative code for failure). It opens no network connection and
 * plays or records no audio: {@link #incomingCall}, {@link #remoteAnswer} and {@link #remoteHangUp}
 * stand for what the network would report (a call from the far end, which answers or hangs up).
 */
package com.portsip;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * A SIP user agent stand-in. All methods are thread-safe; the listener is called on the calling
 * thread, after the state change, outside the engine's lock.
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

    /** DTMF codes: 0-9 digits, 10 '*', 11 '#'. */
    private static final String DTMF_CHARS = "0123456789*#";

    /** The state of one call session. */
    public enum CallState {
        /** A call from the far end that has not been answered yet. */
        INCOMING,
        /** A call placed here that the far end has not answered yet. */
        OUTGOING,
        /** Both ends are talking. */
        CONNECTED,
        /** The call is over (hung up or rejected). */
        CLOSED
    }

    /** Engine events. */
    public interface Listener {
        /** A call came in from {@code caller} (a SIP address). */
        void onInviteIncoming(long sessionId, String callerDisplayName, String caller);

        /** The far end answered a call placed here. */
        void onInviteAnswered(long sessionId);

        /** The far end ended the call. */
        void onInviteClosed(long sessionId);
    }

    private static final class CallSession {
        CallState state;
        boolean held;
        boolean outgoingAudioMuted;
        final StringBuilder dtmfSent = new StringBuilder();

        CallSession(CallState state) {
            this.state = state;
        }
    }

    private final Object lock = new Object();
    private final Map<Long, CallSession> sessions = new HashMap<>();
    private long nextSessionId = 1;

    private boolean initialized;
    private boolean registered;
    private String userName;
    private String sipServer;
    private PortSipEnumDefine.AudioDevice audioDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
    private Listener listener;

    public void setListener(Listener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    // ---------------------------------------------------------------- engine and account

    /** Starts the engine. Calling it again is harmless. */
    public int initialize(Context context) {
        synchronized (lock) {
            initialized = true;
        }
        return SUCCESS;
    }

    /** Sets the SIP account that registerServer registers; the password is the registrar's concern. */
    public int setUser(String userName, String displayName, String password, String sipServer, int sipServerPort) {
        synchronized (lock) {
            if (!initialized) {
                return ERROR_NOT_INITIALIZED;
            }
            if (isEmpty(userName) || isEmpty(sipServer) || sipServerPort <= 0 || sipServerPort > 65535) {
                return ERROR_INVALID_ARGUMENT;
            }
            this.userName = userName;
            this.sipServer = sipServer + ":" + sipServerPort;
            registered = false;
        }
        Log.d(TAG, "setUser " + userName + "@" + sipServer + ":" + sipServerPort);
        return SUCCESS;
    }

    /** Registers the account; the stand-in registrar accepts any account that was set. */
    public int registerServer(int expiresSeconds) {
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
        }
        Log.d(TAG, "registered " + userName + " at " + sipServer);
        return SUCCESS;
    }

    public int unRegisterServer() {
        synchronized (lock) {
            if (!registered) {
                return ERROR_NOT_REGISTERED;
            }
            registered = false;
        }
        Log.d(TAG, "unregistered " + userName);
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
        long id;
        synchronized (lock) {
            if (!registered) {
                return ERROR_NOT_REGISTERED;
            }
            if (isEmpty(callee)) {
                return ERROR_INVALID_ARGUMENT;
            }
            id = nextSessionId++;
            sessions.put(id, new CallSession(CallState.OUTGOING));
        }
        Log.d(TAG, "call " + callee + " session " + id);
        return id;
    }

    /**
     * The network side: a call from {@code caller} reaches this registered account, and the
     * listener hears of it.
     *
     * @return the new session id, or a negative error code
     */
    public long incomingCall(String caller, String callerDisplayName) {
        long id;
        Listener l;
        synchronized (lock) {
            if (!registered) {
                return ERROR_NOT_REGISTERED;
            }
            id = nextSessionId++;
            sessions.put(id, new CallSession(CallState.INCOMING));
            l = listener;
        }
        Log.d(TAG, "incoming call from " + caller + " session " + id);
        if (l != null) {
            l.onInviteIncoming(id, callerDisplayName, caller);
        }
        return id;
    }

    /** The network side: the far end answers a call placed here, and the listener hears of it. */
    public int remoteAnswer(long sessionId) {
        return fromFarEnd(sessionId, CallState.OUTGOING, CallState.CONNECTED);
    }

    /** The network side: the far end ends a call in any state but closed, and the listener hears of it. */
    public int remoteHangUp(long sessionId) {
        return fromFarEnd(sessionId, null, CallState.CLOSED);
    }

    private int fromFarEnd(long sessionId, CallState from, CallState to) {
        int result = change(sessionId, from, to);
        Listener l;
        synchronized (lock) {
            l = listener;
        }
        if (result == SUCCESS && l != null && to == CallState.CLOSED) {
            l.onInviteClosed(sessionId);
        } else if (result == SUCCESS && l != null) {
            l.onInviteAnswered(sessionId);
        }
        return result;
    }

    /** Answers an incoming call. */
    public int answerCall(long sessionId) {
        return change(sessionId, CallState.INCOMING, CallState.CONNECTED);
    }

    /** Refuses an incoming call with a SIP status code (e.g. 486 busy, 603 decline). */
    public int rejectCall(long sessionId, int code) {
        if (code < 400 || code > 699) {
            return ERROR_INVALID_ARGUMENT;
        }
        return change(sessionId, CallState.INCOMING, CallState.CLOSED);
    }

    /** Ends a call in any state but closed: cancels an outgoing one, ends a connected one. */
    public int hangUp(long sessionId) {
        return change(sessionId, null, CallState.CLOSED);
    }

    /** Moves the session from {@code from} (null: any state but closed) to {@code to}. */
    private int change(long sessionId, CallState from, CallState to) {
        synchronized (lock) {
            CallSession session = sessions.get(sessionId);
            if (session == null) {
                return ERROR_SESSION_NOT_FOUND;
            }
            if (from == null ? session.state == CallState.CLOSED : session.state != from) {
                return ERROR_INVALID_STATE;
            }
            session.state = to;
            session.held &= to == CallState.CONNECTED;
        }
        Log.d(TAG, "session " + sessionId + " " + to);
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

    /** Mutes or unmutes a call; the stand-in carries audio only, so the video flags are not kept. */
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
            session.outgoingAudioMuted = muteOutgoingAudio;
        }
        Log.d(TAG, "muteSession " + sessionId + " outgoing audio " + muteOutgoingAudio);
        return SUCCESS;
    }

    /**
     * Sends one DTMF key on a connected call.
     *
     * @param dtmfMethod   {@link PortSipEnumDefine#ENUM_DTMF_MOTHOD_RFC2833}
     * @param code         0-9, 10 for '*', 11 for '#'
     * @param playDtmfTone whether the engine plays the tone locally (the stand-in plays nothing)
     */
    public int sendDtmf(long sessionId, int dtmfMethod, int code, int durationMs, boolean playDtmfTone) {
        if (dtmfMethod != PortSipEnumDefine.ENUM_DTMF_MOTHOD_RFC2833
                || code < 0 || code >= DTMF_CHARS.length() || durationMs < 0) {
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

    public boolean isHeld(long sessionId) {
        synchronized (lock) {
            return sessions.get(sessionId).held;
        }
    }

    public boolean isOutgoingAudioMuted(long sessionId) {
        synchronized (lock) {
            return sessions.get(sessionId).outgoingAudioMuted;
        }
    }

    /** The DTMF keys sent on the session, in order. */
    public String getDtmfSent(long sessionId) {
        synchronized (lock) {
            return sessions.get(sessionId).dtmfSent.toString();
        }
    }

    public PortSipEnumDefine.AudioDevice getAudioDevice() {
        synchronized (lock) {
            return audioDevice;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
