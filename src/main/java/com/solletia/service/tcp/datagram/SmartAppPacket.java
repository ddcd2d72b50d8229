package com.solletia.service.tcp.datagram;

import com.solletia.util.Util;

import java.util.Arrays;

/**
 * Application-level frame made of a 24-byte SmartAppPacketHeader followed by the payload.
 */
public class SmartAppPacket {

    private SmartAppPacketHeader header;

    private byte[] payload;

    /**
     * Constructor of packet from indicated fields.
     * @param version
     * @param messageType
     * @param sequenceNumber
     * @param timeStamp
     * @param sdcm
     * @param part
     * @param totalparts
     * @param payload
     */
    public SmartAppPacket(short version, short messageType, int sequenceNumber, long timeStamp, int sdcm, short part,
            short totalparts, byte[] payload) {
        this.header = new SmartAppPacketHeader(version, messageType, sequenceNumber, timeStamp, sdcm, part, totalparts);
        // A null payload is stored as an empty array, so toString reports length 0.
        this.payload = (payload == null) ? new byte[] {} : payload;
    }

    /**
     * it is used to rebuild the packet in the server side.
     * @param headerBytes byte array
     * @param payloadBytes byte array
     * @throws HeaderLessThanRequiredLengthException if headerBytes is less than expected
     */
    public SmartAppPacket(byte[] headerBytes, byte[] payloadBytes) throws HeaderLessThanRequiredLengthException {
        this.header = new SmartAppPacketHeader(headerBytes);
        // A null payload becomes empty here too. The header array must be exactly 24 bytes.
        this.payload = (payloadBytes == null) ? new byte[] {} : payloadBytes;
    }

    /**
     * it is used to recreate the packet from an incoming array of bytes.
     * @param data byte array recieved
     * @throws HeaderLessThanRequiredLengthException if data is less than expected
     */
    public SmartAppPacket(byte[] data) throws HeaderLessThanRequiredLengthException {
        // Data shorter than 24 bytes cannot hold a header. Exactly 24 bytes gives an empty
        // payload.
        if (data.length < SmartAppPacketHeader.HEADER_NUMBER_BYTES) {
            throw new HeaderLessThanRequiredLengthException();
        }
        // The header takes the first 24 bytes and the payload takes everything after them.
        byte[] bHeader = Arrays.copyOf(data, SmartAppPacketHeader.HEADER_NUMBER_BYTES);
        byte[] payloadBytes = Arrays.copyOfRange(data, SmartAppPacketHeader.HEADER_NUMBER_BYTES, data.length);
        this.header = new SmartAppPacketHeader(bHeader);
        this.payload = payloadBytes;

    }

    public SmartAppPacketHeader getHeader() {
        return header;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] getHeaderToByteArray() {
        return getHeader().toByteArray();
    }

    public byte[] toByteArray() {
        return Util.appendByte(getHeaderToByteArray(), payload);
    }

    /**
     * The byte array is rebuilt on each call. For example, a 24-byte header plus a 100-byte
     * payload gives 124.
     */
    public int getPacketLength() {
        return toByteArray().length;
    }

    public int getHeaderLength() {
        return getHeaderToByteArray().length;
    }

    public short getVersion() {
        return getHeader().getVersion();
    }

    public short getMessageType() {
        return getHeader().getMessageType();
    }

    public int getSequenceNumber() {
        return getHeader().getSequenceNumber();
    }

    public long getTimeStamp() {
        return getHeader().getTimeStamp();
    }

    public short getPart() {
        return header.getPart();
    }

    public int getSdcm() {
        return header.getSdcm();
    }

    public short getTotalparts() {
        return header.getTotalparts();
    }

    /**
     * The int argument is widened to long for the header's timeStamp field.
     */
    public void setTimeStamp(int timeStamp) {
        header.setTimeStamp(timeStamp);
    }

    @Override
    public String toString() {
        return header.toString() + " payload length:" + payload.length;
    }
}
