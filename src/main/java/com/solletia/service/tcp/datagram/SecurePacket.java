/*
 * Holds a payload behind a fixed 46-byte SecurePacketHeader and converts between that pair and one
 * flat byte array. When built from fields, the header records the payload length. When parsed from
 * received bytes, the first HEADER_NUMBER_BYTES bytes become the header and the rest become the
 * payload. toByteArray joins the two again.
 */
package com.solletia.service.tcp.datagram;

import com.solletia.util.Util;

import java.util.Arrays;

public class SecurePacket {

    private byte[] payload;

    private SecurePacketHeader header;

    public SecurePacket(int sessionID, short type, byte[] iv, byte[] mac, byte[] payload)
            throws HeaderLessThanRequiredLengthException {
        // A null payload becomes an empty array, so the header length is 0 and later serialization
        // still has an array to append.
        this.payload = (payload == null) ? new byte[] {} : payload;
        this.header = new SecurePacketHeader(this.payload.length, sessionID, type, iv, mac);
    }

    public SecurePacket(byte[] data) throws HeaderLessThanRequiredLengthException {
        if (data.length < SecurePacketHeader.HEADER_NUMBER_BYTES) {
            throw new HeaderLessThanRequiredLengthException();
        }
        // For 50 bytes of data, bytes 0 to 45 form the header and bytes 46 to 49 form the 4-byte
        // payload.
        byte[] bHeader = Arrays.copyOf(data, SecurePacketHeader.HEADER_NUMBER_BYTES);
        this.header = new SecurePacketHeader(bHeader);
        this.payload = Arrays.copyOfRange(data, SecurePacketHeader.HEADER_NUMBER_BYTES, data.length);
    }

    /**
     * it is used to rebuild the packet in the server side
     * @param byteHeader array of byte
     * @param payloadBytes array of byte
     * @throws HeaderLessThanRequiredLengthException if header is less than expected
     */
    public SecurePacket(byte[] byteHeader, byte[] payloadBytes) throws HeaderLessThanRequiredLengthException {
        // The header array must be exactly 46 bytes or the header constructor throws; the payload
        // array is kept as given, without the null check of the field constructor.
        this.header = new SecurePacketHeader(byteHeader);
        this.payload = payloadBytes;
    }

    public SecurePacketHeader getHeader() {
        return header;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getSessionID() {
        return header.getSessionID();
    }

    public short getType() {
        return header.getType();
    }

    public byte[] getIv() {
        return getHeader().getByteIv();
    }

    public byte[] getMac() {
        return getHeader().getByteMac();
    }

    public byte[] toByteArray() {
        return Util.appendByte(header.toBytes(), payload);
    }

    /**
     * Serializes the whole packet on every call just to measure it.
     */
    public int getPacketLength() {
        return toByteArray().length;
    }

    @Override
    public String toString() {
        return header.toString() + "\n" + "Payload Length:" + payload.length;
    }

}
