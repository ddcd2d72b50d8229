/*
 * Server stand-in for the app's own SMAP server.
 * A small TCP server on 127.0.0.1 that speaks the app's SMAP protocol (SecurePacket frames, key exchange,
 * AES/HMAC, SmartAppPacket messages). Users, teams, contact lists, config and the registered assets come from a data
 * file, images from the folder images/ beside it; who is online, statuses, events, relayed messages, clouds, contact
 * and team lists, personal groups, new assets, task responses and the messages queued for signed-out users live in
 * memory. Start: SmapServer <port> <data file>.
 * Beside it a small HTTP server on 127.0.0.1 (its address goes in the login reply as imessageFloatingIP) serves the
 * files of files/ beside the data file (the user guide) and the app's update check: the version list and the update
 * file from the folder updates/.
 */
package com.solletia.stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;


public class SmapServer implements AutoCloseable {

    // SmartAppPacket message types handled so far (numbers as in the app's TCPProcessor / TCPConnectionManager)
    static final int MSG_LOGIN = 1;
    static final int MSG_LOGIN_RESPONSE = 2;
    static final int MSG_STATUS = 3;
    static final int MSG_STATUS_RESPONSE = 4;
    static final int MSG_CONTACT_LIST_REQUEST = 5;
    static final int MSG_CONTACT_LIST = 6;
    static final int MSG_SEARCH_USERS = 7;
    static final int MSG_SEARCH_USERS_RESPONSE = 8;
    static final int MSG_LOGOUT = 9;
    static final int MSG_FORCED_LOGOUT = 10;
    static final int MSG_ADD_USER = 11;
    static final int MSG_ADD_USER_RESPONSE = 12;
    static final int MSG_DELETE_USER = 13;
    static final int MSG_DELETE_USER_RESPONSE = 14;
    static final int MSG_SERVER_ACK = 16;                 // the server has the message (per DeviceMessageID)
    static final int MSG_AUTO_ACK = 17;                   // recipient's device got it ...
    static final int MSG_DEVICE_ACK = 18;                 // ... told to the sender
    static final int MSG_READ = 19;                       // recipient read it ...
    static final int MSG_READ_ACK = 20;                   // ... told to the sender
    static final int MSG_NEW_MESSAGE = 22;
    static final int MSG_TEAM_LIST_REQUEST = 23;
    static final int MSG_TEAM_LIST = 24;                  // the client then asks for its personal groups (52)
    static final int MSG_SEARCH_TEAMS = 25;
    static final int MSG_SEARCH_TEAMS_RESPONSE = 26;
    static final int MSG_ADD_TEAM = 27;
    static final int MSG_ADD_TEAM_RESPONSE = 28;
    static final int MSG_DELETE_TEAM = 29;
    static final int MSG_DELETE_TEAM_RESPONSE = 30;
    static final int MSG_HEARTBEAT = 33;
    static final int MSG_CLOUD_FETCH = 35;
    static final int MSG_CLOUD_LIST = 36;
    static final int MSG_CLOUD_ADD = 37;
    static final int MSG_CLOUD_ADD_RESPONSE = 38;
    static final int MSG_CLOUD_DELETE = 39;
    static final int MSG_CLOUD_DELETE_RESPONSE = 40;
    static final int MSG_USER_MESSAGE = 45;               // server version < 2
    static final int MSG_FETCH_STORE_AND_FORWARD = 48;
    static final int MSG_DEVICE_ACK_RECEIVED = 49;        // the sender confirms a 18
    static final int MSG_READ_ACK_RECEIVED = 51;          // the sender confirms a 20
    static final int MSG_PERSONAL_GROUPS_REQUEST = 52;
    static final int MSG_PERSONAL_GROUPS = 53;
    static final int MSG_ADD_GROUP = 54;
    static final int MSG_ADD_GROUP_RESPONSE = 55;
    static final int MSG_UPDATE_GROUP = 56;
    static final int MSG_UPDATE_GROUP_RESPONSE = 57;
    static final int MSG_DELETE_GROUP = 58;
    static final int MSG_DELETE_GROUP_RESPONSE = 59;
    static final int MSG_USER_MESSAGE_V2 = 60;            // server version 2
    static final int MSG_CONTACT_STATUS = 63;             // a contact's new status, pushed to who has it as contact
    static final int MSG_USER_MESSAGE_V3 = 67;            // server version >= 3
    static final int MSG_RESPONSE_STATUS = 68;
    static final int MSG_CONFIG = 72;                     // the config document, pushed when it changes
    static final int MSG_IMAGES_REQUEST = 73;
    static final int MSG_IMAGES = 74;
    static final int MSG_SIP_CALL_REQUEST = 75;           // a call to a user is asked for ...
    static final int MSG_SIP_CALL = 76;                   // ... and answered with the SIP id the client dials
    static final int MSG_RESPONSE_STATUS_TO_DEVICE = 77;
    static final int MSG_RESPONSE_STATUS_ACK = 78;
    static final int MSG_EVENT = 125;
    static final int MSG_EVENT_ACK = 126;
    static final int MSG_VERIFY_CODE = 137;               // a code entered on the device ...
    static final int MSG_VERIFY_CODE_RESPONSE = 142;      // ... answered like a login
    static final int MSG_SEND_CODE = 153;                 // send a code to a contact method of the flow
    static final int MSG_SEND_CODE_RESPONSE = 154;
    static final int MSG_ACCOUNT_RECOVERY = 155;          // forgotten password: the user name starts a flow
    static final int MSG_ACCOUNT_RECOVERY_RESPONSE = 156;
    static final int MSG_RESET_PASSWORD = 157;            // the new password of a flow
    static final int MSG_RESET_PASSWORD_RESPONSE = 158;
    static final int MSG_DATA_FETCH = 127;                // asset lookup by barcode, or the registration fields
    static final int MSG_DATA_FETCH_RESPONSE = 128;

    // error codes of the login response (LoginActivity shows one text per code)
    static final int ERROR_BAD_PASSWORD = 2;
    static final int ERROR_BAD_USER_NAME = 3;
    static final int ERROR_LOCKED = 7;
    static final int ERROR_VERIFICATION_FAILED = 11;
    static final int ERROR_NO_CONTACT_METHODS = 24;
    static final int ERROR_PASSWORD_USED = 26;
    // LoginResponseStatus of a login (or recovery) that needs a code, and of one that needs a new password
    static final int STATUS_VERIFICATION = 12;
    static final int STATUS_NEW_PASSWORD = 25;

    // login response attributes passed through from the data file's <server> element when present
    private static final String[] SERVER_LOGIN_ATTRIBUTES = {"versionNumber", "builtTimestamp", "simpleMode",
            "autoPlayVoice", "reportDuration", "conferenceMeetmeNumber"};
    private static final String[] SIP_ATTRIBUTES = {"sipUsername", "sipPassword", "sipPBX", "sipPort", "sipPrefix"};

    /** A message waiting for a signed-out user. */
    private record Pending(int type, String body) {
    }

    /** A relayed user message: its sender and, per recipient, the sender's DeviceMessageIDs that reached them. */
    private record Relay(int senderId, Map<Integer, List<String>> deviceIds) {
    }

    /** A personal group of a user: member users and member teams (kept by the group messages 54/56/58). */
    record PersonalGroup(long id, String name, List<Integer> userIds, List<Integer> teamIds) {
    }

    /**
     * A verification / password flow of a user: a login that needs a code or a new password, or an account
     * recovery. It lives across connections (the device may reconnect between its steps) until the user is in.
     */
    private static final class Flow {
        final int userId;
        final boolean recovery;
        volatile String code;           // the code sent last; null until one is sent and after it was used
        volatile boolean verified;      // the code (or, for a login, the password) was right: a new password may follow

        Flow(int userId, boolean recovery) {
            this.userId = userId;
            this.recovery = recovery;
        }
    }

    /** A response (68) to a message as stored: who sent it, its status and the barcodes of its task data. */
    public record TaskAck(String userName, String status, List<String> barcodes) {
    }

    /** A message in a user's cloud: its SmapSMS element as compact XML and its extraInfo values. */
    private record CloudEntry(int id, String smsXml, String ackStatus, String date) {
    }

    private final int requestedPort;
    private final SmapData data;
    private final Path imagesDir;
    private final Path filesDir;                  // served over HTTP at the login reply's imessageFloatingIP
    private volatile String configXml;
    private volatile long configTimestamp;
    private final Path updatesDir;
    private volatile HttpServer http;
    private volatile String updateVersion;                                      // the update offered, or null
    private volatile String updateFile;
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
    private final Map<Integer, String[]> events = new HashMap<>();             // userID -> {ipcStatus, event}
    private final Map<Integer, List<String>> eventLog = new HashMap<>();       // userID -> its events' texts, in order
    private final Map<Long, Relay> relays = new HashMap<>();                   // by ServerMessageID
    private final Map<Integer, Map<Long, PersonalGroup>> personalGroups = new HashMap<>();   // by owner userID
    private final Map<Integer, Set<Integer>> contacts = new HashMap<>();      // userID -> its contacts' userIDs
    private final Map<Integer, Set<Integer>> teamLists = new HashMap<>();     // userID -> the team IDs of its list
    private final AtomicLong groupIds = new AtomicLong(1000);                 // personal group IDs, all owners
    private final Map<Integer, List<CloudEntry>> clouds = new HashMap<>();
    private final List<Map<String, String>> assets = new ArrayList<>();      // the asset registry
    private final Map<Long, List<TaskAck>> taskAcks = new HashMap<>();        // 68s by ServerMessageID
    // ServerMessageIDs go out as int (the client parses them with parseInt); starting at the epoch second keeps
    // them unique across restarts, since the client stores an inbox message only once per ServerMessageID
    private final AtomicInteger serverMessageIds = new AtomicInteger((int) (System.currentTimeMillis() / 1000));
    private final AtomicInteger cloudMessageIds = new AtomicInteger();
    // passwords as changed by 157 (seeded from the data file), who must still change theirs, open flows by flowId
    private final Map<Integer, String> passwords = new ConcurrentHashMap<>();
    private final Set<Integer> mustChangePassword = ConcurrentHashMap.newKeySet();
    private final Map<String, Flow> flows = new ConcurrentHashMap<>();

    public SmapServer(int port, Path dataFile) {
        this.requestedPort = port;
        try {
            this.data = SmapData.load(dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.imagesDir = dataFile.toAbsolutePath().getParent().resolve("images");
        this.filesDir = dataFile.toAbsolutePath().getParent().resolve("files");
        this.configXml = data.configXml;
        this.configTimestamp = data.configTimestamp;
        this.updatesDir = dataFile.toAbsolutePath().getParent().resolve("updates");
        this.updateVersion = data.server.get("updateVersion");
        this.updateFile = data.server.get("updateFile");
        this.protocolVersion = Short.parseShort(data.serverSetting("protocolVersion", "3").trim());
        this.tcpHeartbeat = Integer.parseInt(data.serverSetting("tcpHeartbeat", "25").trim());
        data.assets.forEach(asset -> assets.add(new LinkedHashMap<>(asset)));
        for (SmapData.User user : data.users) {
            statuses.put(user.id, user.initialStatus());
            Integer.parseInt(user.get("type", "4").trim());        // the contact Type the client parses; fail early
            contacts.put(user.id, ids(user.get("contacts"), id -> data.userById(id) != null));
            Set<Integer> memberOf = new LinkedHashSet<>();       // without a teams attribute: the user's own teams
            data.teams.stream().filter(t -> t.members().contains(user.id)).forEach(t -> memberOf.add(t.id()));
            teamLists.put(user.id, user.get("teams") == null ? memberOf
                    : ids(user.get("teams"), id -> team(id) != null));
            passwords.put(user.id, user.password);
            if (flag(user, "mustChangePassword")) {
                mustChangePassword.add(user.id);
            }
            contactMethods(user);                                // fail early on a bad list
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
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 0), 0);
            http.createContext("/", this::http);
            http.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread acceptor = new Thread(this::acceptLoop, "SMAP stand-in accept " + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Replaces the config document (P.9) and sends it as 72 to every signed-in user. */
    public void pushConfig(String xml) {
        Element config = SmapData.parseBody(xml);
        SmapData.stripWhitespace(config);
        Element ts = SmapData.firstChild(config, "configTimestamp");
        configTimestamp = ts == null ? -1 : Long.parseLong(ts.getTextContent().trim());
        configXml = SmapData.toCompactXml(config);
        List<SmapConnection> signedIn;
        synchronized (this) {
            signedIn = new ArrayList<>(online.values());
        }
        for (SmapConnection conn : signedIn) {
            conn.send(MSG_CONFIG, configXml);
        }
    }

    public int getPort() {
        ServerSocket ss = serverSocket;
        return ss == null ? requestedPort : ss.getLocalPort();
    }

    /** Stops accepting and closes every connection. */
    @Override
    public void close() {
        closed = true;
        HttpServer h = http;
        http = null;
        if (h != null) {
            h.stop(0);
        }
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

    /** The user's availability status (3 / login reply), or -1 for an unknown user name. */
    public synchronized int statusOf(String userName) {
        SmapData.User user = data.findUser(userName);
        return user == null ? -1 : statuses.get(user.id);
    }

    /** The user's last event (125) as {ipcStatus, event}, or null when none was published. */
    public synchronized String[] eventOf(String userName) {
        SmapData.User user = data.findUser(userName);
        return user == null || !events.containsKey(user.id) ? null : events.get(user.id).clone();
    }

    /** The registered asset with that barcode (its fields, barcodes comma-separated), or null. */
    public synchronized Map<String, String> asset(String barcode) {
        Map<String, String> asset = findAsset(barcode);
        return asset == null ? null : new LinkedHashMap<>(asset);
    }

    /** The responses (68) to a message, in the order they came. */
    public synchronized List<TaskAck> responsesTo(long serverMessageId) {
        return new ArrayList<>(taskAcks.getOrDefault(serverMessageId, List.of()));
    }

    /**
     * Sends a task from one user to another: a message (22) with {@code <task>} of that type (3 verify an asset,
     * 6 location and asset sweep, 7 task on an asset; the app shows 3, 6 and 7 in their own screens), the text and
     * the barcodes the task expects. Its responses (68) go to the sender as 77. Returns its ServerMessageID.
     */
    public int sendTask(String fromUser, String toUser, int type, String text, String... barcodes) {
        SmapData.User from = data.findUser(fromUser);
        SmapData.User to = data.findUser(toUser);
        int serverId = serverMessageIds.incrementAndGet();
        synchronized (this) {
            relays.put((long) serverId, new Relay(from.id, Map.of(to.id, List.of())));
        }
        StringBuilder sb = new StringBuilder("<SmapSMS");
        attr(sb, "Priority", "2");
        attr(sb, "ServerMessageID", String.valueOf(serverId));
        attr(sb, "Date", String.valueOf(System.currentTimeMillis()));
        sb.append("><Source");
        attr(sb, "userID", String.valueOf(from.id));
        attr(sb, "FirstName", from.get("firstName"));
        attr(sb, "SurName", from.get("lastName"));
        sb.append("/><DestinationUser userID=\"").append(to.id).append("\"/><Content>").append(SmapData.esc(text))
                .append("</Content><task><Task");
        attr(sb, "type", String.valueOf(type));
        attr(sb, "status", "Requested");
        attr(sb, "priority", "2");
        sb.append("/><Message>").append(SmapData.esc(text)).append("</Message>");
        for (String barcode : barcodes) {
            sb.append("<Code");
            attr(sb, "barcode", barcode);
            sb.append("/>");
        }
        deliver(to.id, MSG_NEW_MESSAGE, sb.append("</task></SmapSMS>").toString());
        log("task " + serverId + " (type " + type + ") from " + from.userName + " to " + to.userName);
        return serverId;
    }

    /** The texts of all the events (125) the user published, oldest first (location reports among them). */
    public synchronized List<String> eventsOf(String userName) {
        SmapData.User user = data.findUser(userName);
        return user == null ? List.of() : List.copyOf(eventLog.getOrDefault(user.id, List.of()));
    }

    /** The update offered from now on (as the data file's updateVersion / updateFile give it at start). */
    public void offerUpdate(String version, String file) {
        updateVersion = version;
        updateFile = file;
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
            case MSG_SEND_CODE:
                conn.send(MSG_SEND_CODE_RESPONSE, sendCode(body));
                return;
            case MSG_VERIFY_CODE:
                verifyCode(conn, body);
                return;
            case MSG_ACCOUNT_RECOVERY:
                conn.send(MSG_ACCOUNT_RECOVERY_RESPONSE, accountRecovery(body));
                return;
            case MSG_RESET_PASSWORD:
                resetPassword(conn, body);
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
            case MSG_USER_MESSAGE:
            case MSG_USER_MESSAGE_V2:
            case MSG_USER_MESSAGE_V3:
                userMessage(user, body);
                break;
            case MSG_AUTO_ACK:
                recipientAck(user, body, MSG_DEVICE_ACK, 2);
                break;
            case MSG_READ:
                recipientAck(user, body, MSG_READ_ACK, 4);
                break;
            case MSG_DEVICE_ACK_RECEIVED:
            case MSG_READ_ACK_RECEIVED:
                break;          // the sender confirms a 18 / 20: nothing more to do
            case MSG_RESPONSE_STATUS:
                responseStatus(user, body);
                break;
            case MSG_RESPONSE_STATUS_ACK:
                log(user.userName + " confirmed the response status of message "
                        + SmapData.attr(SmapData.parseBody(body), "ServerMessageID"));
                break;
            case MSG_STATUS:
                changeStatus(user, conn, body);
                break;
            case MSG_CONTACT_LIST_REQUEST:
                conn.send(MSG_CONTACT_LIST, contactListXml(user.id));
                break;
            case MSG_TEAM_LIST_REQUEST:
                conn.send(MSG_TEAM_LIST, teamListXml(user.id));
                break;
            case MSG_SEARCH_USERS:
                conn.send(MSG_SEARCH_USERS_RESPONSE, searchUsers(user, body));
                break;
            case MSG_SEARCH_TEAMS:
                conn.send(MSG_SEARCH_TEAMS_RESPONSE, searchTeams(body));
                break;
            case MSG_ADD_USER:
                conn.send(MSG_ADD_USER_RESPONSE, editList(user, body, false, true));
                break;
            case MSG_DELETE_USER:
                conn.send(MSG_DELETE_USER_RESPONSE, editList(user, body, false, false));
                break;
            case MSG_ADD_TEAM:
                conn.send(MSG_ADD_TEAM_RESPONSE, editList(user, body, true, true));
                break;
            case MSG_DELETE_TEAM:
                conn.send(MSG_DELETE_TEAM_RESPONSE, editList(user, body, true, false));
                break;
            case MSG_PERSONAL_GROUPS_REQUEST:
                conn.send(MSG_PERSONAL_GROUPS, groupsXml(user.id, null));
                break;
            case MSG_ADD_GROUP:
                conn.send(MSG_ADD_GROUP_RESPONSE, saveGroup(user, body, true));
                break;
            case MSG_UPDATE_GROUP:
                conn.send(MSG_UPDATE_GROUP_RESPONSE, saveGroup(user, body, false));
                break;
            case MSG_DELETE_GROUP:
                conn.send(MSG_DELETE_GROUP_RESPONSE, deleteGroup(user, body));
                break;
            case MSG_EVENT:
                publishEvent(user, conn, body);
                break;
            case MSG_CLOUD_FETCH:
                conn.send(MSG_CLOUD_LIST, cloudXml(user.id));
                break;
            case MSG_CLOUD_ADD:
                conn.send(MSG_CLOUD_ADD_RESPONSE, addToCloud(user, body));
                break;
            case MSG_CLOUD_DELETE:
                conn.send(MSG_CLOUD_DELETE_RESPONSE, deleteFromCloud(user, body));
                break;
            case MSG_IMAGES_REQUEST:
                conn.send(MSG_IMAGES, images(body));
                break;
            case MSG_SIP_CALL_REQUEST:
                sipCall(user, conn, body);
                break;
            case MSG_DATA_FETCH:
                conn.send(MSG_DATA_FETCH_RESPONSE, dataFetch(body));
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
        if (!passwords.get(user.id).equals(password)) {
            log("login refused for " + user.userName + ": wrong password (connection #" + conn.id + ")");
            conn.send(MSG_LOGIN_RESPONSE, loginError(ERROR_BAD_PASSWORD));
            return;
        }
        if (flag(user, "locked")) {
            log("login refused for " + user.userName + ": locked (connection #" + conn.id + ")");
            conn.send(MSG_LOGIN_RESPONSE, loginError(ERROR_LOCKED));
            return;
        }
        if (flag(user, "verify")) {
            conn.send(MSG_LOGIN_RESPONSE, startFlow(user, false));
            return;
        }
        if (mustChangePassword.contains(user.id)) {
            String flowId = newFlow(user, false);
            flows.get(flowId).verified = true;              // the password was right; a new one must follow
            log("login of " + user.userName + " needs a new password (flow " + flowId + ")");
            conn.send(MSG_LOGIN_RESPONSE, newPasswordNeeded(flowId));
            return;
        }
        signIn(conn, user, request, MSG_LOGIN_RESPONSE);
    }

    /** Signs the user in on this connection and sends the success reply (2, or 142 / 158 at the end of a flow). */
    private void signIn(SmapConnection conn, SmapData.User user, Element request, int replyType) {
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
        conn.send(replyType, loginSuccess(user, status, configTimestamp));
        log("login " + user + " on connection #" + conn.id + " (device " + conn.deviceId + ", reconnecting="
                + SmapData.attr(request, "reconnecting") + ")");
        if (displaced != null) {
            // the older connection of this user is told to log out (the client accepts any body for 10)
            displaced.send(MSG_FORCED_LOGOUT, "");
            log("forced logout " + user + " on connection #" + displaced.id + " (signed in again elsewhere)");
        }
    }

    /** 75 → 76: the callee's SIP id for the caller to dial; nothing when the callee has no SIP account. */
    private void sipCall(SmapData.User caller, SmapConnection conn, String body) {
        SmapData.User callee = data.userById((int) parseLong(SmapData.attr(SmapData.parseBody(body), "userId"), -1));
        if (callee == null || callee.get("sipUsername") == null) {
            log(caller.userName + " asked for a call to a user without a SIP account: " + shorten(body));
            return;
        }
        StringBuilder sb = new StringBuilder("<sipCall");
        attr(sb, "sipId", callee.get("sipUsername"));
        conn.send(MSG_SIP_CALL, sb.append("/>").toString());
        log(caller.userName + " calls " + callee.userName + " on " + callee.get("sipUsername"));
    }

    private String loginError(int error) {
        return "<UserLoginRequestResponse LoginResponseStatus=\"0\" error=\"" + error + "\"/>";
    }

    // ------------------------------------------------------------------------------------------
    // Verification and password flows (login 12 / 25, 153 → 154, 137 → 142, 155 → 156, 157 → 158)
    // ------------------------------------------------------------------------------------------

    /**
     * The user's contact methods from the data file ({@code contactMethods="id:name,..."}), in order. They stand
     * for the phones and mail boxes a code goes to; the "sending" is a line on this server's console.
     */
    private static Map<Integer, String> contactMethods(SmapData.User user) {
        Map<Integer, String> methods = new LinkedHashMap<>();
        for (String part : user.get("contactMethods", "").split(",")) {
            if (!part.isBlank()) {
                int colon = part.indexOf(':');
                if (colon < 0) {
                    throw new IllegalArgumentException("data file: contact method without id: \"" + part + "\"");
                }
                methods.put(Integer.parseInt(part.substring(0, colon).trim()), part.substring(colon + 1).trim());
            }
        }
        return methods;
    }

    private String newFlow(SmapData.User user, boolean recovery) {
        String flowId = UUID.randomUUID().toString();
        flows.put(flowId, new Flow(user.id, recovery));
        return flowId;
    }

    /**
     * A flow that needs a code: status 12 with the user's contact methods. With a single method the code goes
     * to it at once (the device then opens its code screen); with more the device picks one (153).
     */
    private String startFlow(SmapData.User user, boolean recovery) {
        Map<Integer, String> methods = contactMethods(user);
        if (methods.isEmpty()) {
            log((recovery ? "account recovery" : "login") + " of " + user.userName + ": no contact methods");
            return loginError(ERROR_NO_CONTACT_METHODS);
        }
        String flowId = newFlow(user, recovery);
        log((recovery ? "account recovery" : "login") + " of " + user.userName + " needs a code (flow " + flowId + ")");
        if (methods.size() == 1) {
            sendCode(flowId, methods.keySet().iterator().next());
        }
        StringBuilder sb = new StringBuilder("<UserLoginRequestResponse LoginResponseStatus=\"" + STATUS_VERIFICATION
                + "\" flowId=\"" + flowId + "\"><ContactMethods>");
        methods.forEach((id, name) -> sb.append("<ContactMethod id=\"").append(id).append("\" name=\"")
                .append(SmapData.esc(name)).append("\"/>"));
        return sb.append("</ContactMethods></UserLoginRequestResponse>").toString();
    }

    private static String newPasswordNeeded(String flowId) {
        return "<UserLoginRequestResponse LoginResponseStatus=\"" + STATUS_NEW_PASSWORD + "\" flowId=\"" + flowId + "\"/>";
    }

    /** Makes a new code of the flow for the contact method and "sends" it: prints it. False when either is unknown. */
    private boolean sendCode(String flowId, int methodId) {
        Flow flow = flowId == null ? null : flows.get(flowId);
        SmapData.User user = flow == null ? null : data.userById(flow.userId);
        String method = user == null ? null : contactMethods(user).get(methodId);
        if (method == null) {
            return false;
        }
        flow.code = String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
        log("verification code for " + user.userName + " to " + method + ": " + flow.code);
        return true;
    }

    /** 153 {"flowId": "f", "targetId": n} → 154 {"code": 0, "contactMethod": {...}}, or a non-zero code. */
    private String sendCode(String body) {
        String flowId = jsonString(body, "flowId");
        Matcher target = Pattern.compile("\"targetId\"\\s*:\\s*(-?\\d+)").matcher(body == null ? "" : body);
        int methodId = target.find() ? Integer.parseInt(target.group(1)) : -1;
        if (!sendCode(flowId, methodId)) {
            log("send code: unknown flow or contact method: " + shorten(body));
            return "{\"code\": " + ERROR_VERIFICATION_FAILED + "}";
        }
        String name = contactMethods(data.userById(flows.get(flowId).userId)).get(methodId);
        return "{\"code\": 0, \"contactMethod\": {\"id\": " + methodId + ", \"name\": " + json(name) + "}}";
    }

    /**
     * 137 → 142: the flow's code. A wrong one is refused (11) and may be tried again; the right one signs the user
     * in, or, in a recovery or when the password must change, asks for a new password (status 25).
     */
    private void verifyCode(SmapConnection conn, String body) {
        Element request = SmapData.parseBody(body);
        String flowId = SmapData.attr(request, "flowId");
        String code = SmapData.attr(request, "verificationCode");
        Flow flow = flowId == null ? null : flows.get(flowId);
        if (flow == null || flow.code == null || code == null || !flow.code.equals(code.trim())) {
            log("verification refused (flow " + flowId + ", code " + code + ")");
            conn.send(MSG_VERIFY_CODE_RESPONSE, loginError(ERROR_VERIFICATION_FAILED));
            return;
        }
        flow.code = null;
        SmapData.User user = data.userById(flow.userId);
        if (flow.recovery || mustChangePassword.contains(user.id)) {
            flow.verified = true;
            log("code of " + user.userName + " verified; a new password follows (flow " + flowId + ")");
            conn.send(MSG_VERIFY_CODE_RESPONSE, newPasswordNeeded(flowId));
            return;
        }
        flows.remove(flowId);
        signIn(conn, user, request, MSG_VERIFY_CODE_RESPONSE);
    }

    /** 155 {"appType": "...", "username": "u"} → 156: a recovery flow that needs a code, or an error. */
    private String accountRecovery(String body) {
        SmapData.User user = data.findUser(jsonString(body, "username"));
        if (user == null) {
            log("account recovery for unknown user: " + shorten(body));
            return loginError(ERROR_BAD_USER_NAME);
        }
        if (flag(user, "locked")) {
            log("account recovery of " + user.userName + " refused: locked");
            return loginError(ERROR_LOCKED);
        }
        return startFlow(user, true);
    }

    /** 157 → 158: the new password of a verified flow; the current one is refused (26). Then the user is in. */
    private void resetPassword(SmapConnection conn, String body) {
        Element request = SmapData.parseBody(body);
        String flowId = SmapData.attr(request, "flowId");
        String password = SmapData.attr(request, "password");
        Flow flow = flowId == null ? null : flows.get(flowId);
        if (flow == null || !flow.verified) {
            log("new password refused: flow " + flowId + " unknown or not verified");
            conn.send(MSG_RESET_PASSWORD_RESPONSE, loginError(ERROR_VERIFICATION_FAILED));
            return;
        }
        SmapData.User user = data.userById(flow.userId);
        if (password == null || password.isEmpty() || password.equals(passwords.get(user.id))) {
            log("new password of " + user.userName + " refused: " + (password == null || password.isEmpty()
                    ? "empty" : "the current one"));
            conn.send(MSG_RESET_PASSWORD_RESPONSE, loginError(password == null || password.isEmpty()
                    ? ERROR_BAD_PASSWORD : ERROR_PASSWORD_USED));
            return;
        }
        passwords.put(user.id, password);
        mustChangePassword.remove(user.id);
        flows.remove(flowId);
        log("new password of " + user.userName + " set");
        signIn(conn, user, request, MSG_RESET_PASSWORD_RESPONSE);
    }

    private static boolean flag(SmapData.User user, String name) {
        return "true".equalsIgnoreCase(user.get(name, "").trim());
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
        attr(sb, "imessageFloatingIP", "127.0.0.1:" + http.getAddress().getPort());    // the HTTP address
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
        if (configXml != null && (configTimestamp < 0 || configTimestamp > clientConfigTimestamp)) {
            sb.append(configXml);
        }
        if ("true".equalsIgnoreCase(data.server.get("contactsInLogin"))) {
            sb.append(contactListXml(user.id)).append(teamListXml(user.id)).append(groupsXml(user.id, null));
        }
        synchronized (this) {
            if (clouds.containsKey(user.id) && !clouds.get(user.id).isEmpty()) {
                sb.append(cloudXml(user.id));        // the client fills its cloud list from here and from 36
            }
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
    // User messages (45/60/67 → 16 to the sender, 22 to each recipient) and their acks (17/19 → 18/20, 68 → 77)
    // ------------------------------------------------------------------------------------------

    /**
     * A SmapSMS with one or more DestinationUser / DestinationTeam / DestinationGroup children, each with the
     * sender's DeviceMessageID. The sender gets a 16 per destination; every user reached (team and group members
     * except the sender) gets one 22 with a new ServerMessageID, queued while signed out.
     */
    private void userMessage(SmapData.User sender, String body) {
        Element sms = SmapData.parseBody(body);
        if (sms == null || !"SmapSMS".equals(sms.getNodeName())) {
            log("unreadable user message from " + sender.userName + ": " + shorten(body));
            return;
        }
        int serverId = serverMessageIds.incrementAndGet();
        long now = System.currentTimeMillis();
        List<String> destinationIds = new ArrayList<>();
        Map<Integer, List<String>> deviceIds = new LinkedHashMap<>();     // recipient -> sender's DeviceMessageIDs
        Map<Integer, String> via = new HashMap<>();       // recipient -> team/group element for its 22, "" if direct
        List<Element> registrations = new ArrayList<>();  // asset task data of a REGISTER message
        synchronized (this) {
            for (Element dest : SmapData.children(sms, null)) {
                String deviceId = SmapData.attr(dest, "DeviceMessageID");
                List<Integer> reached = new ArrayList<>();
                String group = null;
                switch (dest.getNodeName()) {
                    case "DestinationUser": {
                        SmapData.User u = data.userById((int) parseLong(SmapData.attr(dest, "userID"), -1));
                        if (u != null) {
                            reached.add(u.id);
                        }
                        break;
                    }
                    case "DestinationTeam": {
                        SmapData.Team team = team((int) parseLong(SmapData.attr(dest, "teamID"), -1));
                        if (team != null) {
                            reached.addAll(team.members());
                            group = "<DestinationTeam teamID=\"" + team.id() + "\" TeamName=\"" + SmapData.esc(team.name())
                                    + "\"/>";
                        }
                        break;
                    }
                    case "DestinationGroup": {
                        PersonalGroup pg = personalGroups.getOrDefault(sender.id, Map.of())
                                .get(parseLong(SmapData.attr(dest, "groupID"), -1));
                        if (pg != null) {
                            reached.addAll(pg.userIds());
                            for (int teamId : pg.teamIds()) {
                                SmapData.Team team = team(teamId);
                                if (team != null) {
                                    reached.addAll(team.members());
                                }
                            }
                            group = "<DestinationGroup groupID=\"" + pg.id() + "\" GroupName=\"" + SmapData.esc(pg.name())
                                    + "\"/>";
                        }
                        break;
                    }
                    case "task":
                        if ("REGISTER".equalsIgnoreCase(SmapData.attr(sms, "LiveboardStatus"))) {
                            registrations.add(dest);
                        }
                        continue;
                    default:
                        continue;       // Source, Content, Attachments
                }
                if (group != null) {
                    reached.removeIf(id -> id == sender.id);      // team and group members other than the sender
                }
                if (reached.isEmpty()) {
                    log("message from " + sender.userName + ": " + dest.getNodeName() + " "
                            + SmapData.toCompactXml(dest) + " reaches nobody");
                }
                if (deviceId != null) {
                    destinationIds.add(deviceId);
                }
                for (int userId : reached) {
                    if (data.userById(userId) != null) {
                        deviceIds.computeIfAbsent(userId, k -> new ArrayList<>());
                        if (deviceId != null && !deviceIds.get(userId).contains(deviceId)) {
                            deviceIds.get(userId).add(deviceId);
                        }
                        via.putIfAbsent(userId, group == null ? "" : group);     // the first destination counts
                    }
                }
            }
            relays.put((long) serverId, new Relay(sender.id, deviceIds));
        }
        for (String deviceId : destinationIds) {
            deliver(sender.id, MSG_SERVER_ACK, ackXml(deviceId, serverId, 1, null, now));
        }
        for (Element task : registrations) {
            String reply = registerAsset(sender, task);
            if (reply != null) {
                deliver(sender.id, MSG_DATA_FETCH_RESPONSE, reply);
            }
        }
        for (int userId : deviceIds.keySet()) {
            String group = via.get(userId);
            deliver(userId, MSG_NEW_MESSAGE, newMessageXml(sms, serverId, now, sender, userId,
                    group.isEmpty() ? null : group));
        }
        log("message " + serverId + " from " + sender.userName + " to userID(s) " + deviceIds.keySet());
    }

    /**
     * The 22 body: what XmlUtil.parseMessage reads, compact. Image, Voice and attachments carry the sender's bytes
     * (base64 without the line breaks the app's encoder puts in).
     */
    private String newMessageXml(Element sms, int serverId, long date, SmapData.User sender, int recipient,
            String group) {
        int priority = (int) parseLong(SmapData.attr(sms, "Priority"), 3);
        StringBuilder sb = new StringBuilder("<SmapSMS");
        attr(sb, "Priority", String.valueOf(priority < 1 || priority > 4 ? 3 : priority));
        attr(sb, "ServerMessageID", String.valueOf(serverId));
        attr(sb, "Date", String.valueOf(date));
        if (group != null) {
            attr(sb, "IsGroup", "1");
        }
        for (String name : new String[] {"Image", "Voice"}) {
            if (sms.hasAttribute(name)) {
                attr(sb, name, sms.getAttribute(name).replaceAll("\\s+", ""));
            }
        }
        sb.append("><Source");
        attr(sb, "userID", String.valueOf(sender.id));
        attr(sb, "FirstName", sender.get("firstName"));
        attr(sb, "SurName", sender.get("lastName"));
        sb.append("/><DestinationUser userID=\"").append(recipient).append("\"/>");
        if (group != null) {
            sb.append(group);
        }
        Element content = SmapData.firstChild(sms, "Content");
        sb.append("<Content>").append(SmapData.esc(content == null ? "" : content.getTextContent())).append("</Content>");
        Element location = SmapData.firstChild(sms, "Location");        // a place to go and its reporting window
        if (location != null) {
            sb.append(SmapData.toCompactXml(location));
        }
        List<Element> attachments = SmapData.children(SmapData.firstChild(sms, "Attachments"), "Attachment");
        if (!attachments.isEmpty()) {
            sb.append("<Attachments>");
            for (Element el : attachments) {
                sb.append("<Attachment");
                attr(sb, "fileName", el.getAttribute("fileName"));
                attr(sb, "fileData", el.getAttribute("fileData").replaceAll("\\s+", ""));
                sb.append("/>");
            }
            sb.append("</Attachments>");
        }
        return sb.append("</SmapSMS>").toString();
    }

    /** 16 / 18 / 20 body; ACKStatus is the outbox state it stands for (1 server, 2 delivered, 4 read). */
    private static String ackXml(String deviceId, long serverId, int ackStatus, SmapData.User by, long timestamp) {
        StringBuilder sb = new StringBuilder("<SmapACK");
        attr(sb, "DeviceMessageID", deviceId);
        attr(sb, "ServerMessageID", String.valueOf(serverId));
        attr(sb, "ACKStatus", String.valueOf(ackStatus));
        if (by != null) {
            attr(sb, "ackUserId", String.valueOf(by.id));
            attr(sb, "ackUserName", displayName(by));
        }
        attr(sb, "timestamp", String.valueOf(timestamp));
        return sb.append("/>").toString();
    }

    /** 17 → 18 or 19 → 20 to the sender, once per DeviceMessageID of the sender that reached this recipient. */
    private void recipientAck(SmapData.User recipient, String body, int replyType, int ackStatus) {
        long serverId = parseLong(SmapData.attr(SmapData.parseBody(body), "ServerMessageID"), -1);
        Relay relay;
        List<String> ids;
        synchronized (this) {
            relay = relays.get(serverId);
            ids = relay == null ? null : relay.deviceIds().get(recipient.id);
        }
        if (ids == null) {
            log("ack " + replyType + " from " + recipient.userName + " for unknown message: " + shorten(body));
            return;
        }
        long now = System.currentTimeMillis();
        for (String deviceId : ids) {
            deliver(relay.senderId(), replyType, ackXml(deviceId, serverId, ackStatus, recipient, now));
        }
    }

    /**
     * 68 (a response such as ACCEPT or Completed to a received message) → 77 to the responder (its confirmation),
     * to the sender and, with ForwardStatusToTeamMembers="true", to the other recipients. The response is stored with
     * the barcodes of its task data.
     */
    private void responseStatus(SmapData.User responder, String body) {
        Element ack = SmapData.parseBody(body);
        long serverId = parseLong(SmapData.attr(ack, "ServerMessageID"), -1);
        if (ack == null || serverId < 0) {
            log("unreadable response status from " + responder.userName + ": " + shorten(body));
            return;
        }
        String status = SmapData.attr(ack, "LiveboardStatus");
        if (status == null) {
            status = SmapData.attr(ack, "LiveBoardStatus");
        }
        Set<Integer> to = new LinkedHashSet<>();
        to.add(responder.id);
        synchronized (this) {
            Relay relay = relays.get(serverId);
            if (relay != null) {
                to.add(relay.senderId());
                if ("true".equalsIgnoreCase(SmapData.attr(ack, "ForwardStatusToTeamMembers"))) {
                    to.addAll(relay.deviceIds().keySet());
                }
            }
        }
        StringBuilder sb = new StringBuilder("<SmapACK");
        attr(sb, "ServerMessageID", String.valueOf(serverId));
        attr(sb, "ackUserId", String.valueOf(responder.id));
        attr(sb, "ackUserName", displayName(responder));
        attr(sb, "timestamp", String.valueOf(System.currentTimeMillis()));
        attr(sb, "LiveboardStatus", status == null ? "" : status);
        String reply = sb.append("/>").toString();
        List<String> barcodes = new ArrayList<>();
        for (Element code : SmapData.children(SmapData.firstChild(SmapData.firstChild(ack, "data"), "TaskData"), "Code")) {
            barcodes.add(code.getAttribute("barcode"));
        }
        synchronized (this) {
            taskAcks.computeIfAbsent(serverId, k -> new ArrayList<>()).add(new TaskAck(responder.userName, status, barcodes));
        }
        for (int userId : to) {
            deliver(userId, MSG_RESPONSE_STATUS_TO_DEVICE, reply);
        }
        Element taskData = SmapData.firstChild(ack, "data");
        log("response '" + status + "' from " + responder.userName + " to message " + serverId + " (to userID(s) " + to
                + (taskData != null && taskData.hasChildNodes() ? ", data " + shorten(SmapData.toCompactXml(taskData))
                        : "") + ")");
    }

    // ------------------------------------------------------------------------------------------
    // HTTP (the address in the login reply): the app's update check and its download
    // ------------------------------------------------------------------------------------------

    /**
     * The version list (the data file's updateList, e.g. /AppearCrew.txt): a line with the version offered and one
     * with its file name; the update file: its bytes from updates/; any other name: the file of files/ (the user
     * guide). Any method (the app's download sends a POST).
     */
    private void http(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        String version = updateVersion;
        String file = updateFile;
        Path shared = filesDir.resolve(name).normalize();
        byte[] body = null;
        if (version != null && name.equals(data.server.get("updateList"))) {
            body = (version + "\n" + file + "\n").getBytes(StandardCharsets.UTF_8);
        } else if (file != null && name.equals(file) && Files.isRegularFile(updatesDir.resolve(file))) {
            body = Files.readAllBytes(updatesDir.resolve(file));
        } else if (!name.isEmpty() && shared.getParent().equals(filesDir.normalize()) && Files.isRegularFile(shared)) {
            body = Files.readAllBytes(shared);
        }
        log("HTTP " + exchange.getRequestMethod() + " /" + name + (body == null ? ": not found" : ""));
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
        if (body != null && !head) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    // ------------------------------------------------------------------------------------------
    // Status (3 → 4) and events (125 → 126)
    // ------------------------------------------------------------------------------------------

    /**
     * 3 {@code <Status>n</Status>} → 4 {@code <statusResponse>n</statusResponse>}. The status is stored (login reply,
     * contact lists) and pushed as 63 {@code <customContactDetails><contact .../></customContactDetails>} to the
     * signed-in users who have this user as a contact.
     */
    private void changeStatus(SmapData.User user, SmapConnection conn, String body) {
        Element el = SmapData.parseBody(body);
        long status = parseLong(el == null ? null : el.getTextContent(), -1);
        int now;
        String push;
        List<SmapConnection> watchers = new ArrayList<>();
        synchronized (this) {
            if (status >= 0 && status <= Integer.MAX_VALUE) {
                statuses.put(user.id, (int) status);
                online.forEach((id, c) -> {
                    if (id != user.id && contacts.get(id).contains(user.id)) {
                        watchers.add(c);
                    }
                });
            } else {
                log("bad status from " + user.userName + ": " + shorten(body));
            }
            now = statuses.get(user.id);
            push = "<customContactDetails>" + contactXml("contact", user) + "</customContactDetails>";
        }
        conn.send(MSG_STATUS_RESPONSE, "<statusResponse>" + now + "</statusResponse>");
        for (SmapConnection watcher : watchers) {
            watcher.send(MSG_CONTACT_STATUS, push);
        }
    }

    /** 125 {"Event":{"ipcStatus":..,"event":..,..}} → stored, answered by 126 (the client only logs it). */
    private void publishEvent(SmapData.User user, SmapConnection conn, String body) {
        String ipcStatus = jsonString(body, "ipcStatus");
        String event = jsonString(body, "event");
        synchronized (this) {
            events.put(user.id, new String[] {ipcStatus, event});
            eventLog.computeIfAbsent(user.id, k -> new ArrayList<>()).add(event);
        }
        conn.send(MSG_EVENT_ACK, "{\"EventResponse\":{\"ipcStatus\":" + json(ipcStatus) + ",\"event\":" + json(event)
                + ",\"stored\":true}}");
    }

    // ------------------------------------------------------------------------------------------
    // Contacts and teams (5 → 6, 23 → 24, 7 → 8, 25 → 26, 11 / 13 → 12 / 14, 27 / 29 → 28 / 30)
    // and personal groups (52 → 53, 54 → 55, 56 → 57, 58 → 59)
    // ------------------------------------------------------------------------------------------

    /** A user as the client's contact parser reads it (userID, Status and Type are required ints). */
    private synchronized String contactXml(String tag, SmapData.User u) {
        StringBuilder sb = new StringBuilder("<").append(tag);
        attr(sb, "userID", String.valueOf(u.id));
        attr(sb, "FirstName", u.get("firstName"));
        attr(sb, "SurName", u.get("lastName"));
        attr(sb, "Department", u.get("department", ""));
        attr(sb, "Position", u.get("position", ""));
        attr(sb, "Status", String.valueOf(statuses.get(u.id)));
        attr(sb, "Type", u.get("type", "4").trim());
        if (u.get("sipUsername") != null) {
            attr(sb, "sipUsername", u.get("sipUsername"));
        }
        return sb.append("/>").toString();
    }

    /** A team as the client reads it: Team (list), teamDetails (search, group member), teamResponse (added). */
    private static String teamXml(String tag, SmapData.Team team) {
        return "<" + tag + " TeamID=\"" + team.id() + "\" TeamName=\"" + SmapData.esc(team.name()) + "\"/>";
    }

    /** 6: {@code <customContactDetails><contact .../>..</customContactDetails>}, the user's contacts. */
    private synchronized String contactListXml(int userId) {
        StringBuilder sb = new StringBuilder("<customContactDetails>");
        contacts.get(userId).forEach(id -> sb.append(contactXml("contact", data.userById(id))));
        return sb.append("</customContactDetails>").toString();
    }

    /** 24: {@code <CustomTeamList><Team TeamID="n" TeamName="x"/>..</CustomTeamList>}, the user's team list. */
    private synchronized String teamListXml(int userId) {
        StringBuilder sb = new StringBuilder("<CustomTeamList>");
        teamLists.get(userId).forEach(id -> sb.append(teamXml("Team", team(id))));
        return sb.append("</CustomTeamList>").toString();
    }

    /**
     * 7 {@code <queryUserTeam><queryUser queryFirstName="x" querySurName="" queryPosition=""/></queryUserTeam>} → 8
     * {@code <queryUserTeamResponse><userDetails .../>..</queryUserTeamResponse>}: the other users whose first name,
     * surname, position or full name contains every non-empty query value, ignoring case (the app puts its one search
     * text in queryFirstName).
     */
    private String searchUsers(SmapData.User me, String body) {
        Element query = SmapData.firstChild(SmapData.parseBody(body), "queryUser");
        StringBuilder sb = new StringBuilder("<queryUserTeamResponse>");
        List<String> terms = new ArrayList<>();
        for (String name : new String[] {"queryFirstName", "querySurName", "queryPosition"}) {
            String term = query == null ? "" : query.getAttribute(name).trim().toLowerCase(Locale.ROOT);
            if (!term.isEmpty()) {
                terms.add(term);
            }
        }
        for (SmapData.User u : data.users) {
            String fields = String.join("\n", u.get("firstName"), u.get("lastName"), u.get("position", ""),
                    displayName(u)).toLowerCase(Locale.ROOT);
            if (query != null && u.id != me.id && terms.stream().allMatch(fields::contains)) {
                sb.append(contactXml("userDetails", u));
            }
        }
        return sb.append("</queryUserTeamResponse>").toString();
    }

    /**
     * 25 {@code <queryUserTeam><queryTeam queryTeamName="x" /></queryUserTeam>} → 26
     * {@code <queryUserTeamResponse><teamDetails TeamID="n" TeamName="x"/>..</queryUserTeamResponse>}: the teams whose
     * name contains it, ignoring case.
     */
    private String searchTeams(String body) {
        String term = SmapData.attr(SmapData.firstChild(SmapData.parseBody(body), "queryTeam"), "queryTeamName");
        StringBuilder sb = new StringBuilder("<queryUserTeamResponse>");
        for (SmapData.Team team : data.teams) {
            if (term != null && team.name().toLowerCase(Locale.ROOT).contains(term.trim().toLowerCase(Locale.ROOT))) {
                sb.append(teamXml("teamDetails", team));
            }
        }
        return sb.append("</queryUserTeamResponse>").toString();
    }

    /**
     * 11 / 13 {@code <addUserTeamRequest><userRequest userID="n" /></addUserTeamRequest>} (deleteUserTeamRequest to
     * delete) and 27 / 29 (the same with {@code <teamRequest TeamID="n" />}): the user's contacts or team list.
     * Added → 12 {@code <userResponse .../>} or 28 {@code <teamResponse TeamID TeamName/>}, also when already there
     * (the client says so); deleted → 14 / 30
     * {@code <deleteUserTeamResponse userID|TeamID="n" deleted="true|false"/>} (the client toasts any body).
     * An unknown ID, or oneself as contact, gets {@code <addUserTeamResponse .. error="unknown"/>} (ignored).
     */
    private String editList(SmapData.User user, String body, boolean team, boolean add) {
        String idName = team ? "TeamID" : "userID";
        Element request = SmapData.firstChild(SmapData.parseBody(body), team ? "teamRequest" : "userRequest");
        long id = parseLong(SmapData.attr(request, idName), -1);
        boolean known = id >= 0 && id <= Integer.MAX_VALUE
                && (team ? team((int) id) != null : data.userById((int) id) != null && id != user.id);
        boolean changed;
        synchronized (this) {
            Set<Integer> list = (team ? teamLists : contacts).get(user.id);
            changed = known && (add ? list.add((int) id) : list.remove((int) id));
        }
        if (!known) {
            log(user.userName + ": cannot " + (add ? "add " : "delete ") + idName + " " + id + ": " + shorten(body));
        }
        if (add && known) {
            return team ? teamXml("teamResponse", team((int) id)) : contactXml("userResponse", data.userById((int) id));
        }
        return "<" + (add ? "add" : "delete") + "UserTeamResponse " + idName + "=\"" + id + "\" "
                + (add ? "error=\"unknown\"" : "deleted=\"" + changed + "\"") + "/>";
    }

    /**
     * 53 / 55 / 57 {@code <PersonalGroupsList><Group GroupID="n" GroupName="x"><GroupMembers><contact .../>
     * <teamDetails TeamID TeamName/></GroupMembers></Group>..</PersonalGroupsList>}: the owner's groups, or only the
     * one given. GroupMembers is always there: the client skips a group whose next tag is not GroupMembers.
     */
    private synchronized String groupsXml(int ownerId, Long onlyId) {
        StringBuilder sb = new StringBuilder("<PersonalGroupsList>");
        for (PersonalGroup group : personalGroups.getOrDefault(ownerId, Map.of()).values()) {
            if (onlyId == null || onlyId == group.id()) {
                sb.append("<Group GroupID=\"").append(group.id()).append("\" GroupName=\"")
                        .append(SmapData.esc(group.name())).append("\"><GroupMembers>");
                group.userIds().forEach(id -> sb.append(contactXml("contact", data.userById(id))));
                group.teamIds().forEach(id -> sb.append(teamXml("teamDetails", team(id))));
                sb.append("</GroupMembers></Group>");
            }
        }
        return sb.append("</PersonalGroupsList>").toString();
    }

    /**
     * 54 / 56 {@code <personalGroup><Group GroupID="-1 or n" GroupName="x" ><GroupMembers><contact userID="n" />
     * <teamDetails TeamID="n" /></GroupMembers></Group></personalGroup>}: a new group of the user gets the next ID; an
     * update replaces the name and members of the user's group of that ID. Unknown members are left out. The reply
     * (55 / 57) lists the saved group, or nothing for a group without a name or an update of a group the user lacks.
     */
    private String saveGroup(SmapData.User user, String body, boolean add) {
        Element group = SmapData.firstChild(SmapData.parseBody(body), "Group");
        Element members = SmapData.firstChild(group, "GroupMembers");
        String name = SmapData.attr(group, "GroupName");
        long id = add ? -1 : parseLong(SmapData.attr(group, "GroupID"), -1);
        List<Integer> userIds = new ArrayList<>();
        List<Integer> teamIds = new ArrayList<>();
        for (Element el : SmapData.children(members, "contact")) {
            SmapData.User u = data.userById((int) parseLong(SmapData.attr(el, "userID"), -1));
            if (u != null && !userIds.contains(u.id)) {
                userIds.add(u.id);
            }
        }
        for (Element el : SmapData.children(members, "teamDetails")) {
            SmapData.Team team = team((int) parseLong(SmapData.attr(el, "TeamID"), -1));
            if (team != null && !teamIds.contains(team.id())) {
                teamIds.add(team.id());
            }
        }
        synchronized (this) {
            Map<Long, PersonalGroup> groups = personalGroups.computeIfAbsent(user.id, k -> new LinkedHashMap<>());
            if (name == null || name.isBlank() || (!add && !groups.containsKey(id))) {
                log("personal group of " + user.userName + " not saved: " + shorten(body));
                return "<PersonalGroupsList></PersonalGroupsList>";
            }
            if (add) {
                id = groupIds.incrementAndGet();
            }
            groups.put(id, new PersonalGroup(id, name.trim(), userIds, teamIds));
            return groupsXml(user.id, id);
        }
    }

    /** 58 {@code <deletePersonalGroup><group  GroupID="n" /></deletePersonalGroup>} → 59; the client toasts any body. */
    private String deleteGroup(SmapData.User user, String body) {
        long id = parseLong(SmapData.attr(SmapData.firstChild(SmapData.parseBody(body), "group"), "GroupID"), -1);
        boolean removed;
        synchronized (this) {
            removed = personalGroups.getOrDefault(user.id, new HashMap<>()).remove(id) != null;
        }
        if (!removed) {
            log("personal group delete by " + user.userName + ": no group " + id);
        }
        return "<deletePersonalGroupResponse GroupID=\"" + id + "\" deleted=\"" + removed + "\"/>";
    }

    // ------------------------------------------------------------------------------------------
    // Cloud (35 → 36, 37 → 38, 39 → 40) and images (73 → 74)
    // ------------------------------------------------------------------------------------------

    /** The user's cloud as XmlUtil.parseCloudMessages reads it. */
    private synchronized String cloudXml(int userId) {
        StringBuilder sb = new StringBuilder("<userCloud>");
        for (CloudEntry e : clouds.getOrDefault(userId, List.of())) {
            sb.append("<message>").append(e.smsXml()).append("<extraInfo ackStatus=\"").append(e.ackStatus())
                    .append("\" Date=\"").append(e.date()).append("\"/><cloudMessageID>").append(e.id())
                    .append("</cloudMessageID></message>");
        }
        return sb.append("</userCloud>").toString();
    }

    /**
     * 37 {@code <addMessageReq><SmapSMS ..>..</SmapSMS><extraInfo ackStatus Date/></addMessageReq>}: stored when
     * every number the client's parser reads is one (else 38 carries {@code <error/>}); the Source gets its names.
     */
    private String addToCloud(SmapData.User user, String body) {
        Element req = SmapData.parseBody(body);
        Element sms = SmapData.firstChild(req, "SmapSMS");
        Element extra = SmapData.firstChild(req, "extraInfo");
        Element source = SmapData.firstChild(sms, "Source");
        boolean ok = sms != null && extra != null && source != null
                && isInt(sms.getAttribute("Priority")) && isInt(sms.getAttribute("ServerMessageID"))
                && isInt(source.getAttribute("userID")) && isInt(extra.getAttribute("ackStatus"))
                && parseLong(extra.getAttribute("Date"), Long.MIN_VALUE) != Long.MIN_VALUE
                && (!sms.hasAttribute("DeviceMessageID") || parseLong(sms.getAttribute("DeviceMessageID"), Long.MIN_VALUE)
                        != Long.MIN_VALUE);
        if (!ok) {
            log("cloud add refused for " + user.userName + ": " + shorten(body));
            return "<addMessageResponse><error/></addMessageResponse>";
        }
        SmapData.stripWhitespace(sms);
        SmapData.User from = data.userById(Integer.parseInt(source.getAttribute("userID").trim()));
        if (from != null && !source.hasAttribute("FirstName")) {
            source.setAttribute("FirstName", from.get("firstName"));
            source.setAttribute("SurName", from.get("lastName"));
        }
        int id = cloudMessageIds.incrementAndGet();
        synchronized (this) {
            clouds.computeIfAbsent(user.id, k -> new ArrayList<>()).add(new CloudEntry(id, SmapData.toCompactXml(sms),
                    extra.getAttribute("ackStatus").trim(), extra.getAttribute("Date").trim()));
        }
        return "<addMessageResponse cloudMessageID=\"" + id + "\"/>";
    }

    /** 39 {@code <deleteMessageReq cloudMessageID="n" />} → 40 (the client shows its toast whatever the body). */
    private String deleteFromCloud(SmapData.User user, String body) {
        long id = parseLong(SmapData.attr(SmapData.parseBody(body), "cloudMessageID"), -1);
        boolean removed;
        synchronized (this) {
            removed = clouds.getOrDefault(user.id, new ArrayList<>()).removeIf(e -> e.id() == id);
        }
        if (!removed) {
            log("cloud delete by " + user.userName + ": no cloud message " + id);
        }
        return "<deleteMessageResponse cloudMessageID=\"" + id + "\" deleted=\"" + removed + "\"/>";
    }

    /**
     * 73 {@code <imagesRequest><image name="x.png" />..</imagesRequest>} → 74 with each file of images/ as base64
     * text: {@code <images><image name="x.png">BASE64</image></images>}; an unknown name gets an empty element.
     */
    private String images(String body) {
        StringBuilder sb = new StringBuilder("<images>");
        for (Element el : SmapData.children(SmapData.parseBody(body), "image")) {
            String name = el.getAttribute("name").trim();
            sb.append("<image name=\"").append(SmapData.esc(name)).append("\">");
            Path file = imagesDir.resolve(name).normalize();
            try {
                if (!name.isEmpty() && file.getParent().equals(imagesDir.normalize()) && Files.isRegularFile(file)) {
                    sb.append(Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
                } else {
                    log("image '" + name + "' not in " + imagesDir);
                }
            } catch (IOException | RuntimeException e) {
                log("image '" + name + "' unreadable: " + e.getMessage());
            }
            sb.append("</image>");
        }
        return sb.append("</images>").toString();
    }

    // ------------------------------------------------------------------------------------------
    // Asset registry: lookups (127 → 128) and registrations (REGISTER messages)
    // ------------------------------------------------------------------------------------------

    /**
     * 127 {@code {"DataFetch":{"data":"<TaskData deviceFetchID=.. barcode=.. fieldID=../>"}}} → 128
     * {@code {"DataFetchResponse":{"data":"<TaskData ..>"}}}: for a registered barcode its asset
     * (canRegisterAsset="false"); for another barcode, or a fetch by field (no barcode), an empty assetName with the
     * registration fields (canRegisterAsset="true").
     */
    private String dataFetch(String body) {
        Element request = SmapData.parseBody(jsonString(body, "data"));
        String barcode = SmapData.attr(request, "barcode");
        Map<String, String> asset;
        synchronized (this) {
            asset = barcode == null || barcode.isEmpty() ? null : findAsset(barcode);
        }
        StringBuilder sb = new StringBuilder("<TaskData");
        attr(sb, "deviceFetchID", String.valueOf(parseLong(SmapData.attr(request, "deviceFetchID"), 0)));
        attr(sb, "canRegisterAsset", String.valueOf(asset == null));
        sb.append('>').append(asset == null ? fieldsXml() : assetXml(asset)).append("</TaskData>");
        return "{\"DataFetchResponse\":{\"data\":" + json(sb.toString()) + "}}";
    }

    /** The registration fields as the app's pick lists read them: each type lists its manufacturers, each of those its models. */
    private String fieldsXml() {
        StringBuilder sb = new StringBuilder("<Asset assetName=\"\">");
        field(sb, "List", "Type", "Choose a Type");
        data.assetTypes.forEach((type, makers) -> {
            field(sb, "List", type, "Choose a Manufacturer");
            makers.forEach((maker, models) -> {
                field(sb, "List", maker, "Choose a Model");
                models.forEach(model -> field(sb, "Text", model, null));
                sb.append("</List>");
            });
            sb.append("</List>");
        });
        sb.append("</List>");
        field(sb, "Text", "Estates Id", null);
        return sb.append("</Asset>").toString();
    }

    /** A registered asset: its barcodes, then its fields in the order the app reads them (type, manufacturer, model, Trust ID). */
    private static String assetXml(Map<String, String> asset) {
        StringBuilder sb = new StringBuilder("<Asset");
        attr(sb, "assetName", asset.get("name"));
        sb.append('>');
        for (String barcode : asset.get("barcodes").split(",")) {
            sb.append("<Code");
            attr(sb, "barcode", barcode);
            sb.append("/>");
        }
        field(sb, "List", "Type", null);
        field(sb, "List", asset.getOrDefault("type", ""), null);
        sb.append("</List></List>");
        field(sb, "List", "Manufacturer", null);
        field(sb, "List", asset.getOrDefault("manufacturer", ""), null);
        field(sb, "Text", asset.getOrDefault("model", ""), null);
        sb.append("</List></List><Text fieldID=\"Estates Id\"");
        attr(sb, "displayName", asset.getOrDefault("trustId", ""));
        attr(sb, "value", asset.getOrDefault("trustId", ""));
        return sb.append("/></Asset>").toString();
    }

    /** Opens a List (closed by the caller) or writes a Text, named by fieldID and displayName. */
    private static void field(StringBuilder sb, String tag, String name, String title) {
        sb.append('<').append(tag);
        attr(sb, "fieldID", name);
        attr(sb, "displayName", name);
        if (tag.equals("List")) {
            attr(sb, "title", title == null ? name : title);
        }
        sb.append(tag.equals("List") ? ">" : "/>");
    }

    /**
     * The asset task data of a REGISTER message: the SAMS form (Code barcodes, Lists Type / type / manufacturer with the
     * model Text, the "Estates Id" Text) or the store form (Asset code and assetName, Store, Category). It is refused
     * when it has no barcode, a barcode is already registered, its SAMS type, manufacturer and model are not among the
     * registration fields, or the store form has no name. Returns the 128 for the sender when the data has a
     * deviceFetchID (responseCode 1 registered, 2 refused), else null.
     */
    private String registerAsset(SmapData.User sender, Element task) {
        Element taskData = SmapData.firstChild(SmapData.firstChild(task, "data"), "TaskData");
        Element el = SmapData.firstChild(taskData, "Asset");
        Map<String, String> asset = new LinkedHashMap<>();
        Set<String> barcodes = new LinkedHashSet<>();
        SmapData.children(el, "Code").forEach(code -> barcodes.add(code.getAttribute("barcode")));
        boolean ok;
        if (SmapData.firstChild(taskData, "TargetSystem") != null) {
            Element type = SmapData.firstChild(SmapData.firstChild(el, "List"), "List");
            Element maker = SmapData.firstChild(type, "List");
            Element model = SmapData.firstChild(maker, "Text");
            for (Element text : SmapData.children(el, "Text")) {
                if ("Estates Id".equals(text.getAttribute("fieldID"))) {
                    asset.put("trustId", text.getAttribute("value"));
                }
            }
            ok = model != null && data.assetTypes.getOrDefault(type.getAttribute("fieldID"), Map.of())
                    .getOrDefault(maker.getAttribute("fieldID"), List.of()).contains(model.getAttribute("fieldID"));
            if (ok) {
                asset.put("type", type.getAttribute("fieldID"));
                asset.put("manufacturer", maker.getAttribute("fieldID"));
                asset.put("model", model.getAttribute("fieldID"));
                asset.put("name", asset.get("type") + " " + asset.get("manufacturer") + " " + asset.get("model"));
            }
        } else {
            if (el != null && !el.getAttribute("code").isEmpty()) {
                barcodes.add(el.getAttribute("code"));
            }
            asset.put("name", el == null ? "" : el.getAttribute("assetName"));
            asset.put("store", textOf(SmapData.firstChild(el, "Store")));
            asset.put("category", textOf(SmapData.firstChild(el, "Category")));
            ok = !asset.get("name").isEmpty();
        }
        barcodes.remove("");
        asset.put("barcodes", String.join(",", barcodes));
        asset.put("registeredBy", sender.userName);
        synchronized (this) {
            ok = ok && !barcodes.isEmpty() && barcodes.stream().allMatch(b -> findAsset(b) == null);
            if (ok) {
                assets.add(asset);
            }
        }
        log((ok ? "registered" : "refused") + " asset " + asset + " from " + sender.userName);
        String fetchId = SmapData.attr(taskData, "deviceFetchID");
        return fetchId == null ? null : "{\"DataFetchResponse\":{\"data\":" + json("<TaskData deviceFetchID=\""
                + parseLong(fetchId, 0) + "\" responseCode=\"" + (ok ? 1 : 2) + "\"/>") + "}}";
    }

    /** Called with the lock held: the registered asset with that barcode, or null. */
    private Map<String, String> findAsset(String barcode) {
        for (Map<String, String> asset : assets) {
            if (List.of(asset.get("barcodes").split(",")).contains(barcode)) {
                return asset;
            }
        }
        return null;
    }

    private static String textOf(Element el) {
        return el == null ? "" : el.getTextContent().trim();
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

    /** The answer to a version request (frame 14): the data file's versionNumber, else the protocol version. */
    String version() {
        return data.serverSetting("versionNumber", String.valueOf(protocolVersion));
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

    /** The IDs of a comma-separated attribute value of the data file; each must pass the check. */
    private static Set<Integer> ids(String list, IntPredicate known) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String part : list == null ? new String[0] : list.split(",")) {
            if (!part.isBlank()) {
                int id = Integer.parseInt(part.trim());
                if (!known.test(id)) {
                    throw new IllegalArgumentException("data file: unknown ID " + id + " in \"" + list + "\"");
                }
                ids.add(id);
            }
        }
        return ids;
    }

    private SmapData.Team team(int id) {
        return data.teams.stream().filter(t -> t.id() == id).findFirst().orElse(null);
    }

    private static String displayName(SmapData.User user) {
        return (user.get("firstName") + " " + user.get("lastName")).trim();
    }

    private static boolean isInt(String value) {
        long v = parseLong(value, Long.MIN_VALUE);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE;
    }

    /** A string value of a JSON body by key (the client's JSONObject output), or null. */
    private static String jsonString(String body, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                .matcher(body == null ? "" : body);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String json(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String shorten(String body) {
        String s = body == null ? "" : body.replaceAll("\\s+", " ");
        return s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }
}
