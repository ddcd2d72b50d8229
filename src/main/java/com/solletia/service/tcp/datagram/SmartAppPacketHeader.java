/*
 * Defines the 24-byte header of an application packet, holding each field as a number, as its own
 * byte slice and as one assembled array. The field constructor encodes each value and appends the
 * slices in wire order. The byte constructor takes a 24-byte array, slices it at fixed offsets and
 * decodes the numbers. toByteArray returns the assembled array kept at construction.
 */
package com.solletia.service.tcp.datagram;

import com.solletia.util.Util;

import java.util.Arrays;

public class SmartAppPacketHeader {

    /**
     * 2 + 2 + 4 + 8 + 4 + 2 + 2 bytes for version, message type, sequence number, timestamp, sdcm,
     * part and total parts.
     */
    public static final int HEADER_NUMBER_BYTES = 24;

    /**
     * The assembled header; both constructors replace this initial array.
     */
    private byte[] saHeader = new byte[HEADER_NUMBER_BYTES];
    private byte[] byteArrayVersion = new byte[2];
    private byte[] byteArrayMessageType = new byte[2];
    private byte[] byteArraySequenceNumber = new byte[4];
    private byte[] byteArrayTimeStamp = new byte[8];
    private byte[] byteArraySDCM = new byte[4];
    private byte[] byteArrayPart = new byte[2];
    private byte[] byteArrayTotalParts = new byte[2];

    private short version;
    private short messageType;
    private int sequenceNumber;
    private long timeStamp;
    private int sdcm;
    private short part;
    private short totalparts;

    /**
     * Constructor of SmartAppPacketHeader directly from data given as parameters.
     * @param version
     * @param messageType
     * @param sequenceNumber
     * @param timeStamp
     * @param sdcm
     * @param part
     * @param totalparts
     */
    public SmartAppPacketHeader(short version, short messageType, int sequenceNumber, long timeStamp, int sdcm,
            short part, short totalparts) {
        // The version and message type encodings below read these fields, so the assignments must
        // come first.
        this.version = version;
        this.messageType = messageType;
        this.sequenceNumber = sequenceNumber;
        this.timeStamp = timeStamp;
        this.sdcm = sdcm;
        this.part = part;
        this.totalparts = totalparts;
        // Each value is encoded into its own slice, which is kept alongside the number.
        this.byteArrayVersion = Util.writeShortToByte(this.version);
        this.byteArrayMessageType = Util.writeShortToByte(this.messageType);
        this.byteArraySequenceNumber = Util.writeIntegerToByte(sequenceNumber);
        this.byteArrayTimeStamp = Util.writeLongToByte(timeStamp);
        this.byteArraySDCM = Util.writeIntegerToByte(sdcm);
        this.byteArrayPart = Util.writeShortToByte(part);
        this.byteArrayTotalParts = Util.writeShortToByte(totalparts);
        // The append order matches the slice order of the byte constructor, so a header built here
        // can be parsed back by it.
        saHeader = Util.appendByte(this.byteArrayVersion, byteArrayMessageType);
        saHeader = Util.appendByte(saHeader, byteArraySequenceNumber);
        saHeader = Util.appendByte(saHeader, byteArrayTimeStamp);
        saHeader = Util.appendByte(saHeader, byteArraySDCM);
        saHeader = Util.appendByte(saHeader, byteArrayPart);
        saHeader = Util.appendByte(saHeader, byteArrayTotalParts);
    }

    /**
     * Constructor of SmartAppPacketHeader from a data array given as a parameter.
     * @param headerData array of bytes
     * @throws HeaderLessThanRequiredLengthException, if headerData does not have the
     * the expected length of 24 bytes
     */
    public SmartAppPacketHeader(byte[] headerData) throws HeaderLessThanRequiredLengthException {
        // Any length other than 24 is rejected, including longer input.
        if (headerData.length != HEADER_NUMBER_BYTES) {
            throw new HeaderLessThanRequiredLengthException();
        }
        // The caller's array itself is kept, not a copy, so toByteArray returns that same array;
        // the slices below are copies.
        this.saHeader = headerData;
        // Offsets, with the end index exclusive: version 0 to 2, message type 2 to 4, sequence
        // number 4 to 8, timestamp 8 to 16, sdcm 16 to 20, part 20 to 22, total parts 22 to 24.
        this.byteArrayVersion = Arrays.copyOfRange(headerData, 0, 2);
        this.byteArrayMessageType = Arrays.copyOfRange(headerData, 2, 4);
        this.byteArraySequenceNumber = Arrays.copyOfRange(headerData, 4, 8);
        this.byteArrayTimeStamp = Arrays.copyOfRange(headerData, 8, 16);
        this.byteArraySDCM = Arrays.copyOfRange(headerData, 16, 20);
        this.byteArrayPart = Arrays.copyOfRange(headerData, 20, 22);
        this.byteArrayTotalParts = Arrays.copyOfRange(headerData, 22, HEADER_NUMBER_BYTES);
        this.version = Util.readByteToShort(this.byteArrayVersion);
        this.messageType = Util.readByteToShort(this.byteArrayMessageType);
        this.sequenceNumber = Util.readByteToInteger(this.byteArraySequenceNumber);
        // The timestamp takes the 8-byte slice, the only long field in the header.
        this.timeStamp = Util.readByteToLong(byteArrayTimeStamp);
        this.sdcm = Util.readByteToInteger(this.byteArraySDCM);
        this.part = Util.readByteToShort(this.byteArrayPart);
        this.totalparts = Util.readByteToShort(this.byteArrayTotalParts);

    }

    /**
     * Returns the SmartAppPacketHeader in an array of bytes.
     * @return a byte array
     */
    public byte[] toByteArray() {
        // Returns the stored array without copying, so a caller writing into it alters this
        // header's bytes.
        return saHeader;
    }

    public short getVersion() {
        return version;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public short getMessageType() {
        return messageType;
    }

    public void setMessageType(short messageType) {
        this.messageType = messageType;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getSdcm() {
        return sdcm;
    }

    public void setSdcm(int sdcm) {
        this.sdcm = sdcm;
    }

    public short getPart() {
        return part;
    }

    public void setPart(short part) {
        this.part = part;
    }

    public short getTotalparts() {
        return totalparts;
    }

    public void setTotalparts(short totalparts) {
        this.totalparts = totalparts;
    }

    @Override
    public String toString() {
        // Prints the numeric fields only; the byte arrays are not shown.
        return "version:" + this.version + " messageType:" + this.messageType + " sequenceNumber:" + this.sequenceNumber
                + " timeStamp:" + this.timeStamp + " sdcm:" + this.sdcm + " part:" + this.part + " totalParts:"
                + this.totalparts;
    }

}
