/*
 * Static wrappers over the SecurePacket and SecurePacketHeader constructors that turn a
 * HeaderLessThanRequiredLengthException into a null result, so callers test for null instead of
 * catching.
 */
package com.solletia.service.tcp.datagram;

public class SecurePacketFactory {

    public static SecurePacket getSecurePacket(byte[] data) {
        try {
            return new SecurePacket(data);
        } catch (HeaderLessThanRequiredLengthException e) {
            // Data shorter than the header yields null; any other exception, such as the one from
            // reading the length of null data, still propagates.
            return null;
        }
    }

    public static SecurePacket getSecurePacket(int sessionID, short type, byte[] iv, byte[] mac, byte[] payload) {
        try {
            return new SecurePacket(sessionID, type, iv, mac, payload);
        } catch (HeaderLessThanRequiredLengthException e) {
            // Here null means an iv or mac of the wrong length was given.
            return null;
        }
    }

    public static SecurePacketHeader getSecurePacketHeader(byte[] data) {
        try {
            return new SecurePacketHeader(data);
        } catch (HeaderLessThanRequiredLengthException e) {
            return null;
        }
    }

    public static SecurePacket getSecurePacket(byte[] byteHeader, byte[] payloadBytes) {
        try {
            return new SecurePacket(byteHeader, payloadBytes);
        } catch (HeaderLessThanRequiredLengthException e) {
            return null;
        }
    }

}
