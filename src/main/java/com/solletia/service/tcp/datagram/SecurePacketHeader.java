/*
 * Defines the 46-byte header of a secure packet and keeps each field both as a number and as its
 * byte form. One constructor encodes given values and takes iv and mac as supplied. The other
 * splits exactly 46 received bytes at fixed offsets and decodes the numbers. toBytes concatenates
 * the byte forms in the same order the parsing constructor reads them: length, session ID, type,
 * iv, mac.
 */
package com.solletia.service.tcp.datagram;

import com.solletia.util.Util;

import java.util.Arrays;

public class SecurePacketHeader {

    /**
     * 4 + 4 + 2 + 16 + 20 bytes for length, session ID, type, iv and mac.
     */
    public static final int HEADER_NUMBER_BYTES = 46;

    private byte[] byteLength = new byte[4];
    private byte[] byteSessionID = new byte[4];
    private byte[] byteType = new byte[2];
    private byte[] byteIv = new byte[16];
    private byte[] byteMac = new byte[20];

    private int length;
    private int sessionID;
    private short type;

    public SecurePacketHeader(int length, int sessionID, short type, byte[] iv, byte[] mac)
            throws HeaderLessThanRequiredLengthException {
        // Lengths are checked only when both iv and mac are given; a null one keeps the default
        // array from its field initializer.
        if (iv != null && mac != null) {
            boolean invalidIvLength = iv.length != 16;
            boolean invalidMacLength = mac.length != 20;
            if (invalidIvLength || invalidMacLength) {
                throw new HeaderLessThanRequiredLengthException();
            }
        }
        this.length = length;
        this.sessionID = sessionID;
        this.type = type;
        this.byteLength = Util.writeIntegerToByte(this.length);
        this.byteSessionID = Util.writeIntegerToByte(this.sessionID);
        this.byteType = Util.writeShortToByte(this.type);

        this.byteIv = (iv == null) ? this.byteIv : iv;

        this.byteMac = (mac == null) ? this.byteMac : mac;
    }

    public SecurePacketHeader(byte[] data) throws HeaderLessThanRequiredLengthException {
        // Exactly 46 bytes are required, so longer input is rejected as well, despite the
        // exception's name.
        if (data.length != HEADER_NUMBER_BYTES) {
            throw new HeaderLessThanRequiredLengthException();
        }

        this.byteLength = Arrays.copyOfRange(data, 0, 4);
        this.byteSessionID = Arrays.copyOfRange(data, 4, 8);
        this.byteType = Arrays.copyOfRange(data, 8, 10);
        this.byteIv = Arrays.copyOfRange(data, 10, 26);
        this.byteMac = Arrays.copyOfRange(data, 26, 46);
        // The numbers are decoded from the copied slices, so later writes into data do not reach
        // this header.
        this.length = Util.readByteToInteger(this.byteLength);
        this.sessionID = Util.readByteToInteger(this.byteSessionID);
        this.type = Util.readByteToShort(this.byteType);

    }

    public int getSessionID() {
        return sessionID;
    }

    public short getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public byte[] getByteSessionID() {
        return byteSessionID;
    }

    public byte[] getByteType() {
        return byteType;
    }

    public byte[] getByteIv() {
        return byteIv;
    }

    public byte[] getByteMac() {
        return byteMac;
    }

    public byte[] toBytes() {
        byte[] result = Util.appendByte(byteLength, byteSessionID);
        result = Util.appendByte(result, byteType);
        result = Util.appendByte(result, byteIv);
        result = Util.appendByte(result, byteMac);

        return result;
    }

    @Override
    public String toString() {
        return "length:" + this.length + " sessionId:" + this.sessionID + " type:" + this.type + " iv:"
                + Util.printByteArray(byteIv) + " mac:" + Util.printByteArray(byteMac);
    }

}
