package com.solletia.service.tcp.datagram;

import com.solletia.util.CurrentTime;

/**
 * Static helpers for building SmartAppPacket. The byte-array variants return null instead of
 * throwing when the header length is wrong.
 */
public class SmartAppPacketFactory {

    /**
     * Constructor of SmartAppPacket from given fields with new current time.
     * @param version
     * @param messageType
     * @param sequenceNumber
     * @param sdcm
     * @param part
     * @param totalparts
     * @param payload
     */
    public static SmartAppPacket getSmartAppPacket(short version, short messageType, int sequenceNumber, int sdcm,
            short part, short totalparts, byte[] payload) {
        // The timestamp comes from CurrentTime when this method is called and is not supplied by
        // the caller.
        return getSmartAppPacket(version, messageType, sequenceNumber, CurrentTime.currentTimeMillisInLondonWithDTC(),
                sdcm, part, totalparts, payload);
    }

    /**
     * Constructor of SmartAppPacket from given fields with indicated current time.
     * @param version
     * @param messageType
     * @param sequenceNumber
     * @param timeStamp
     * @param sdcm
     * @param part
     * @param totalparts
     * @param payload
     */
    private static SmartAppPacket getSmartAppPacket(short version, short messageType, int sequenceNumber,
            long timeStamp, int sdcm, short part, short totalparts, byte[] payload) {
        return new SmartAppPacket(version, messageType, sequenceNumber, timeStamp, sdcm, part, totalparts, payload);
    }

    /**
     * Constructor of SmartAppPacket from a data array.
     * @param data
     */
    public static SmartAppPacket getSmartAppPacket(byte[] data) {
        try {
            return new SmartAppPacket(data);
        } catch (HeaderLessThanRequiredLengthException e) {
            return null;
        }
    }

    /**
     * Constructor of SmartAppPacket from header data array and payload data array.
     * @param headerByte array
     * @param payloadBytes array
     */
    public static SmartAppPacket getSmartAppPacket(byte[] headerByte, byte[] payloadBytes) {
        try {
            return new SmartAppPacket(headerByte, payloadBytes);
        } catch (HeaderLessThanRequiredLengthException e) {
            return null;
        }
    }
}
