/*
 * Stand-in for the PortSip VoIP SDK, not the real thing. The vendor SDK is not served by any
 * package registry this project can use, so this file provides, written from the app's own calls,
 * the enums and constants the app uses. No networking and no audio happen here.
 */
package com.portsip;

/**
 * Constants and enums of the VoIP engine stand-in.
 */
public final class PortSipEnumDefine {

    private PortSipEnumDefine() {
    }

    /** Where the call audio is routed. */
    public enum AudioDevice {
        EARPIECE,
        SPEAKER_PHONE
    }

    /** DTMF sent in the media stream as telephone-event packets. */
    public static final int ENUM_DTMF_MOTHOD_RFC2833 = 0;
}
