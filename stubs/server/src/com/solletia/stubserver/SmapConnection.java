/*
 * Server stand-in for the app's own SMAP server: one client connection.
 * It reads SecurePacket frames, makes the key exchange, decrypts and checks the type-8 frames
 * and hands each SmartAppPacket to SmapServer.onMessage; send() encrypts the replies.
 * Its static frame and crypto helpers are shared with SmapClient.
 */
package com.solletia.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class SmapConnection implements Runnable {

    // SecurePacket: length(4) sessionID(4) type(2) IV(16) MAC(20), then the payload
    static final int HEADER_BYTES = 46;
    // SmartAppPacket: version(2) messageType(2) sequenceNumber(4) timestamp(8) sdcm(4) part(2) totalparts(2)
    static final int APP_HEADER_BYTES = 24;
    static final short FRAME_SESSION_REQUEST = 1;
    static final short FRAME_SESSION_REPLY = 2;
    static final short FRAME_ENCRYPTED = 8;
    static final short FRAME_VERSION_REQUEST = 14;     // outside any session; answered with the version text
    static final int MAX_PAYLOAD = 64 * 1024 * 1024;
    // the client's RSA-1024 modulus and its exponent 01 00 01 open the key exchange request
    static final int CLIENT_MODULUS_BYTES = 128;
    static final int CLIENT_EXPONENT_BYTES = 3;
    static final int RSA_BLOCK_BYTES = 128;

    // Key exchange group, the same numbers as the client's Session
    static final BigInteger P = new BigInteger("249677");
    static final BigInteger Q = new BigInteger("166409");
    static final BigInteger G = new BigInteger("206369");

    /** A SecurePacket header: the payload length, session, frame type, IV and MAC. */
    record FrameHeader(int length, int session, short type, byte[] iv, byte[] mac) {
        static FrameHeader parse(byte[] header) {
            ByteBuffer hb = ByteBuffer.wrap(header);
            return new FrameHeader(hb.getInt(), hb.getInt(), hb.getShort(),
                    Arrays.copyOfRange(header, 10, 26), Arrays.copyOfRange(header, 26, 46));
        }
    }

    /** A decrypted SmartAppPacket. */
    record AppMessage(int version, int type, int seq, int sdcm, String body) {
        static AppMessage parse(byte[] plain) {
            ByteBuffer ab = ByteBuffer.wrap(plain);
            int version = ab.getShort();
            int type = ab.getShort();
            int seq = ab.getInt();
            ab.getLong();       // timestamp
            int sdcm = ab.getInt();
            return new AppMessage(version, type, seq, sdcm,
                    new String(plain, APP_HEADER_BYTES, plain.length - APP_HEADER_BYTES, StandardCharsets.UTF_8));
        }
    }

    final int id;
    private final SmapServer server;
    private final Socket socket;
    private final SecureRandom random = new SecureRandom();
    private final Object writeLock = new Object();
    private OutputStream out;

    private volatile int sessionId = -1;
    private volatile byte[] aesKey;
    private volatile byte[] macKey;
    private int sequence;
    private volatile boolean closed;

    /** The signed-in account of this connection, or null. Guarded by the server's lock. */
    SmapData.User user;
    /** What the login request said about the device, kept for the console and later message types. */
    String deviceId;
    String deviceType;

    SmapConnection(SmapServer server, Socket socket, int id) {
        this.server = server;
        this.socket = socket;
        this.id = id;
    }

    @Override
    public void run() {
        boolean gotFrame = false;
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(server.idleTimeoutMillis());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            while (!closed) {
                byte[] header = new byte[HEADER_BYTES];
                try {
                    in.readFully(header);
                } catch (EOFException e) {
                    break;          // client closed (a probe connection closes before sending anything)
                }
                gotFrame = true;
                FrameHeader h = FrameHeader.parse(header);
                if (h.length() < 0 || h.length() > MAX_PAYLOAD) {
                    server.log("connection #" + id + ": bad frame length " + h.length() + ", closing");
                    break;
                }
                byte[] payload = new byte[h.length()];
                in.readFully(payload);
                if (!onFrame(h.type(), h.session(), h.iv(), h.mac(), payload)) {
                    break;
                }
            }
        } catch (SocketTimeoutException e) {
            server.log("connection #" + id + ": nothing received for " + server.idleTimeoutMillis() / 1000
                    + " s, closing");
        } catch (IOException e) {
            if (!closed && gotFrame) {
                server.log("connection #" + id + ": " + e.getMessage());
            }
        } catch (RuntimeException e) {
            server.log("connection #" + id + ": error " + e);
        } finally {
            close();
            server.connectionClosed(this);
        }
    }

    /** Handles one frame; false closes the connection. */
    private boolean onFrame(short type, int frameSession, byte[] iv, byte[] mac, byte[] payload) throws IOException {
        switch (type) {
            case FRAME_SESSION_REQUEST:
                return keyExchange(payload);
            case FRAME_ENCRYPTED: {
                if (aesKey == null || frameSession != sessionId) {
                    // The session is unknown here: close, so that the client reconnects and makes a new key exchange.
                    server.log("connection #" + id + ": encrypted frame for unknown session " + frameSession
                            + ", closing");
                    return false;
                }
                byte[] plain;
                try {
                    plain = aes(aesKey, Cipher.DECRYPT_MODE, iv, payload);
                } catch (GeneralSecurityException e) {
                    server.log("connection #" + id + ": cannot decrypt a frame (" + e.getMessage() + "), dropped");
                    return true;
                }
                if (!MessageDigest.isEqual(hmac(macKey, plain), mac)) {
                    server.log("connection #" + id + ": MAC mismatch, frame dropped");
                    return true;
                }
                if (plain.length < APP_HEADER_BYTES) {
                    server.log("connection #" + id + ": short SmartAppPacket, dropped");
                    return true;
                }
                AppMessage m = AppMessage.parse(plain);
                if (m.sdcm() != 1) {
                    server.log("connection #" + id + ": message " + m.type() + " with direction " + m.sdcm());
                }
                server.onMessage(this, m.type(), m.version(), m.seq(), m.body());
                return true;
            }
            case FRAME_VERSION_REQUEST:
                synchronized (writeLock) {
                    writeFrame(0, FRAME_VERSION_REQUEST, new byte[16], new byte[20],
                            server.version().getBytes(StandardCharsets.UTF_8));
                }
                return true;
            default:
                server.log("connection #" + id + ": frame type " + type + " ignored");
                return true;
        }
    }

    /**
     * Type 1 → type 2. The request is: client modulus | client exponent | Es | Ht. Es holds g^rt under the
     * app's built-in server key, whose private half exists nowhere, so Es is not read and the reply
     * carries B = 1: then kb = B^rt = 1 on the client and here, and only ka = Ht^a = A^ht is a secret.
     */
    private boolean keyExchange(byte[] payload) {
        int fixed = CLIENT_MODULUS_BYTES + CLIENT_EXPONENT_BYTES + RSA_BLOCK_BYTES;
        if (payload.length <= fixed) {
            server.log("connection #" + id + ": key exchange request too short (" + payload.length + " bytes)");
            return false;
        }
        BigInteger modulus = new BigInteger(1, Arrays.copyOfRange(payload, 0, CLIENT_MODULUS_BYTES));
        BigInteger exponent = new BigInteger(1, Arrays.copyOfRange(payload, CLIENT_MODULUS_BYTES,
                CLIENT_MODULUS_BYTES + CLIENT_EXPONENT_BYTES));
        BigInteger ht = new BigInteger(1, Arrays.copyOfRange(payload, fixed, payload.length));
        if (ht.compareTo(BigInteger.ONE) <= 0 || ht.compareTo(P) >= 0) {
            server.log("connection #" + id + ": bad key exchange value");
            return false;
        }
        BigInteger a;
        do {
            a = new BigInteger(Q.bitLength(), random);
        } while (a.compareTo(BigInteger.TWO) < 0 || a.compareTo(Q.subtract(BigInteger.TWO)) > 0);
        BigInteger bigA = G.modPow(a, P);
        BigInteger ka = ht.modPow(a, P);
        BigInteger kb = BigInteger.ONE;
        try {
            byte[] key = sessionKey(ka, kb);

            PublicKey clientKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, clientKey);
            byte[] encryptedA = rsa.doFinal(unsigned(bigA));

            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(encryptedA);
            reply.write(unsigned(BigInteger.ONE));      // B

            synchronized (writeLock) {
                int newSession = server.newSessionId();
                writeFrame(newSession, FRAME_SESSION_REPLY, new byte[16], new byte[20], reply.toByteArray());
                sessionId = newSession;
                aesKey = key;
                macKey = macKeyOf(key);
                sequence = 0;
            }
        } catch (GeneralSecurityException | IOException e) {
            server.log("connection #" + id + ": key exchange failed: " + e);
            return false;
        }
        // A new key exchange on a signed-in connection starts a new session: the login has to be repeated.
        server.sessionReset(this);
        return true;
    }

    /**
     * Sends one SmartAppPacket (version from the data file, sdcm 0 = server to device) in a type-8 frame.
     * Returns false when it could not be written.
     */
    boolean send(int messageType, String body) {
        if (closed || aesKey == null) {
            return false;
        }
        try {
            synchronized (writeLock) {
                // sdcm 0: the client drops anything else
                byte[] plain = appPacket(server.protocolVersion(), messageType, ++sequence, 0, body);
                out.write(sealedFrame(sessionId, aesKey, macKey, plain, random));
                out.flush();
            }
            return true;
        } catch (GeneralSecurityException | IOException e) {
            server.log("connection #" + id + ": cannot send message " + messageType + ": " + e.getMessage());
            close();
            return false;
        }
    }

    /** Writes a whole frame with a single write and flush: the client reads the header with a single read(). */
    private void writeFrame(int session, short type, byte[] iv, byte[] mac, byte[] payload) throws IOException {
        out.write(frame(session, type, iv, mac, payload));
        out.flush();
    }

    // ------------------------------------------------------------------------------------------
    // Frame and crypto helpers, shared with SmapClient
    // ------------------------------------------------------------------------------------------

    /** A whole SecurePacket as one array (header + payload). */
    static byte[] frame(int session, short type, byte[] iv, byte[] mac, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(HEADER_BYTES + payload.length);
        frame.putInt(payload.length).putInt(session).putShort(type).put(iv).put(mac).put(payload);
        return frame.array();
    }

    /** The SmartAppPacket bytes: header (part 1 of 1, timestamp now) and the UTF-8 body. */
    static byte[] appPacket(int version, int messageType, int seq, int sdcm, String body) {
        byte[] bodyBytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(APP_HEADER_BYTES + bodyBytes.length);
        b.putShort((short) version).putShort((short) messageType).putInt(seq).putLong(System.currentTimeMillis())
                .putInt(sdcm).putShort((short) 1).putShort((short) 1).put(bodyBytes);
        return b.array();
    }

    /** A type-8 frame: random IV, AES over the SmartAppPacket, HMAC of the plaintext. */
    static byte[] sealedFrame(int session, byte[] aesKey, byte[] macKey, byte[] plain, SecureRandom random)
            throws GeneralSecurityException {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        return frame(session, FRAME_ENCRYPTED, iv, hmac(macKey, plain), aes(aesKey, Cipher.ENCRYPT_MODE, iv, plain));
    }

    /** Both sides' key derivation: PBKDF2(decimal(ka) + decimal(kb), "SALT_KEY", 65536, 128) = the AES key. */
    static byte[] sessionKey(BigInteger ka, BigInteger kb) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] salt = "SALT_KEY".getBytes(StandardCharsets.US_ASCII);
        return factory.generateSecret(
                new PBEKeySpec((ka.toString() + kb.toString()).toCharArray(), salt, 65536, 128)).getEncoded();
    }

    /** The MAC key: the first 8 bytes of the session key. */
    static byte[] macKeyOf(byte[] key) {
        return Arrays.copyOf(key, key.length / 2);
    }

    static byte[] aes(byte[] aesKey, int mode, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** HMAC-SHA1 over the plaintext SmartAppPacket, keyed with the first 8 bytes of the session key. */
    static byte[] hmac(byte[] macKey, byte[] plain) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(macKey, "HmacSHA1"));
            return mac.doFinal(plain);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Unsigned big-endian bytes, as the client writes and reads big numbers (a leading 0x00 dropped). */
    static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
