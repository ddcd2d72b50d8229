/*
 * Keeps one TCP link to a server. A worker thread started by connect() runs run(), which sets
 * socket options, wraps the streams and asks TCPConnectionManager for a session-key request. It
 * then reads fixed-size headers and their payloads, handing each decoded SecurePacket to the
 * ITrunkCallBack. Outgoing packets go through sendPacket on the caller's thread, and any failure
 * there closes the trunk. close() is reached from the reader, from senders and from forceClose,
 * and markDone lets its cleanup run once per connect. After a close that is not forced, service
 * and login state are updated and a five-second reconnect timer may be armed.
 */
package com.solletia.service.tcp;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.LoginActivity;
import com.solletia.mmessanger.MainActivity;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.service.tcp.datagram.SecurePacket;
import com.solletia.service.tcp.datagram.SecurePacketFactory;
import com.solletia.service.tcp.datagram.SecurePacketHeader;
import com.solletia.util.DbUtil;
import com.solletia.util.KeyUtil;
import com.solletia.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

public abstract class Trunk implements Runnable, TCPServiceReceivingThread.IReceivingModuleThreadCallBack {
    private static final String TAG = "Trunk";

    /**
     * Receives packets decoded by the reading loop; onTCPServerMessageReceived is called on the
     * trunk's own thread, one packet at a time, in arrival order.
     */
    public interface ITrunkCallBack
    {
        void onTCPServerMessageReceived(SecurePacket msg);
        void sendMsg_heartBeat();
    }

    private ITrunkCallBack messageListener;
    private boolean networkAvailable = false;

    private Socket socket;
    private HeartbeatClock heartBeatClock;

    /**
     * Set true once run() has the streams ready and false when close() runs; sendBytes refuses to
     * write unless it is true and done is false.
     */
    private boolean connect;
    /**
     * Stops the read loop and records that close() has already cleaned up; connect() resets it so
     * a later close() can run again.
     */
    private boolean done;

    /**
     * True only while forceClose() is running, so that close() skips the reconnect and
     * lost-connection handling.
     */
    private boolean forceClose;
    /**
     * Holds the single pending reconnect timer, or null; read and written under this object's
     * monitor.
     */
    private Timer reconnectTimer;

    private InputStream is;
    private OutputStream os;
    private DataInputStream dis;
    private DataOutputStream dos;

    private String ip;
    private int port;

    /**
     * The constructor starts the worker thread at once, so a subclass's run() override is what
     * executes.
     */
    public Trunk(ITrunkCallBack ml, String ip, int port, boolean networkAvailable) {
        this.messageListener = ml;
        this.ip = ip;
        this.port = port;
        this.networkAvailable = networkAvailable;

        // start the receiving thread
        connect();
    }

    /**
     * Each call starts a new thread running run(); clearing done first lets the read loop run and
     * lets close() clean up again after an earlier close.
     */
    public void connect() {
        done = false;
        Thread thread = new Thread(this, "Trunk SERVICE");
        thread.start();
    }

    /**
     * Takes seconds and converts them to milliseconds, so 30 becomes 30000; the socket must
     * already be set, as it is used directly.
     */
    public void setTimeout(int wd) {
        int timeoutMillis = wd * 1000;
        try {
            socket.setSoTimeout(timeoutMillis);
        } catch (SocketException e) {
            Log.i(TAG, "Trunk.java :: Error while setting timeout");
            e.printStackTrace();
        }
        Log.i(TAG, "Trunk.java :: Setting timeout to " + timeoutMillis);
    }

    @Override
    public void run() {

        try {
            Log.d("testA", "reached a");
            // With no socket set, the loop is skipped and the finally block closes the trunk.
            if (socket != null) {
                socket.setKeepAlive(true);
                // A read that waits 60 seconds with no data throws SocketTimeoutException, which
                // ends the loop and closes the connection.
                int timeout = 60;
                socket.setSoTimeout(timeout * 1000);
                Log.i(TAG, "setting timeout to " + timeout);

                // Buffer sizes are requested at five times their current values, so 65536 becomes
                // 327680; the socket may treat these as hints.
                int bufSize = socket.getSendBufferSize();
                socket.setSendBufferSize(bufSize * 5);
                bufSize = socket.getReceiveBufferSize();
                socket.setReceiveBufferSize(bufSize * 5);

                // get sockets streams:
                is = socket.getInputStream();
                os = socket.getOutputStream();
                dis = new DataInputStream(is);
                dos = new DataOutputStream(os);
                // From here sendBytes accepts writes, since it checks connect and done.
                connect = true;
                if (ServiceSMAP.getService() != null) {
                    ServiceSMAP.getService().setSessionState(ServiceSMAP.SessionState.TCP_NO_SESSION);
                }
                TCPConnectionManager.getTcpManager().initialSessionKeyRequest();
                // fixed size of a secure packet header
                int minBytesExpected = SecurePacketHeader.HEADER_NUMBER_BYTES;
                int bytesRead = minBytesExpected;
                byte[] bytes;
                int type;
                while (!done) {
                    bytes = new byte[minBytesExpected];
                    // A single read can return fewer bytes than a header; the branch below then
                    // blocks in readFully for the rest, so a 3-byte read is followed by reading
                    // the header size minus 3.
                    bytesRead = dis.read(bytes);
                    if (bytesRead > 0 && bytesRead < minBytesExpected) {
                        dis.readFully(bytes, bytesRead, minBytesExpected - bytesRead);
                        bytesRead = minBytesExpected;
                    }
                    // A read of 0 bytes matches neither branch and the loop reads again; -1 means
                    // the peer closed the stream.
                    if (bytesRead == minBytesExpected) {
                        SecurePacketHeader header = SecurePacketFactory.getSecurePacketHeader(bytes);
                        if (header != null) {
                            type = header.getType();
                            // Only types 1 to 8 have a payload read and are passed on; any other
                            // header is dropped.
                            if (type >= 1 && type <= 8) {
                                // The header's length field gives the payload size in bytes; zero
                                // or a negative value yields an empty payload without reading
                                // more.
                                int extra = header.getLength();
                                byte[] payload;
                                if (extra > 0) {
                                    payload = new byte[extra];
                                    dis.readFully(payload);
                                } else {
                                    payload = new byte[0];
                                }
                                SecurePacket msg = SecurePacketFactory.getSecurePacket(bytes, payload);
                                if (msg != null) {
                                    // Dispatch runs on this reading thread, so a slow listener
                                    // delays reading the next packet.
                                    onMessageReceived(msg);
                                }
                            }
                        }
                    } else if (bytesRead == -1) {
                        Log.i(TAG, "AAA: Trunk disconnection");
                        break;
                    }
                }
                Log.d("testA", "reached b");
            }
        } catch (SocketTimeoutException s) {
            Log.i(TAG, "AAA: Trunk SocketTimeoutException");

        } catch (IOException i) {
            Log.i(TAG, "AAA: Trunk IOException");
        } catch (Exception e) {
            Log.i(TAG, "AAA: Trunk Exception");
        } finally {
            // Every exit from run(), whether by timeout, error, end of stream or done, ends here
            // in close().
            close();
        }
    }

    public int getPort() {
        return port;
    }

    public String getIP() {
        return ip;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isConnect() {
        return connect;
    }

    @Override
    public void onMessageReceived(SecurePacket msg) {
        messageListener.onTCPServerMessageReceived(msg);
    }

    /**
     * Turning the network on arms a reconnect attempt five seconds later; turning it off cancels
     * any pending one.
     */
    public void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
        if (networkAvailable) {
            startReconnectTimer();
        } else
            cancelReconnectTimer();
    }

    /**
     * Only one timer is pending at a time, so a call while one is already scheduled does nothing.
     */
    private synchronized void startReconnectTimer() {
        if (reconnectTimer == null) {

            Log.d(TAG, "going to wait for 5 seconds");
            final Timer timer = new Timer();
            reconnectTimer = timer;
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (Trunk.this) {
                        // The field is cleared only if it still refers to this timer, so a newer
                        // timer armed in the meantime is kept.
                        if (reconnectTimer == timer) reconnectTimer = null;
                    }
                    // Cancelling the one-shot Timer ends its background thread after this task.
                    timer.cancel();
                    // a link that is logged in needs no reconnect
                    if (!MainActivity.isTryingToConnect && ServiceSMAP.getLoginState().ordinal() >= ServiceSMAP.LoginState.NOT_CONNECTED.ordinal()
                            && ServiceSMAP.getLoginState() != ServiceSMAP.LoginState.LOGGED_IN) {
                        if (ServiceSMAP.getService() != null) {
                            Log.i(TAG, "Trunk :: trying to reconnect");
                            ServiceSMAP.getService().connectToServer();
                        }
                    }
                }
            }, 5000);
        }
    }

    private synchronized void cancelReconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    /**
     * Setting forceClose around close() makes this close skip reconnect scheduling and the
     * lost-connection or login-failure notices; if the trunk was already closed, only the flag is
     * toggled.
     */
    public void forceClose() {
        Log.i(TAG, "AAA: Force Closing Trunk prefix: " + " port:" + port);
        forceClose = true;
        close();
        forceClose = false;
    }

    /**
     * The test and set happen under the monitor, so exactly one caller per connect() cycle gets
     * true; later callers get false and skip cleanup.
     */
    private synchronized boolean markDone() {
        if (done) return false;
        done = true;
        return true;
    }

    // close the connection to the server:
    public void close() {
        // The reader's finally block and a failing sender can both arrive here, and only the first
        // does the cleanup below.
        if (markDone()) {
            connect = false;
            if (ServiceSMAP.getService() != null) {
                ServiceSMAP.getService().setSessionState(ServiceSMAP.SessionState.NO_TCP);
            }

            Log.i(TAG, "AAA: Trunk prefix: port:" + port + " is closing");
            if (ServiceSMAP.getService() != null) {
                ServiceSMAP.getService().terminateHeartbeatClock();
            }
            // Each stream and the socket are closed in their own try, so a failure on one does not
            // stop the rest from being closed.
            if (dis != null) try {
                dis.close();
            } catch (IOException ignored) {
            }
            if (is != null) try {
                is.close();
            } catch (IOException ignored) {
            }
            try {
                if (socket != null)
                    socket.close();
            } catch (Exception ignored) {
            }
            if (dos != null) try {
                dos.close();
            } catch (IOException ignored) {
            }
            if (os != null) try {
                os.close();
            } catch (IOException ignored) {
            }
            if (!forceClose) {
                // The reconnect path needs a login state ranked at or after NOT_CONNECTED, a
                // running service, and the stored flag that the user logged in before.
                if (ServiceSMAP.getLoginState().ordinal() >= ServiceSMAP.LoginState.NOT_CONNECTED.ordinal()
                        && ServiceSMAP.getService() != null && DbUtil.getDbUtil().getBoolConfig("wasLoggedInBefore")) {
                    if (networkAvailable) {
                        Log.i(TAG, "Trunk - - -");
                        // Cancelling first restarts the five-second wait from now, because
                        // startReconnectTimer does nothing while an older timer is still pending.
                        cancelReconnectTimer();
                        startReconnectTimer();
                    }
                    Log.i(TAG, "Trunk :: calling lostConnection");

                    // The state moves to LOGGED_IN_OFFLINE whether or not a reconnect was
                    // scheduled.
                    ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_IN_OFFLINE);
                    ServiceSMAP.getService().lostConnection();
                } else if (MainActivity.isTryingToConnect) {
                    if (LoginActivity.getLoginActivity() != null) {
                        Log.i(TAG, "Aborting connect to server from LoginActivity as network not available or server not reachable");
                        LoginActivity.getLoginActivity().loginFailed(0);
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.solletia.CONNECTION_EVENT");
                    intent.putExtra("code", ServiceSMAP.ConnectionEvent.CONNECTION_CLOSED.code);
                    LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Writes len bytes from start and flushes; if the trunk is closed, it first moves the login
     * state to LOGGED_IN_OFFLINE and then throws.
     */
    private void sendBytes(final byte[] myByteArray, final int start, final int len) throws Exception {

        if (done || !connect) {
            if (ServiceSMAP.getLoginState().ordinal() >= ServiceSMAP.LoginState.NOT_CONNECTED.ordinal() && ServiceSMAP.getLoginState() != ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) {
                ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_IN_OFFLINE);
            }
            throw new IOException("Client socket already closed, abort sending messages to this client");
        }
        if (len < 0)
            throw new IllegalArgumentException("Negative length not allowed");
        // Because start must be below the array length, an empty array fails here even when len is
        // 0.
        if (start < 0 || start >= myByteArray.length)
            throw new IndexOutOfBoundsException("Out of bounds: " + start);

        if (dos == null)
            throw new IOException("Client DataOutputStream is null");
        if (socket.isOutputShutdown())
            throw new IOException("Client DataOutputStream is shutdown");
        if (socket.isClosed())
            throw new IOException("Client TCP socket is closed");
        // A len of 0 passes every check but writes nothing.
        if (len > 0) {
            dos.write(myByteArray, start, len);
            dos.flush();
        }
    }

    /**
     * Any send failure, including an already closed trunk, is logged and closes the connection
     * rather than reaching the caller; a successful send resets the heartbeat clock.
     */
    public void sendPacket(SecurePacket msg) {
        byte[] bytes = msg.toByteArray();
        try {
            sendBytes(bytes, 0, bytes.length);
            Log.i(TAG, "AAA: bytes sent");
            if (ServiceSMAP.getService() != null) {
                ServiceSMAP.getService().resetHeartbeatClock();
            }
        } catch (Exception sw) {
            Log.i(TAG, "AAA: error " + sw.getMessage());
            close();
        }
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Draws two secret exponents below q and stores them on the session, then sends g^Rt mod p
     * encrypted with the server's RSA key and g^Ht mod p as bytes. Login and session state move to
     * SESSION_REQUESTED only when the factory returns a packet.
     */
    public void initialSessionKeyRequest(Session session) {
        Log.i("TRUNK", "initialSessionKeyRequest");
        try {
            SecureRandom random = new SecureRandom();
            session.setHt(randomExponent(session.getQ(), random));
            BigInteger gHt = session.getG().modPow(session.getHt(), session.getP());

            session.setRt(randomExponent(session.getQ(), random));

            BigInteger bGrt = session.getG().modPow(session.getRt(), session.getP());

            byte[] Grt = Util.bi2bin(bGrt);
            byte[] Es = KeyUtil.encryptWithPubRSA(Grt, session.getServerPublicKey());
            byte[] Ht = Util.bi2bin(gHt);
            byte[] modulus = session.getClientPubModulus();
            byte[] exponent = session.getClientPubExponent();
            // payload layout: modulus | exponent | Es | Ht
            byte[] payload = Util.appendByte(modulus, exponent);
            payload = Util.appendByte(payload, Es);
            payload = Util.appendByte(payload, Ht);
            // A null result from the factory means nothing is sent and both states stay as they
            // were.
            SecurePacket dwMsg = SecurePacketFactory.getSecurePacket(123456, Parameter.SECURE_TYPE_SESSION_REQUEST, null, null, payload);
            if (dwMsg != null) {
                sendPacket(dwMsg);
                ServiceSMAP.setLoginState(ServiceSMAP.LoginState.SESSION_REQUESTED);
                if (ServiceSMAP.getService() != null) {
                    ServiceSMAP.getService().setSessionState(ServiceSMAP.SessionState.SESSION_REQUESTED);
                }
            }
        } catch (Exception e) {
            // A failure during key generation or encryption is only logged; nothing is sent and no
            // state changes.
            Log.i(TAG, "AAA: " + e.toString());
        }
    }

    /**
     * Draws probable primes one bit shorter than q, but at least 17 bits, until one is below q -
     * 1. For a 160-bit q each draw is a 159-bit prime, already smaller than q, so the loop
     * normally ends on the first draw.
     */
    private static BigInteger randomExponent(BigInteger q, SecureRandom random) {
        int bits = Math.max(17, q.bitLength() - 1);
        BigInteger x;
        do {
            x = BigInteger.probablePrime(bits, random);
        } while (x.compareTo(q.subtract(BigInteger.ONE)) != -1);
        return x;
    }
}
