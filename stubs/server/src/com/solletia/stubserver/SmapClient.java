/*
 * A test/console client standing in for another user's device talking to the SMAP stand-in (SmapServer).
 * It does the device side of the key exchange, logs in with message 1, sends and receives AES/HMAC type-8
 * frames and keeps the link alive with heartbeats (33), like the app. Plain JDK; the frame and crypto code
 * is SmapConnection's.
 */
package com.solletia.stubserver;

import static com.solletia.stubserver.SmapConnection.*;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.*;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.*;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.w3c.dom.Element;

public class SmapClient implements AutoCloseable {

    /** What login() returns on success: the code the app's login parser gives a good reply. */
    public static final int LOGIN_OK = 101;
    private static final int VERSION = 4;                 // the app sends every SmartAppPacket as version 4
    private static final int MSG_LOGIN = 1, MSG_LOGIN_RESPONSE = 2, MSG_HEARTBEAT = 33;
    private static final int TIMEOUT_MILLIS = 10_000;     // connect, key exchange and login reply
    private static final String[] LOGIN_REQUIRED = {"userFirstName", "userSurName", "currentStatus",
            "pictureAllowed", "department", "userID", "position"};

    private final Socket socket = new Socket();
    private final SecureRandom random = new SecureRandom();
    private final String deviceId = "stub-" + Integer.toHexString(random.nextInt());
    private final List<AppMessage> inbox = new LinkedList<>();    // not yet awaited, in arrival order
    private DataInputStream in;
    private OutputStream out;
    private FrameHeader header;                                   // of the last frame read
    private int sessionId;
    private byte[] aesKey, macKey;
    private int sequence;
    private volatile long lastSend = System.currentTimeMillis();
    private volatile long heartbeatMillis = 25_000;               // until a login reply gives tcpHeartbeat
    private volatile boolean closed;

    /** Connects and completes the key exchange; a reader thread then collects the messages for await(). */
    public SmapClient(String host, int port) throws IOException {
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            keyExchange();
            socket.setSoTimeout(0);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            close();
            throw e instanceof IOException io ? io : new IOException("key exchange failed: " + e, e);
        }
        for (Runnable loop : new Runnable[] {this::readLoop, this::heartbeatLoop}) {
            Thread thread = new Thread(loop, "SmapClient " + socket.getLocalPort());
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Type 1 (our RSA-1024 modulus | 01 00 01 | Es | Ht = g^ht) → type 2 (A under our key | B). Es would carry
     * g^rt under the app's built-in server key; the stand-in ignores it and answers B = 1, so zeros do here.
     */
    private void keyExchange() throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4), random);
        KeyPair pair = generator.generateKeyPair();
        BigInteger ht = BigInteger.probablePrime(17, random);     // as the app: random 17-bit primes < q - 1
        BigInteger rt = BigInteger.probablePrime(17, random);
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(unsigned(((RSAPublicKey) pair.getPublic()).getModulus()));
        request.write(new byte[] {1, 0, 1});
        request.write(new byte[RSA_BLOCK_BYTES]);
        request.write(unsigned(G.modPow(ht, P)));
        out.write(frame(123456, FRAME_SESSION_REQUEST, new byte[16], new byte[20], request.toByteArray()));
        out.flush();
        byte[] reply = readFrame();
        if (header.type() != FRAME_SESSION_REPLY || reply.length <= RSA_BLOCK_BYTES) {
            throw new IOException("no key exchange reply (frame type " + header.type() + ")");
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        BigInteger a = new BigInteger(1, rsa.doFinal(reply, 0, RSA_BLOCK_BYTES));
        BigInteger b = new BigInteger(1, Arrays.copyOfRange(reply, RSA_BLOCK_BYTES, reply.length));
        aesKey = sessionKey(a.modPow(ht, P), b.modPow(rt, P));
        macKey = macKeyOf(aesKey);
        sessionId = header.session();
    }

    /**
     * Sends message 1 (the app's UserLoginRequest) and waits up to 10 s for the 2. Returns what the app's login
     * parser makes of the reply: LOGIN_OK (101) on success; 12 or 25 (verification / password reset needed);
     * else the reply's error code (2 bad password, 3 bad user name, ...), or 0 for error 0 or an unreadable reply.
     * Throws IOException when no reply comes. Nothing else is sent: send(48, "") fetches queued messages.
     */
    public int login(String userName, String password) throws IOException {
        send(MSG_LOGIN, "<UserLoginRequest reconnecting=\"false\" userName=\"" + SmapData.esc(userName)
                + "\" password= \"" + SmapData.esc(password) + "\" deviceID =\"" + deviceId
                + "\" deviceType=\"Android\" appType=\"AppearCrew\" cloudPushId=\"" + deviceId
                + "\"  configTimestamp = \"0\"  textCapable = \"true\" voiceCapable = \"true\" imageCapable = \"true\""
                + " videoCapable = \"false\"  attachmentCapable = \"true\" taskCapable = \"false\" locale = \"en\""
                + "   appVersion = \"1.1.0.2\"/>");
        String reply = await(MSG_LOGIN_RESPONSE, TIMEOUT_MILLIS);
        if (reply == null) {
            throw new IOException(closed ? "connection closed before the login reply" : "no login reply in 10 s");
        }
        Element root = SmapData.parseBody(reply);
        Element r = root == null || "UserLoginRequestResponse".equals(root.getNodeName()) ? root
                : (Element) root.getElementsByTagName("UserLoginRequestResponse").item(0);
        if (r == null) {
            return 0;
        }
        try {
            int status = Integer.parseInt(r.getAttribute("LoginResponseStatus").trim());
            if (status == SmapServer.STATUS_VERIFICATION || status == SmapServer.STATUS_NEW_PASSWORD) {
                return status;
            }
            if (r.hasAttribute("error")) {
                return Integer.parseInt(r.getAttribute("error").trim());
            }
            if (!Arrays.stream(LOGIN_REQUIRED).allMatch(r::hasAttribute)) {
                return 0;
            }
            if (r.hasAttribute("tcpHeartbeat")) {
                heartbeatMillis = Math.max(1, Integer.parseInt(r.getAttribute("tcpHeartbeat").trim())) * 1000L;
            }
            return LOGIN_OK;
        } catch (NumberFormatException e) {          // also a missing LoginResponseStatus ("")
            return 0;
        }
    }

    /** Sends one message: sequence number 1 for a login, then +1, as the app does. */
    public synchronized void send(int messageType, String body) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        sequence = messageType == MSG_LOGIN ? 1 : sequence + 1;
        try {
            byte[] plain = appPacket(VERSION, messageType, sequence, 1, body);     // sdcm 1: device to server
            out.write(sealedFrame(sessionId, aesKey, macKey, plain, random));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        out.flush();
        lastSend = System.currentTimeMillis();
    }

    /**
     * The body of the oldest received message of this type not yet taken, waiting up to timeoutMillis; null on
     * timeout, or at once when the connection has closed and none is left. Heartbeat replies (33) are not kept.
     */
    public String await(int messageType, long timeoutMillis) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        synchronized (inbox) {
            while (true) {
                for (AppMessage m : inbox) {
                    if (m.type() == messageType) {
                        inbox.remove(m);        // the first equal one is this one; returning ends the loop
                        return m.body();
                    }
                }
                long left = deadline - System.nanoTime();
                if (closed || left <= 0) {
                    return null;
                }
                try {
                    TimeUnit.NANOSECONDS.timedWait(inbox, left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    /** Closes the connection (no logout message; the stand-in signs the user out when the link drops). */
    @Override
    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        synchronized (inbox) {
            inbox.notifyAll();
        }
    }

    /** Receives frames until the link drops; like the app it drops bad frames and frames with sdcm != 0. */
    private void readLoop() {
        try {
            while (!closed) {
                byte[] payload = readFrame();
                if (header.type() == 6 || header.type() == 7) {
                    break;                  // "session does not exist": the app closes too
                }
                AppMessage m = header.type() == FRAME_ENCRYPTED ? open(payload) : null;
                if (m != null && m.sdcm() == 0 && m.type() != MSG_HEARTBEAT) {    // a 33 answers our heartbeat
                    synchronized (inbox) {
                        inbox.add(m);
                        inbox.notifyAll();
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // link lost or closed
        } finally {
            close();
        }
    }

    /** Decrypts and checks a type-8 payload; null when it does not decrypt or its MAC is wrong. */
    private AppMessage open(byte[] payload) {
        try {
            byte[] plain = aes(aesKey, Cipher.DECRYPT_MODE, header.iv(), payload);
            return plain.length >= APP_HEADER_BYTES && MessageDigest.isEqual(hmac(macKey, plain), header.mac())
                    ? AppMessage.parse(plain) : null;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Sends 33 after heartbeatMillis without sending anything, like the app's heartbeat clock. */
    private void heartbeatLoop() {
        try {
            while (!closed) {
                Thread.sleep(1000);
                if (System.currentTimeMillis() - lastSend >= heartbeatMillis) {
                    send(MSG_HEARTBEAT, "");
                }
            }
        } catch (InterruptedException | IOException e) {
            close();
        }
    }

    /** Reads one frame: its header goes to {@code header}, the payload is returned. */
    private byte[] readFrame() throws IOException {
        byte[] bytes = new byte[HEADER_BYTES];
        in.readFully(bytes);
        header = FrameHeader.parse(bytes);
        if (header.length() < 0 || header.length() > MAX_PAYLOAD) {
            throw new IOException("bad frame length " + header.length());
        }
        byte[] payload = new byte[header.length()];
        in.readFully(payload);
        return payload;
    }
}
