package com.solletia.mmessanger.sip;

import android.util.Log;

/**
 * The app's view of its one SIP call (not the TCP crypto session in service.tcp): the engine's
 * session id, whether a call is active, and whether it is on hold. AppContext keeps one instance
 * and updates it as calls start and end; the call screens read it.
 */
public class Session {

    private static final String TAG = "SipSession";

    public static final long INVALID_SESSION_ID = -1;

    private long sessionId = INVALID_SESSION_ID;
    private boolean sessionState;
    private boolean holdState;

    public Session() {
    }

    /** The VoIP engine's id of the call, or {@link #INVALID_SESSION_ID} when there is none. */
    public synchronized long getSessionId() {
        return sessionId;
    }

    public synchronized void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /** True while a call is active. */
    public synchronized boolean getSessionState() {
        return sessionState;
    }

    public synchronized void setSessionState(boolean sessionState) {
        this.sessionState = sessionState;
    }

    /** True while the active call is on hold. */
    public synchronized boolean getHoldState() {
        return holdState;
    }

    public synchronized void setHoldState(boolean holdState) {
        this.holdState = holdState;
    }

    /** Back to "no call": no id, not active, not on hold. */
    public synchronized void reset() {
        Log.d(TAG, "reset session " + sessionId);
        sessionId = INVALID_SESSION_ID;
        sessionState = false;
        holdState = false;
    }

    @Override
    public synchronized String toString() {
        return "Session{id=" + sessionId + ", active=" + sessionState + ", hold=" + holdState + "}";
    }
}
