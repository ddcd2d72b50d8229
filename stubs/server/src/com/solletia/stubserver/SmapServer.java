/*
 * Server stand-in for the app's own SMAP server.
 * A small TCP server on 127.0.0.1 that speaks the app's SMAP protocol (SecurePacket frames, key exchange,
 * AES/HMAC, SmartAppPacket messages). Users, teams and config come from a data file; who is online and the
 * messages queued for signed-out users live in memory. Start: SmapServer <port> <data file>.
 */
package com.solletia.stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

public class SmapServer implements AutoCloseable {

    // SmartAppPacket message types handled so far (numbers as in the app's TCPProcessor / TCPConnectionManager)
    static final int MSG_LOGIN = 1;
    static final int MSG_LOGIN_RESPONSE = 2;
    static final int MSG_LOGOUT = 9;
    static final int MSG_FORCED_LOGOUT = 10;
    static final int MSG_HEARTBEAT = 33;
    static final int MSG_FETCH_STORE_AND_FORWARD = 48;

    // error codes of the login response (LoginActivity shows one text per code)
    static final int ERROR_BAD_PASSWORD = 2;
    static final int ERROR_BAD_USER_NAME = 3;

    // login response attributes passed through from the data file's <server> element when present
    private static final String[] SERVER_LOGIN_ATTRIBUTES = {"versionNumber", "builtTimestamp", "simpleMode",
            "autoPlayVoice", "reportDuration", "conferenceMeetmeNumber"};
    private static final String[] SIP_ATTRIBUTES = {"sipUsername", "sipPassword", "sipPBX", "sipPort", "sipPrefix"};

    /** A message waiting for a signed-out user. */
    private record Pending(int type, String body) {
    }

    private final int requestedPort;
    private final SmapData data;
    private final short protocolVersion;
    private final int tcpHeartbeat;
    private volatile ServerSocket serverSocket;
    private volatile boolean closed;
    private final AtomicInteger connectionIds = new AtomicInteger();
    private final AtomicInteger sessionIds = new AtomicInteger(ThreadLocalRandom.current().nextInt(1000, 1_000_000));
    private final Set<SmapConnection> connections = ConcurrentHashMap.newKeySet();

    // per-user state, guarded by "this"
    private final Map<Integer, SmapConnection> online = new HashMap<>();
    private final Map<Integer, Deque<Pending>> queued = new HashMap<>();
    private final Map<Integer, Integer> statuses = new HashMap<>();

    public SmapServer(int port, Path dataFile) {
        this.requestedPort = port;
        try {
            this.data = SmapData.load(dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.protocolVersion = Short.parseShort(data.serverSetting("protocolVersion", "3").trim());
        this.tcpHeartbeat = Integer.parseInt(data.serverSetting("tcpHeartbeat", "25").trim());
        for (SmapData.User user : data.users) {
            statuses.put(user.id, user.initialStatus());
        }
    }

    /** Binds 127.0.0.1:port and accepts in a background daemon thread, one thread per connection. */
    public void start() {
        if (serverSocket != null) {
            throw new IllegalStateException("already started");
        }
        try {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), requestedPort));
            serverSocket = ss;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread acceptor = new Thread(this::acceptLoop, "SMAP stand-in accept " + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        ServerSocket ss = serverSocket;
        return ss == null ? requestedPort : ss.getLocalPort();
    }

    /** Stops accepting and closes every connection. */
    @Override
    public void close() {
        closed = true;
        ServerSocket ss = serverSocket;
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException ignored) {
            }
        }
        for (SmapConnection connection : connections) {
            connection.close();
        }
    }

    /** True while the user (by user name) is signed in on a connection. */
    public synchronized boolean isOnline(String userName) {
        SmapData.User user = data.findUser(userName);
        return user != null && online.containsKey(user.id);
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length != 2) {
            System.err.println("usage: SmapServer <port> <data file>");
            System.exit(2);
        }
        SmapServer server = new SmapServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        server.start();
        System.out.println("SMAP stand-in listening on 127.0.0.1:" + server.getPort());
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                SmapConnection connection = new SmapConnection(this, socket, connectionIds.incrementAndGet());
                connections.add(connection);
                if (closed) {
                    connection.close();
                }
                Thread thread = new Thread(connection, "SMAP stand-in connection #" + connection.id);
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!closed) {
                    log("accept failed: " + e.getMessage());
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Dispatch: one case per SmartAppPacket message type. Add new types here.
    // ------------------------------------------------------------------------------------------

    void onMessage(SmapConnection conn, int type, int version, int seq, String body) {
        // types accepted without a signed-in user
        switch (type) {
            case MSG_LOGIN:
                login(conn, body);
                return;
            case MSG_HEARTBEAT:
                conn.send(MSG_HEARTBEAT, "");
                return;
            default:
                break;
        }

        SmapData.User user = userOf(conn);
        if (user == null) {
            log("connection #" + conn.id + ": message " + type + " without a signed-in user, ignored");
            return;
        }
        switch (type) {
            case MSG_LOGOUT:
                logout(conn);
                break;
            case MSG_FETCH_STORE_AND_FORWARD:
                flushQueue(user.id, conn);
                break;
            default:
                log("unhandled message " + type + " from " + user.userName + ": " + shorten(body));
                break;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Login / logout
    // ------------------------------------------------------------------------------------------

    /** 1 → 2: checks the credentials against the data file and signs the user in on this connection. */
    private void login(SmapConnection conn, String body) {
        Element request = SmapData.parseBody(body);
        if (request == null || !"UserLoginRequest".equals(request.getNodeName())) {
            log("connection #" + conn.id + ": unreadable login request: " + shorten(body));
            conn.send(MSG_LOGIN_RESPONSE, loginError(0));
            return;
        }
        String userName = SmapData.attr(request, "userName");
        String password = SmapData.attr(request, "password");
        SmapData.User user = data.findUser(userName);
        if (user == null) {
            log("login refused for unknown user '" + userName + "' (connection #" + conn.id + ")");
            conn.send(MSG_LOGIN_RESPONSE, loginError(ERROR_BAD_USER_NAME));
            return;
        }
        if (!user.password.equals(password)) {
            log("login refused for " + user.userName + ": wrong password (connection #" + conn.id + ")");
            conn.send(MSG_LOGIN_RESPONSE, loginError(ERROR_BAD_PASSWORD));
            return;
        }

        SmapConnection displaced;
        int status;
        synchronized (this) {
            if (conn.user != null && conn.user.id != user.id) {
                goOffline(conn, "signed in as " + user.userName + " on the same connection");
            }
            displaced = online.get(user.id);
            if (displaced == conn) {
                displaced = null;
            }
            if (displaced != null) {
                displaced.user = null;
            }
            conn.user = user;
            conn.deviceId = SmapData.attr(request, "deviceID");
            conn.deviceType = SmapData.attr(request, "deviceType");
            online.put(user.id, conn);
            status = statuses.get(user.id);
        }
        long configTimestamp = parseLong(SmapData.attr(request, "configTimestamp"), 0);
        conn.send(MSG_LOGIN_RESPONSE, loginSuccess(user, status, configTimestamp));
        log("login " + user + " on connection #" + conn.id + " (device " + conn.deviceId + ", reconnecting="
                + SmapData.attr(request, "reconnecting") + ")");
        if (displaced != null) {
            // the older connection of this user is told to log out (the client accepts any body for 10)
            displaced.send(MSG_FORCED_LOGOUT, "");
            log("forced logout " + user + " on connection #" + displaced.id + " (signed in again elsewhere)");
        }
    }

    private String loginError(int error) {
        return "<UserLoginRequestResponse LoginResponseStatus=\"0\" error=\"" + error + "\"/>";
    }

    /**
     * The success reply: every attribute XmlUtil.parseUser needs, the heartbeat, the user's SIP account when
     * the data file gives one, and the config document when the client's copy is older.
     */
    private String loginSuccess(SmapData.User user, int status, long clientConfigTimestamp) {
        StringBuilder sb = new StringBuilder("<LoginResponse><UserLoginRequestResponse LoginResponseStatus=\"1\"");
        attr(sb, "userID", String.valueOf(user.id));
        attr(sb, "userFirstName", user.get("firstName"));
        attr(sb, "userSurName", user.get("lastName"));
        attr(sb, "department", user.get("department", ""));
        attr(sb, "position", user.get("position", ""));
        attr(sb, "currentStatus", String.valueOf(status));
        attr(sb, "pictureAllowed", user.get("pictureAllowed", "true"));
        attr(sb, "tcpHeartbeat", String.valueOf(tcpHeartbeat));
        if (user.get("sipUsername") != null && user.get("sipPBX") != null) {
            for (String name : SIP_ATTRIBUTES) {
                attr(sb, name, user.get(name, ""));
            }
        }
        for (String name : SERVER_LOGIN_ATTRIBUTES) {
            if (data.server.get(name) != null) {
                attr(sb, name, data.server.get(name));
            }
        }
        sb.append("/>");
        if (data.configXml != null && (data.configTimestamp < 0 || data.configTimestamp > clientConfigTimestamp)) {
            sb.append(data.configXml);
        }
        return sb.append("</LoginResponse>").toString();
    }

    /** 9: the connection forgets its user; the client closes the connection itself. */
    private void logout(SmapConnection conn) {
        synchronized (this) {
            goOffline(conn, "logout");
        }
    }

    /** Called with the lock held: the connection's user is no longer signed in there. */
    private void goOffline(SmapConnection conn, String why) {
        SmapData.User user = conn.user;
        if (user == null) {
            return;
        }
        conn.user = null;
        if (online.get(user.id) == conn) {
            online.remove(user.id);
        }
        log("logout " + user + " on connection #" + conn.id + " (" + why + ")");
    }

    /** A new key exchange on a connection drops its login. */
    synchronized void sessionReset(SmapConnection conn) {
        goOffline(conn, "new key exchange");
    }

    synchronized void connectionClosed(SmapConnection conn) {
        connections.remove(conn);
        goOffline(conn, "connection closed");
    }

    private synchronized SmapData.User userOf(SmapConnection conn) {
        return conn.user;
    }

    // ------------------------------------------------------------------------------------------
    // Delivery to users: online now, or queued until they fetch store-and-forward (48)
    // ------------------------------------------------------------------------------------------

    /** Sends a message to a user's connection, or queues it while the user is signed out. */
    void deliver(int userId, int type, String body) {
        SmapConnection conn;
        synchronized (this) {
            conn = online.get(userId);
        }
        if (conn == null || !conn.send(type, body)) {
            synchronized (this) {
                queued.computeIfAbsent(userId, k -> new ArrayDeque<>()).add(new Pending(type, body));
            }
        }
    }

    /** 48: everything queued for the user goes out now, in order. */
    private void flushQueue(int userId, SmapConnection conn) {
        List<Pending> list;
        synchronized (this) {
            Deque<Pending> queue = queued.remove(userId);
            list = queue == null ? new ArrayList<>() : new ArrayList<>(queue);
        }
        for (int i = 0; i < list.size(); i++) {
            if (!conn.send(list.get(i).type(), list.get(i).body())) {
                synchronized (this) {
                    Deque<Pending> queue = queued.computeIfAbsent(userId, k -> new ArrayDeque<>());
                    for (int j = list.size() - 1; j >= i; j--) {
                        queue.addFirst(list.get(j));
                    }
                }
                return;
            }
        }
        if (!list.isEmpty()) {
            log("delivered " + list.size() + " queued message(s) to userID " + userId);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    short protocolVersion() {
        return protocolVersion;
    }

    /** A connection that sends nothing for this long is closed (the client heartbeats every tcpHeartbeat s). */
    int idleTimeoutMillis() {
        return Math.max(180, 3 * tcpHeartbeat) * 1000;
    }

    int newSessionId() {
        int id;
        do {
            id = sessionIds.incrementAndGet();
        } while (id == -1 || id == 0);
        return id;
    }

    void log(String line) {
        System.out.println("[smap] " + line);
    }

    private static void attr(StringBuilder sb, String name, String value) {
        sb.append(' ').append(name).append("=\"").append(SmapData.esc(value)).append('"');
    }

    private static long parseLong(String value, long def) {
        try {
            return value == null ? def : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String shorten(String body) {
        String s = body == null ? "" : body.replaceAll("\\s+", " ");
        return s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }
}
