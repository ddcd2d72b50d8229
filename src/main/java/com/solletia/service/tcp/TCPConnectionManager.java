/*
 * Keeps one shared connection manager that owns the TrunkClient transport, the current Session and
 * a TCPProcessor, and turns application requests into XML or JSON text sent to the server as
 * secure packets. Most sendMsg_ methods build their payload as a string and call sendMessage,
 * which moves the work off the main thread; sendTCPMessage then wraps the text with
 * Cryptography.constructSecurePacket using the session id, session key and MAC key, and hands it
 * to TrunkClient.sendPacket. Incoming packets arrive through onTCPServerMessageReceived and go to
 * the processor together with the current session. The expected order is connect, then
 * initialSessionKeyRequest to create a Session, then loginRequest once that session holds its
 * keys. The outcome methods pass login results to ServiceSMAP and to an optional login callback.
 * Without network, a send only switches ServiceSMAP's login state to offline.
 */
package com.solletia.service.tcp;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solletia.appearcrew.R;
import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.LoginActivity;
import com.solletia.mmessanger.MainActivity;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.model.CurrentUser;
import com.solletia.model.Message;
import com.solletia.model.PersonalGroup;
import com.solletia.model.Row;
import com.solletia.model.Team;
import com.solletia.model.User;
import com.solletia.service.tcp.datagram.SecurePacket;
import com.solletia.util.Cryptography;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will manage the TCP connection.
 * A TCP connection consists of <a href="Trunk.html">Trunk</a> which handle the TCP layer,
 * <a href="Session.html">Session</a> which holds the session keys, and <a href="TCPProcessor.html">TCPProcessor</a>
 * which process messages from the server. It hold all of them and control them if needed.
 */
public class TCPConnectionManager implements Trunk.ITrunkCallBack {
    private static final String TAG = "TCPMan";

    /**
     * Created once in the constructor with a reference back to this manager, and kept across
     * connect and close, so it outlives any single connection.
     */
    private TCPProcessor processor;
    /**
     * Null until the first connect, then replaced by each connect; close force-closes it but does
     * not null it. isNetworkAvailable, setSocketTimeout and the send paths call it directly, so
     * they need connect to have run first.
     */
    private TrunkClient service;
    /**
     * Created by initialSessionKeyRequest and set to null by close. Every send reads the id and
     * keys from it, and each incoming packet is processed against it.
     */
    private Session session;
    /**
     * Shared instance handed out by getTcpManager; loggedInSuccessfully also goes through it when
     * it sends status and events.
     */
    private static TCPConnectionManager tcpManager;
    /**
     * Optional UI listener for login outcomes. loggedInSuccessfully clears it after one success,
     * so later logins without a new setLoginForm take the reconnect branch there.
     */
    private TCPConnectionManagerCallback loginForm;
    /**
     * Last value given to setNetworkAvailable. It is cached here so that a TrunkClient created
     * later by connect starts with the known status.
     */
    private boolean networkAvailable = false;


    private boolean forceclose;


    /**
     * Creates the shared instance on first call and returns the same one afterwards. The public
     * constructor can still build separate managers that are not this shared one.
     */
    public static TCPConnectionManager getTcpManager() {
        if (tcpManager == null)
            tcpManager = new TCPConnectionManager();
        return tcpManager;
    }

    /**
     * Only the processor is created here; no socket exists until connect is called.
     */
    public TCPConnectionManager() {
        processor = new TCPProcessor(this);
    }

    /**
     * Connect to the specific TCP server.
     *
     * @param sIP   The address of TCP server.
     * @param nPort The port of TCP server.
     */
    public void connect(String sIP, int nPort) {
        Log.i("TCP", "connect - closing old connection and connecting ");
        // Closing first force-closes any previous client and drops its session. The new connection
        // therefore always starts without keys, and initialSessionKeyRequest must follow before
        // any message can be encrypted.
        close();

        Log.i("TCP", "connecting to ip: " + sIP + " port: " + nPort);
        // The cached network flag is passed in so that the fresh client agrees with the last
        // reported network state.
        service = new TrunkClient(this, sIP, nPort, networkAvailable);
    }

    public boolean isInitialised() {
        // Stays true after close, because close force-closes the client without clearing the
        // field; it only shows whether connect has ever run.
        return (service != null);
    }

    /**
     * Close the current connection and drop the session.
     */
    public void close() {
        Log.d(TAG, "Closing TCP");
        // The session is dropped before the socket is closed. A send made after this point reaches
        // a null session until initialSessionKeyRequest creates a new one.
        session = null;
        if (service != null) {
            service.forceClose();
        }
    }

    /**
     * Request initial session key when the connection to server is established and ready.
     */
    public void initialSessionKeyRequest() {
        Log.i("TCPC", "initialSessionKeyRequest");
        // create an instance of Session encapsulation and send the request to server.
        if (service != null) {
            // Each call makes a fresh Session and gives that same object to the client.
            // loginRequest also calls this when it finds no session, so a second key request
            // replaces the first session object.
            session = new Session();
            service.initialSessionKeyRequest(session);
        }
    }

    /**
     * Set to true if network is available.
     *
     * @param networkAvailable the status of network.
     */
    public void setNetworkAvailable(boolean networkAvailable) {
        // The value is cached before it is forwarded, so both the current client and any client
        // created by a later connect see it.
        this.networkAvailable = networkAvailable;

        if (service != null) {
            service.setNetworkAvailable(networkAvailable);
        }
    }

    /**
     * Check if network is available.
     *
     * @return the status of network
     */
    public boolean isNetworkAvailable() {
        // Reads the live client's flag rather than the cached field, so it needs connect to have
        // run.
        return service.isNetworkAvailable();
    }


    /**
     * When a message from server received, it will be send to {@link TCPProcessor#onTCPServerMessageReceived(SecurePacket, Session)} to processing according to the type of the message.
     * @param response the response from the server which be processed.
     */
    @Override
    public void onTCPServerMessageReceived(SecurePacket response) {
        // The current session is passed along, which may be null after close; the processor works
        // on the same object the send path reads its keys from.
        processor.onTCPServerMessageReceived(response, session);
    }

    @Override
    public void sendMsg_heartBeat() {
        // The heartbeat carries an empty body. Because it goes through sendMessage, the trunk may
        // trigger it from any thread.
        Log.i(TAG, "sendMsg_heartBeat");
        sendMessage(Parameter.MSG_TYPE_REQUEST_HEART_BEAT, "");
    }

    /**
     * This is sent when the user logs out.
     */
    public void sendMsg_logout() {
        Log.i(TAG, "LOGOUT : tcp : sendMsg");
        // Unlike the other senders, logout runs on the calling thread even when that is the main
        // thread. The packet is therefore handed to the client before this method returns.
        sendMessageInForeground(Parameter.MSG_TYPE_REQUEST_LOGOUT, "");
    }

    public void sendMsg_AutoAck(int messageId) {
        // Same XML shape as sendMsg_read; only the message type differs. For example, messageId 42
        // gives <SmapACK DeviceMessageID="0" ServerMessageID="42" ACKStatus="1"/>.
        String xml = "<SmapACK DeviceMessageID=\"0\" ServerMessageID=\"" + messageId + "\" ACKStatus=\"1\"/>";
        Log.d(TAG, "Send Message Auto Ack");
        sendMessage(Parameter.MSG_TYPE_REQUEST_TO_SERVER_DEVICE_AUTO_ACK, xml);
    }

    public void sendMsg_read(int messageId) {
        // Same body as the auto ack; the server can tell a manual read ack apart only by
        // MSG_TYPE_REQUEST_MANUAL_ACK_NAK.
        String xml = "<SmapACK DeviceMessageID=\"0\" ServerMessageID=\"" + messageId + "\" ACKStatus=\"1\"/>";
        Log.d(TAG, "Send Message Read");
        sendMessage(Parameter.MSG_TYPE_REQUEST_MANUAL_ACK_NAK, xml);
    }

    /**
     * This message is sent by the client when the device receives a new message or file
     *
     * @param deviceMessageID This is the message ID of the newly received message on
     *                        the device. Sent by the client.
     */
    public void sendMsg_RecivedDeviceAck(long deviceMessageID) {
        // The roles are reversed compared with the server-side acks: ServerMessageID is 0 and the
        // device's own id is filled in, for example 7 gives DeviceMessageID="7".
        String xml = "<SmapACK ServerMessageID=\"0\" DeviceMessageID=\"" + (deviceMessageID) + "\" ACKStatus=\"1\"/>";
        Log.i(TAG, "Sending recived device ACK: " + xml);
        sendMessage(Parameter.MSG_TYPE_ACK_DEVICE_RECEVIED_ACK, xml);
    }

    /**
     * Acknowledges a received read receipt.
     *
     * @param deviceMessageID
     */
    public void sendMsg_RecivedReadAck(long deviceMessageID) {
        // Same body as the received-device ack; only the message type marks it as a read ack.
        String xml = "<SmapACK ServerMessageID=\"0\" DeviceMessageID=\"" + (deviceMessageID) + "\" ACKStatus=\"1\"/>";
        sendMessage(Parameter.MSG_TYPE_ACK_DEVICE_READ_ACK, xml);
    }

    /**
     * Acknowledges a received message response status.
     *
     * @param serverMessageID
     */
    public void sendMsg_ReceivedMessageResponseStatusAck(long serverMessageID) {
        // Uses the server id form, with DeviceMessageID fixed at 0.
        String xml = "<SmapACK DeviceMessageID=\"0\" ServerMessageID=\"" + serverMessageID + "\" ACKStatus=\"1\"/>";
        sendMessage(Parameter.MSG_TYPE_ACK_MESSAGE_RESPONSE_STATUS, xml);
    }

    public void sendMessageResponseStatus(String xml) {
        // The caller supplies the complete XML body; nothing is added or checked here.
        sendMessage(Parameter.MSG_TYPE_REQUEST_SEND_MESSAGE_RESPONSE_STATUS, xml);
    }

    public void sendMsg_changeStatus(int status) {
        // The integer is written as the element text, for example 2 gives <Status>2</Status>.
        // loggedInSuccessfully sends this right after a first login.
        String xml = "<Status>" + status + "</Status>";
        sendMessage(Parameter.MSG_TYPE_REQUEST_CHANGE_STATUS, xml);
        Log.d("TCPMan", "ChCh change status " + xml);
    }

    //send a request to the server to add a user to the contact list
    public void sendMsg_addUser(long sendeeID) {
        // The user id is placed in the userID attribute of a userRequest inside
        // addUserTeamRequest, the same wrapper that sendMsg_addTeam uses with a teamRequest.
        sendMessage(Parameter.MSG_TYPE_REQUEST_ADD_USER, "<addUserTeamRequest><userRequest userID=\""
                + sendeeID + "\" /></addUserTeamRequest>");
    }

    /**
     * Will send the request to the server to add a team to the contact list
     *
     * @param teamID
     */
    public void sendMsg_addTeam(long teamID) {

        // Shares the addUserTeamRequest wrapper with sendMsg_addUser; only the inner element and
        // attribute name (TeamID) differ.
        sendMessage(Parameter.MSG_TYPE_REQUEST_ADD_TEAM, "<addUserTeamRequest><teamRequest TeamID=\""
                + teamID + "\" /></addUserTeamRequest>");
    }

    public void sendMsg_deleteTeam(long teamID) {
        // Deletion uses a deleteUserTeamRequest wrapper and a separate message type from the add
        // request.
        sendMessage(Parameter.MSG_TYPE_REQUEST_DELETE_TEAM, "<deleteUserTeamRequest><teamRequest TeamID=\""
                + teamID + "\" /></deleteUserTeamRequest>");
    }

    public void sendMsg_deleteGroup(long personalGroupID) {
        // The double space before GroupID is ordinary whitespace inside an XML tag.
        sendMessage(Parameter.MSG_TYPE_DELETE_PERSONAL_GROUPS,
                "<deletePersonalGroup><group  GroupID=\"" + personalGroupID + "\" /></deletePersonalGroup>");
    }

    public void sendMsg_deleteUser(long userID) {
        // Mirrors sendMsg_deleteTeam with a userRequest element instead of teamRequest.
        sendMessage(Parameter.MSG_TYPE_REQUEST_DELETE_USER, "<deleteUserTeamRequest><userRequest userID=\""
                + userID + "\" /></deleteUserTeamRequest>");
    }


    public void sendMsg_deleteCloud(int cloudMessageID) {
        // The cloud message id goes into a single deleteMessageReq element.
        sendMessage(Parameter.MSG_TYPE_REQUEST_CLOUD_MESSAGE_REMOVE,
                "<deleteMessageReq cloudMessageID=\"" + cloudMessageID + "\" />");
    }


    public void sendMsg_fetchCloud() {
        // Always asks with cloudVersion 0; no stored version is read here.
        sendMessage(Parameter.MSG_TYPE_REQUEST_CLOUD_MESSAGE_FETCH,
                "<cloudRequest cloudVersion=\"0\" />");
    }


    public void sendMsg_fetchImage(String imageName) {
        // loggedInSuccessfully calls this to fetch the configured customer logo by name when no
        // local copy is found.
        sendMessage(Parameter.MSG_TYPE_FETCH_IMAGES,
                "<imagesRequest><image name=\"" + imageName + "\" /></imagesRequest>");
    }


    public void sendMsg_voipPush(long destinationUserID) {
        // The space before the equals sign is allowed whitespace in XML attribute syntax.
        String xml = "<sipCall userId =\"" + destinationUserID + "\" />";
        Log.d(TAG, xml);
        sendMessage(Parameter.MSG_TYPE_VOIP_PUSH, xml);
    }

    // Request for download personal groups
    public void sendMsg_fetchPersonalGroups() {
        // The request body is empty; the message type alone carries the request.
        sendMessage(Parameter.MSG_TYPE_REQUEST_FETCH_PERSONAL_GROUPS, "");
    }

    // Request for add new group
    public void sendMsg_addNewGroup(String requestXML) {
        // The caller builds the group XML; it is forwarded unchanged.
        sendMessage(Parameter.MSG_TYPE_ADD_NEW_PERSONAL_GROUPS, requestXML);
    }

    public void sendMsg_capabilities() {
        // Declares the same capability flags as the login request, except that taskCapable is true
        // here while login sends false.
        sendMessage(Parameter.MSG_TYPE_SEND_CAPABILITIES, "<capability textCapable = \"true\" voiceCapable = \"true\" " +
                "imageCapable = \"true\" videoCapable = \"false\"  attachmentCapable = \"true\" taskCapable = \"true\" />");
    }

    public void sendMsg_deviceInfo() {
        // The token is fetched asynchronously, so the device info is sent later from the
        // completion listener, after this method has returned. The listener is registered without
        // an executor, so it runs on the main thread, and sendMessage then moves the send onto a
        // background task.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                String re;
                if (task.isSuccessful()) {
                    re = task.getResult();
                } else {
                    re = null;
                }
                // A failed fetch or an empty token falls back to the Android ID. Only a real token
                // is stored under CloudIDFirebase, which login, code verification and password
                // reset later read back.
                if (re == null || re.isEmpty()) {
                    re = Util.getAndroidID();
                } else {
                    DbUtil.getDbUtil().setConfig("CloudIDFirebase", re);
                }
                String xml = "<deviceInfo deviceType=\"Android\" cloudPushId=\"" + re + "\"/>";
                Log.d("TCPMan", "Sending info " + xml);
                sendMessage(Parameter.MSG_TYPE_DEVICE_INFO, xml);
            }
        });
    }

    // Request for send group update
    public void sendMsg_UpdateGroup(String requestXML) {
        sendMessage(Parameter.MSG_TYPE_UPDATE_PERSONAL_GROUPS, requestXML);
    }

    public void sendMsg_fetchStoreAndForward() {
        sendMessage(Parameter.MSG_TYPE_REQUEST_STORE_AND_FORWARD_FETCH, "");
    }

    public void sendMsg_addToCloud(Message message) {

        // The destination is the sendee's user id when a sendee is set, otherwise the team's id,
        // so the message needs one of the two. The text is written with getText(true), and the ack
        // status and timestamp go in a trailing extraInfo element.
        String xml = "<addMessageReq><SmapSMS DeviceMessageID=\"" + message.getDeviceMessageID() + "\" ServerMessageID=\""
                + message.getServerMessageID() + "\" Priority=\"" + message.getPriority() + "\"> "
                + "<Source userID=\"" + message.getSender().getUserID() + "\" /> "
                + "<DestinationUser userID=\"" + (message.getSendee() != null ? message.getSendee().getUserID() : message.getTeamToSend().getId().longValue()) + "\" /> " +
                "<Content>" + message.getText(true) + "</Content> "
                + "</SmapSMS><extraInfo ackStatus=\"" + message.getACKstatus() + "\" Date=\"" + message.getTimestamp() + "\"/></addMessageReq>";

        Log.i(TAG, "xml for cloud is :" + xml);
        sendMessage(Parameter.MSG_TYPE_REQUEST_CLOUD_MESSAGE_ADD, xml);
    }

    /**
     * send a message to multiple targets; individuals or teams
     *
     * @param destinations list of destination contacts
     * @param message      info for message, except DeviceMessageID in destination node
     */
    public void sendMsg_messageToUsers(ArrayList<Row> destinations, Message message, String liveBStatus) {

        // The Source id comes from CurrentUser rather than from message.getSender(), while each
        // stored copy keeps message.getSender().
        final long SenderUserID = CurrentUser.getCurrentInstance().getUserID();
        long deviceMessageID = 0;
        // The opening SmapSMS tag and its shared attributes are built once, because every
        // destination goes into this single packet.
        StringBuilder xml = new StringBuilder(
                "<SmapSMS Priority=\"" + message.getPriority() + "\"");

        if (message.getImagePath() != null) {
            // The image file is read in full and Base64-encoded with the DEFAULT flag, which
            // inserts line breaks into the encoded text, and the result is placed inline as an
            // attribute.
            xml.append(" Image=\"" + Base64.encodeToString(Util.getBytesFromFile(message.getImagePath(),
                    ServiceSMAP.getService()), Base64.DEFAULT) + "\"");
        }
        if (message.getAudioPath() != null) {
            xml.append(" Voice=\"" + Base64.encodeToString(Util.getBytesFromFile(message.getAudioPath(),
                    ServiceSMAP.getService()), Base64.DEFAULT) + "\"");

        }
        // Written as false even when the server version is 3 or higher and the display-id message
        // type is chosen below.
        xml.append(" isDestinationDisplayId=\"false\"");

        // The LiveboardStatus attribute is added only when a status is given. The REGISTER check
        // on the asset path also reads this value.
        if (liveBStatus != null)
            xml.append(" LiveboardStatus=\"" + liveBStatus + "\"");

        // The "> " closes the SmapSMS start tag. Everything after it, destinations, asset blocks,
        // Content and Attachments, becomes child content.
        xml.append("> <Source userID=\"" + SenderUserID + "\" />");

        //  send a copy of message for each destination
        for (Row destinationNode : destinations) {
            // Reset for each destination, so the asset block below uses only this destination's
            // id, or 0 when the old team path stored the row itself.
            deviceMessageID = 0;
            // A fresh copy per destination keeps the per-destination sendee, team and message type
            // from leaking into the next iteration or back into the caller's message.
            Message message1 = new Message();
            message1.setInboxOutboxCloud(message.getInboxOutboxCloud());
            message1.setPriority(message.getPriority());

            // The stored copy keeps getText(false), while the Content sent after the loop uses
            // getText(true).
            message1.setText(message.getText(false));

            message1.setSendee(message.getSendee());
            message1.setSender(message.getSender());
            message1.setTeamToSend(message.getTeamToSend());

            message1.setAudioPath(message.getAudioPath());
            message1.setImagePath(message.getImagePath());
            message1.setAttachmentPath(message.getAttachmentPath());
            message1.setAsset(message.getAsset());
            // The PersonalGroup test runs before the Team test, so a row that passes both checks
            // is sent as a group with type 2 and never reaches the team branch.
            if (destinationNode instanceof User) {
                User user = (User) destinationNode;
                message1.setSendee(user);
                // The message types are 0 for a user, 2 for a personal group and 1 for a team.
                // sendMsg_message_withoutAddingToDB reads these same values to rebuild the
                // destination element.
                message1.setMessageType(0);
                // addOutboxMessage stores the copy and returns the id that is written into the
                // DeviceMessageID attribute.
                deviceMessageID = ServiceSMAP.getService().addOutboxMessage(message1);
                xml.append(" <DestinationUser userID=\""
                        + user.getUserID() + "\" DeviceMessageID=\""
                        + deviceMessageID + "\" />");

            } else if (destinationNode instanceof PersonalGroup) {
                message1.setTeamToSend((PersonalGroup) destinationNode);
                message1.setMessageType(2);
                deviceMessageID = ServiceSMAP.getService().addOutboxMessage(message1);
                xml.append(" <DestinationGroup groupID=\""
                        + ((Team) destinationNode).getId() + "\" DeviceMessageID=\""
                        + deviceMessageID + "\" />");

            } else if (destinationNode instanceof Team) {
                // Servers at version 2 or higher accept a team as one more destination inside this
                // packet. Older servers get a separate team packet from sendMsg_messageToTeam,
                // which stores its own row, so no destination element is added here for that team.
                if (ServiceSMAP.getService().getVersionType() >= 2) {
                    Team team = (Team) destinationNode;
                    message1.setTeamToSend(team);
                    message1.setMessageType(1);
                    deviceMessageID = ServiceSMAP.getService().addOutboxMessage(message1);
                    xml.append(" <DestinationTeam teamID=\""
                            + team.getId() + "\" DeviceMessageID=\""
                            + deviceMessageID + "\" />");
                } else {
                    sendMsg_messageToTeam((Team) destinationNode, message1);
                }
            }
            // The asset block is built per destination and appended right after that destination's
            // element, so in the packet, destinations and asset blocks follow each other in loop
            // order.
            if (message1.getAsset() != null) {

                StringBuilder assetDataXML = new StringBuilder();

                // The targetSystem preference chooses between the two asset XML layouts below;
                // when it is unset, the default value selects the first layout.
                String appType = AppContext.getInstance().getAppTypeSharedPreferences().getString("targetSystem", "Sams");

                if ("Sams".equalsIgnoreCase(appType)) {
                    // One Code element is made per barcode; an empty barcode list yields no Code
                    // elements. The result is used only by the non-reader layout.
                    StringBuilder codes = new StringBuilder();
                    for (String code : message1.getAsset().getBarcodes()) {
                        codes.append("<Code barcode=\"").append(code).append("\"/>");
                    }
                    // A reader asset gets TaskData without a task wrapper, and its description
                    // fills the location list.
                    if (message1.getAsset().isReader()) {
                        assetDataXML.append("<TaskData>")
                                .append("<TargetSystem name=\"Sams\"/>")
                                .append("<Reader identifier=\"")
                                .append(message1.getAsset().getIdentifier()).append("\"")
                                .append("displayName=\"").append(message1.getAsset().getDescription()).append("\"")
                                .append("<List fieldID=\"type\" displayName=\"Type\" title=\"Choose a Type\">")
                                .append("<Text fieldID=\"BLE\" ")
                                .append("display Name=\"BLE Gateway\" ")
                                .append("value=\"BLE Gateway\"/>")
                                .append("</List>")
                                .append("<List fieldID=\"Location\"").append("displayName=\"Location\"")
                                .append("title=\"Choose a Location\">")
                                .append("<Text fieldID=\"")
                                .append(message1.getAsset().getDescription()).append("\" ")
                                .append("displayName=\"").append(message1.getAsset().getDescription()).append("\" ")
                                .append("value=\"").append(message1.getAsset().getDescription()).append("\"/>")
                                .append("</List></Reader></TaskData>");
                    } else {
                        // The task element takes this destination's device id and the copy's
                        // timestamp, so its asset data can be matched to the stored row.
                        assetDataXML.append("<task id=\"" + deviceMessageID + "\" timestamp=\"" + message1.getTimestamp() + "\">")
                                .append("<data>")
                                .append("<TaskData");
                        // deviceFetchID is written only for a REGISTER status, in any letter case,
                        // and a non-zero fetch id; for example "register" and 17 add
                        // deviceFetchID="17". A null status simply fails the equalsIgnoreCase
                        // check.
                        if (("REGISTER".equalsIgnoreCase(liveBStatus)) && message1.getAsset().getDeviceFetchID() != 0) {
                            assetDataXML.append(" deviceFetchID=\"").append(message1.getAsset().getDeviceFetchID()).append("\" ");
                        }
                        // The three nested List elements give a type, then manufacturer, then
                        // model path, ending in a Text element for the model.
                        assetDataXML.append("><TargetSystem name=\"Sams\"/>")
                                .append("<Asset>")
                                .append(codes)
                                .append("<List fieldID=\"Type\">")
                                .append("<List fieldID=\"").append(message1.getAsset().getType()).append("\">")
                                .append("<List fieldID=\"").append(message1.getAsset().getManufacturer()).append("\">")
                                .append("<Text fieldID=\"").append(message1.getAsset().getModel()).append("\"/>")
                                .append("</List>")
                                .append("</List>")
                                .append("</List>")
                                .append("<Text fieldID=\"Estates Id\" value=\"")
                                .append(message1.getAsset().getTrustID()).append("\"/>")
                                .append("</Asset>")
                                .append("</TaskData>")
                                .append("</data>")
                                .append("</task>");
                    }
                } else {
                    assetDataXML.append(" <task id=\"" + deviceMessageID + "\" timestamp=\"" + message1.getTimestamp() + "\">");
                    assetDataXML.append(" <data>");
                    assetDataXML.append(" <TaskData>");
                    // In this layout the single barcode is used both as the epc attribute and as
                    // the code attribute.
                    assetDataXML.append(" <Asset epc=\"" + message1.getAsset().getBarcode()
                            + "\" assetName=\"" + message1.getAsset().getAssetName() + "\" code=\"" + message1.getAsset().getBarcode() + "\">");
                    assetDataXML.append(" <Store>" + message1.getAsset().getStore() + "</Store>");
                    assetDataXML.append(" <Category>" + message1.getAsset().getCategory() + "</Category>");
                    assetDataXML.append("</Asset>");
                    assetDataXML.append("</TaskData>");
                    assetDataXML.append("</data>");
                    assetDataXML.append("</task>");
                }
                // attach it to the message here (to be saved)
                message1.setAssetDataXML(assetDataXML.toString());
                DbUtil.getDbUtil().updateMessageAssetXML(deviceMessageID, assetDataXML.toString());
                xml.append(assetDataXML);
            }
        }

        // Content and any attachment are added once, after all destinations, and are shared by
        // every recipient.
        xml.append(" <Content>" + message.getText(true) + "</Content>");
        if (message.getAttachmentPath() != null) {
            // The attachment file is read in full and Base64-encoded; the fileName attribute
            // carries the whole path returned by getAttachmentPath.
            String fileData = Base64.encodeToString(Util.getBytesFromFile(message.getAttachmentPath(), ServiceSMAP.getService()), Base64.DEFAULT);
            xml.append("<Attachments>").append("<Attachment fileName=\"" + message.getAttachmentPath() + "\" fileData=\"" + fileData + "\"/>").append("</Attachments>");
        }
        xml.append("</SmapSMS>");
        // The message type follows the ServiceSMAP version: 3 or higher uses the display-id
        // variant, 2 uses the multiple-message type, and anything lower uses the user multiple
        // type. sendMsg_messageToUserOrGroupOrTeam and sendMsg_message_withoutAddingToDB use the
        // same version check.
        if (ServiceSMAP.getService().getVersionType() >= 3) {
            sendMessage(Parameter.MSG_TYPE_REQUEST_SEND_MESSAGE_VOICE_PIC_MSG_TO_SERVER_MULTIPLE_TO_DISPLAY_ID, xml.toString());
        } else if (ServiceSMAP.getService().getVersionType() >= 2) {
            sendMessage(Parameter.MSG_TYPE_REQUEST_SEND_MESSAGE_VOICE_PIC_MSG_TO_SERVER_MULTIPLE, xml.toString());
        } else {
            sendMessage(Parameter.MSG_TYPE_REQUEST_SEND_USER_VOICE_PIC_MSG_TO_SERVER_MULTIPLE, xml.toString());

        }
        // The toast appears once the send has been started. From the main thread the send may
        // still be running in the background, so the toast does not confirm delivery.
        if (ServiceSMAP.getLoginState() != ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) { //don't send tos if user is offline
            MainActivity.getInstance().showToast(R.string.message_sent);
        }
    }

    /**
     * send a message to a single user, personal group or team
     *
     * @param destination
     * @param message
     * @return the device message ID of the stored outbox message, or 0 if none was stored here
     */
    public long sendMsg_messageToUserOrGroupOrTeam(Row destination,
                                                   Message message,
                                                   String liveboardStatus) {

        // Builds the same packet as sendMsg_messageToUsers for a single destination. The copy
        // carries no attachment or asset, and no asset block or Attachments element is written.
        final long SenderUserID = CurrentUser.getCurrentInstance().getUserID();
        long deviceMessageID = 0;
        StringBuilder xml = new StringBuilder(
                "<SmapSMS Priority=\"" + message.getPriority() + "\"");

        if (message.getImagePath() != null) {
            xml.append(" Image=\"" + Base64.encodeToString(Util.getBytesFromFile(message.getImagePath(),
                    ServiceSMAP.getService()), Base64.DEFAULT) + "\"");
        }
        if (message.getAudioPath() != null) {
            xml.append(" Voice=\"" + Base64.encodeToString(Util.getBytesFromFile(message.getAudioPath(),
                    ServiceSMAP.getService()), Base64.DEFAULT) + "\"");

        }
        xml.append(" isDestinationDisplayId=\"false\"");
        // The attribute is written only for a non-null status; a null one is just logged.
        if (liveboardStatus != null) {
            xml.append(" LiveboardStatus=\"" + liveboardStatus + "\"");
        } else {
            Log.d(TAG, " livB is null");
        }
        xml.append("> <Source userID=\"" + SenderUserID + "\" />");

        // Unlike the multi-destination copy, this one leaves out the attachment path and the
        // asset.
        Message message1 = new Message();
        message1.setInboxOutboxCloud(message.getInboxOutboxCloud());
        message1.setPriority(message.getPriority());

        message1.setText(message.getText(false));

        message1.setSendee(message.getSendee());
        message1.setSender(message.getSender());
        message1.setTeamToSend(message.getTeamToSend());

        message1.setAudioPath(message.getAudioPath());
        message1.setImagePath(message.getImagePath());

        // The PersonalGroup test comes before the Team test for the same reason as in
        // sendMsg_messageToUsers.
        if (destination instanceof User) {
            User user = (User) destination;
            message1.setSendee(user);
            message1.setMessageType(0);
            deviceMessageID = ServiceSMAP.getService().addOutboxMessage(message1);
            xml.append(" <DestinationUser userID=\""
                    + user.getUserID() + "\" DeviceMessageID=\""
                    + deviceMessageID + "\" />");

        } else if (destination instanceof PersonalGroup) {
            message1.setTeamToSend((PersonalGroup) destination);
            message1.setMessageType(2);
            deviceMessageID = ServiceSMAP.getService().addOutboxMessage(message1);
            xml.append(" <DestinationGroup groupID=\""
                    + ((Team) destination).getId() + "\" DeviceMessageID=\""
                    + deviceMessageID + "\" />");

        } else if (destination instanceof Team) {
            // On older servers the team path stores its own row inside sendMsg_messageToTeam, so
            // deviceMessageID stays 0 and 0 is returned, as the javadoc states.
            if (ServiceSMAP.getService().getVersionType() >= 2) {
                Team team = (Team) destination;
                message1.setTeamToSend(team);
                message1.setMessageType(1);
                deviceMessageID = ServiceSMAP.getService().addOutboxMessage(message1);
                xml.append(" <DestinationTeam teamID=\""
                        + team.getId() + "\" DeviceMessageID=\""
                        + deviceMessageID + "\" />");
            } else {
                sendMsg_messageToTeam((Team) destination, message1);
            }
        }

        // The text is sent with getText(true), while the stored copy keeps getText(false).
        xml.append(" <Content>" + message.getText(true) + "</Content> ");


        xml.append("</SmapSMS>");
        if (ServiceSMAP.getService().getVersionType() >= 3) {
            sendMessage(Parameter.MSG_TYPE_REQUEST_SEND_MESSAGE_VOICE_PIC_MSG_TO_SERVER_MULTIPLE_TO_DISPLAY_ID, xml.toString());
        } else if (ServiceSMAP.getService().getVersionType() >= 2) {
            sendMessage(Parameter.MSG_TYPE_REQUEST_SEND_MESSAGE_VOICE_PIC_MSG_TO_SERVER_MULTIPLE, xml.toString());
        } else {
            sendMessage(Parameter.MSG_TYPE_REQUEST_SEND_USER_VOICE_PIC_MSG_TO_SERVER_MULTIPLE, xml.toString());

        }
        if (ServiceSMAP.getLoginState() != ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) { //don't send toast if user is offline
            MainActivity.getInstance().showToast(R.string.message_sent);
        }
        // For a user, group or newer-server team, this is the id that addOutboxMessage returned
        // and that appears in the destination element.
        return deviceMessageID;
    }

    public void sendMsg_message_withoutAddingToDB(Message message) {

        // Resends an already stored message under its own DeviceMessageID and messageType, without
        // creating new outbox rows in the user and group cases.
        final long SenderUserID = CurrentUser.getCurrentInstance().getUserID();
        StringBuilder xml = new StringBuilder(
                "<SmapSMS Priority=\"" + message.getPriority() + "\"");

        if (message.getImagePath() != null) {
            xml.append(" Image=\"" + Base64.encodeToString(Util.getBytesFromFile(message.getImagePath(),
                    ServiceSMAP.getService()), Base64.DEFAULT) + "\"");
        }
        if (message.getAudioPath() != null) {
            xml.append(" Voice=\"" + Base64.encodeToString(Util.getBytesFromFile(message.getAudioPath(),
                    ServiceSMAP.getService()), Base64.DEFAULT) + "\"");

        }
        // Reuses the asset XML that sendMsg_messageToUsers saved onto the message and into the
        // database.
        if (message.getAssetDataXML() != null) {
            xml.append(message.getAssetDataXML());
        }
        xml.append("> <Source userID=\"" + SenderUserID + "\" />");

        // Type 1 means a team and type 2 a personal group; any other value, including 0, is
        // treated as a user and needs a non-null sendee.
        if (message.getMessageType() == 1) {
            // On servers below version 2, the team case goes through sendMsg_messageToTeam, which
            // stores a new outbox row and sends its own packet.
            if (ServiceSMAP.getService().getVersionType() >= 2)
                xml.append(" <DestinationTeam teamID=\"" + message.getTeamToSend().getId() + "\" DeviceMessageID=\"" + message.getDeviceMessageID() + "\" />");
            else
                sendMsg_messageToTeam(message.getTeamToSend(), message);
        } else if (message.getMessageType() == 2) {

            // For a group, the id is read through getTeamToSend, the same field the send paths set
            // for personal groups.
            xml.append(" <DestinationGroup groupID=\"" + message.getTeamToSend().getId() + "\" DeviceMessageID=\"" + message.getDeviceMessageID() + "\" />");
        } else {
            xml.append(" <DestinationUser userID=\"" + message.getSendee().getUserID() + "\" DeviceMessageID=\"" + message.getDeviceMessageID() + "\" />");
        }
        xml.append(" <Content>" + message.getText(true) + "</Content> "
                + "</SmapSMS>");
        if (ServiceSMAP.getService().getVersionType() >= 3) {
            sendMessage(Parameter.MSG_TYPE_REQUEST_SEND_MESSAGE_VOICE_PIC_MSG_TO_SERVER_MULTIPLE_TO_DISPLAY_ID, xml.toString());
        } else if (ServiceSMAP.getService().getVersionType() >= 2) {
            sendMessage(Parameter.MSG_TYPE_REQUEST_SEND_MESSAGE_VOICE_PIC_MSG_TO_SERVER_MULTIPLE, xml.toString());
        } else {
            sendMessage(Parameter.MSG_TYPE_REQUEST_SEND_USER_VOICE_PIC_MSG_TO_SERVER_MULTIPLE, xml.toString());

        }

        // The toast is shown even when the login state is offline, which the other message senders
        // check first.
        MainActivity.getInstance().showToast(R.string.message_sent);
    }

    public void sendMsg_messageToTeam(Team destinationTeam, Message mmessage) {

        final long SenderUserID = CurrentUser.getCurrentInstance().getUserID();

        // The caller's message object is changed here: its type becomes 1 and its team is set, so
        // the caller sees both changes.
        mmessage.setMessageType(1);
        mmessage.setTeamToSend(destinationTeam);
        // The row is stored before the XML is built, because the returned id goes into the SmapSMS
        // start tag itself rather than into a destination element.
        long deviceMessageID = ServiceSMAP.getService().addOutboxMessage(mmessage);

        String xml = "<SmapSMS " + " DeviceMessageID=\"" + deviceMessageID + "\" Priority=\"" + mmessage.getPriority() + "\"";
        if (mmessage.getImagePath() != null) {
            xml = xml + " Image=\"" + Base64.encodeToString(Util.getBytesFromFile(mmessage.getImagePath(),
                    ServiceSMAP.getService()), Base64.DEFAULT) + "\"";
        }
        if (mmessage.getAudioPath() != null) {
            xml = xml + " Voice=\"" + Base64.encodeToString(Util.getBytesFromFile(mmessage.getAudioPath(),
                    ServiceSMAP.getService()), Base64.DEFAULT) + "\"";

        }
        xml = xml + ">";
        // This team format names the team with a TeamID attribute and no DeviceMessageID, unlike
        // the teamID attribute in the multi-destination packets.
        sendMessage(Parameter.MSG_TYPE_REQUEST_SEND_TEAM_MSG_TO_SERVER, xml
                + " <Source userID=\"" + SenderUserID + "\" /> <DestinationTeam TeamID=\"" + destinationTeam.getId() + "\"  /> <Content>" + mmessage.getText(true) + "</Content> "
                + "</SmapSMS>");

        if (ServiceSMAP.getLoginState() != ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) //don't send toast if user is offline
            MainActivity.getInstance().showToast(R.string.message_sent);
    }

    public void sendMsg_request_search_users(String name) {

        // Only the first-name field is filled and it is escaped; surname and position are sent
        // empty.
        sendMessage(Parameter.MSG_TYPE_REQUEST_SEARCH_USER, "<queryUserTeam><queryUser queryFirstName=\""
                + escapeXmlAttribute(name) + "\" querySurName=\"\" " + "queryPosition=\"\"/></queryUserTeam>");
    }


    public void sendMsg_request_search_teams(String teamsName) {

        // The team name is escaped before it is placed between the attribute's quotes.
        sendMessage(Parameter.MSG_TYPE_REQUEST_SEARCH_TEAM, "<queryUserTeam><queryTeam queryTeamName=\""
                + escapeXmlAttribute(teamsName) + "\" /></queryUserTeam>");
    }

    /**
     * Replaces the five XML special characters with their entities, so a value can sit inside a
     * double-quoted attribute. For example, a"b&c becomes a&quot;b&amp;c. A null input returns
     * null, which string concatenation then writes as the text "null".
     */
    private static String escapeXmlAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * login to SMAP.
     *
     * @param userName The user name that user types.
     * @param password The password that user types.
     */
    public void login(String userName, String password) {
        Log.i("TCP", "login");

        String deviceID;
        // The Android ID is both the deviceID attribute and the fallback push id.
        deviceID = Util.getAndroidID();

        String cloudPushId;
        // Any exception while reading the stored token is treated the same as a missing token.
        try {
            cloudPushId = DbUtil.getDbUtil().getStringConfig("CloudIDFirebase");

            Log.d("VVVVV", "got from db " + cloudPushId);
        } catch (Exception e) {
            Log.e(TAG, "error getting firebase id");
            cloudPushId = null;
        }
        // A missing or empty stored token falls back to the device id, as in sendMsg_deviceInfo.
        if (cloudPushId == null || cloudPushId.isEmpty()) {
            cloudPushId = deviceID;
        }

        Log.d("VVVVV", "cloudpushid is " + cloudPushId);

        // -1 from getLongConfig is treated as unset and becomes 0. Here the value is only logged:
        // the login request below always sends configTimestamp 0, while the verification and reset
        // requests send the stored value.
        long configTimestamp1 = DbUtil.getDbUtil().getLongConfig("configTimestamp");
        if (configTimestamp1 == -1)
            configTimestamp1 = 0;
        Log.d("TCPMan", "configTimestamp 1 " + configTimestamp1);
        // Becomes the reconnecting attribute, telling the server whether this device has logged in
        // before.
        boolean isAlreadyLoggedIn_b = DbUtil.getDbUtil().getBoolConfig("wasLoggedInBefore");

        Log.d("TCPMan", "configTimestamp is " + 0L);
        // Only the language code is sent, for example "en", not the display name that is logged.
        String deviceLanguage = Locale.getDefault().getLanguage();
        Log.d("TCPMan", "device language is " + Locale.getDefault().getDisplayLanguage() + " and we send to server " + deviceLanguage);
        // Login always declares taskCapable false, while sendMsg_capabilities declares it true.
        String taskCapable = String.valueOf(false);
        Log.d("TCPMan", "taskCapable is " + taskCapable);
        // The user name and password are escaped; the other values are placed between their quotes
        // as they are.
        String UserloginRequest =
                "<UserLoginRequest reconnecting=\"" + isAlreadyLoggedIn_b + "\" userName=\"" + escapeXmlAttribute(userName) + "\" password= \"" + escapeXmlAttribute(password) + "\" deviceID =\"" + deviceID + "\" deviceType=\"Android\""
                        + " appType=\"AppearCrew\" "
                        + "cloudPushId=\"" + cloudPushId + "\""
                        + "  configTimestamp = \"" + 0 + "\" "
                        + " textCapable = \"true\" voiceCapable = \"true\" imageCapable = \"true\" videoCapable = \"false\" " +
                        " attachmentCapable = \"true\" taskCapable = \"" + taskCapable + "\" "
                        + "locale = \"" + deviceLanguage + "\""
                        + "   appVersion = \"1.1.0.2\""
                        + "/>";
        // Goes through loginRequest rather than sendMessage, so the sequence number is reset and
        // the login state is updated there.
        loginRequest(UserloginRequest);
    }

    public void sendCodeVerificationRequest(String flowId, String verificationCode) {

        String deviceID;
        // Uses the same device id and push id fallback as login.
        deviceID = Util.getAndroidID();


        String cloudPushId;
        try {
            cloudPushId = DbUtil.getDbUtil().getStringConfig("CloudIDFirebase");

        } catch (Exception e) {
            Log.e(TAG, "error getting firebase id");
            cloudPushId = null;
        }
        if (cloudPushId == null || cloudPushId.isEmpty()) {
            cloudPushId = deviceID;
        }


        long configTimestamp1 = DbUtil.getDbUtil().getLongConfig("configTimestamp");
        if (configTimestamp1 == -1)
            configTimestamp1 = 0;
        String deviceLanguage = Locale.getDefault().getLanguage();

        String taskCapable = String.valueOf(false);
        // Uses the same UserLoginRequest element as login, but with flowId and verificationCode in
        // place of the user name and password. Both are escaped, and the reconnecting attribute is
        // left out.
        String UserloginRequest =
                "<UserLoginRequest flowId=\"" + escapeXmlAttribute(flowId) + "\" verificationCode= \"" + escapeXmlAttribute(verificationCode) + "\" deviceID =\"" + deviceID + "\" deviceType=\"Android\""
                        + " appType=\"AppearCrew\" "
                        + "cloudPushId=\"" + cloudPushId + "\""
                        + "  configTimestamp = \"" + configTimestamp1 + "\" "
                        + " textCapable = \"true\" voiceCapable = \"true\" imageCapable = \"true\" videoCapable = \"false\" " +
                        " attachmentCapable = \"true\" taskCapable = \"" + taskCapable + "\" "
                        + "locale = \"" + deviceLanguage + "\""
                        + "   appVersion = \"1.1.0.2\""
                        + "/>";
        Log.d(TAG, "sendVerificationCode");
        // Sent through sendMessage with its own type, so unlike login it neither resets the
        // sequence number nor changes the login state.
        sendMessage(Parameter.MSG_TYPE_CODE_VERIFICATION_REQUEST, UserloginRequest);
    }



    public void sendSendVerificationCodeRequest(String flowId, int targetId) {
        Log.d(TAG, "sendVerificationCodeRequest " + targetId);
        // The JSON is built by string concatenation: the flow id goes between quotes as it is, and
        // the target id as a bare number. For example, flowId "f1" and targetId 3 give {"flowId":
        // "f1", "targetId": 3}.
        String request = "{\"flowId\": \"" + flowId + "\", \"targetId\": " + targetId + "}";
        Log.d(TAG, "sending message 153: " + request);
        sendMessage(Parameter.MSG_TYPE_SEND_VERIFICATION_CODE_REQUEST, request);
    }

    public void sendAccountRecoveryRequest(String username) {
        Log.d(TAG, "sendAccountRecoveryRequest " + username);
        // The user name goes into the JSON string as it is, next to the fixed appType value.
        String request = "{\"appType\": \"AppearCrew\", \"username\": \"" + username + "\"}";
        Log.d(TAG, "sending message 155: " + request);
        sendMessage(Parameter.MSG_TYPE_ACCOUNT_RECOVERY_REQUEST, request);
    }


    public void sendResetPasswordRequest(String flowId, String password) {
        Log.d(TAG, "sendResetPasswordRequest");

        String deviceID;
        deviceID = Util.getAndroidID();


        String cloudPushId;
        try {
            cloudPushId = DbUtil.getDbUtil().getStringConfig("CloudIDFirebase");

        } catch (Exception e) {
            Log.e(TAG, "error getting firebase id");
            cloudPushId = null;
        }
        if (cloudPushId == null || cloudPushId.isEmpty()) {
            cloudPushId = deviceID;
        }


        long configTimestamp1 = DbUtil.getDbUtil().getLongConfig("configTimestamp");
        if (configTimestamp1 == -1)
            configTimestamp1 = 0;
        String deviceLanguage = Locale.getDefault().getLanguage();

        String taskCapable = String.valueOf(false);
        // Same element shape as the verification request, with an escaped password in place of the
        // code.
        String UserloginRequest =
                "<UserLoginRequest flowId=\"" + escapeXmlAttribute(flowId) + "\" password= \"" + escapeXmlAttribute(password) + "\" deviceID =\"" + deviceID + "\" deviceType=\"Android\""
                        + " appType=\"AppearCrew\" "
                        + "cloudPushId=\"" + cloudPushId + "\""
                        + "  configTimestamp = \"" + configTimestamp1 + "\" "
                        + " textCapable = \"true\" voiceCapable = \"true\" imageCapable = \"true\" videoCapable = \"false\" " +
                        " attachmentCapable = \"true\" taskCapable = \"" + taskCapable + "\" "
                        + "locale = \"" + deviceLanguage + "\""
                        + "   appVersion = \"1.1.0.2\""
                        + "/>";

        Log.d(TAG, "sending message 157");
        sendMessage(Parameter.MSG_TYPE_RESET_PASSWORD_REQUEST, UserloginRequest);
    }

    /**
     * Send the login request to server. This request will be encrypted by a session key.
     * @param message the login request
     */
    public void loginRequest(String message) {
        Log.i("LoginRequest", "entered");
        // Every login attempt restarts the shared sequence counter at 1; each later send through
        // sendTCPMessage then adds one, so the first message after login carries 2.
        ServiceSMAP.setSequenceNumber(1);
        // With no session, this method asks for one and returns without sending anything. The
        // caller has to call login again once gotSessionCreated reports the new session.
        if (session != null) {
            int sessionID = session.getSessionId();
            byte[] sessionKey = session.getSessionKey();
            byte[] macKey = session.getMacKey();

            // A session id of -1 or a missing key means the key exchange has not finished; the
            // request is then dropped without changing the login state.
            if (sessionID != -1 && sessionKey != null && macKey != null) {
                SecurePacket data = Cryptography.constructSecurePacket(sessionID, Parameter.MSG_TYPE_REQUEST_LOGIN, message, sessionKey, macKey);
                if (data != null) {
                    service.sendPacket(data);
                    // LOGIN_REQUESTED is set only after a packet was actually built and handed to
                    // the client.
                    ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGIN_REQUESTED);
                }
            }
        } else {
            Log.d(TAG, "Login request but session is null - creating new one ");
            initialSessionKeyRequest();
            return;
        }
        Log.i("LoginRequest", "endMethod AAAA");
    }

    /**
     * Called after the session key is created; notifies the service and the UI.
     */
    public void gotSessionCreated() {
        // The service is told first, then the optional UI listener.
        ServiceSMAP.getService().gotSessionCreated();

        if (this.loginForm != null) {
            // notify to the UI that the session key has created through the callback event.
            this.loginForm.gotSessionCreated();
        }
    }

    /**
     * Login success.
     */
    public void loggedInSuccessfully() {
        Log.i(TAG, "In login successfully ");
        // The state is set to LOGGED_IN before anything else, so the store-and-forward fetch and
        // other sends that follow run as a logged-in client.
        ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_IN);
        // check if there is something sent to the device while the device was offline.
        sendMsg_fetchStoreAndForward();
        String customerLogo = DbUtil.getDbUtil().getStringConfig("customerLogo");
        // The logo is fetched only when a name is configured, no bundled drawable has that name
        // (getIdentifier returns 0 when none exists) and the database has no stored path for it.
        if (customerLogo != null && !customerLogo.equals("") && ServiceSMAP.getService().getResources().getIdentifier(customerLogo, "drawable", ServiceSMAP.getService().getPackageName()) == 0) { //last condition - make sure we only fetch if we don't have it
            String logo = DbUtil.getDbUtil().getImagePath(customerLogo);
            Log.d(TAG, "Customer Logo " + customerLogo);
            if (logo.isEmpty()) {
                Log.d(TAG, "Fetching logo" + customerLogo);
                sendMsg_fetchImage(customerLogo);
            }
        }


        ServiceSMAP.getService().loggedInSuccessfully();
        // A login started from the login screen notifies it and drops the listener, then sends
        // status 2 and event "203". Because publishEvent is called with true, these become the
        // stored current availability.
        if (loginForm != null) {
            loginForm.loggedInSuccessfully();
            loginForm = null;

            getTcpManager().sendMsg_changeStatus(2);

            getTcpManager().sendMsg_publishEvent("203", "On Duty", true);//always send on duty on login

        } else {
            // A reconnect without a login listener sends the stored availability again. If nothing
            // was stored, the values may be null, and JSONObject.put with a null value leaves that
            // key out.
            String status = DbUtil.getDbUtil().getStringConfig("currentAvailabilityStatus");
            String event = DbUtil.getDbUtil().getStringConfig("currentAvailabilityEvent");
            getTcpManager().sendMsg_publishEvent(status, event, true);
        }
    }

    /**
     * request the server's config
     */
    private void sendMsg_fetchConfig() {
        // -1 means no stored timestamp and is sent as 0. For example, a stored 1700 gives
        // <configTimestamp>1700</configTimestamp>.
        long configTimestamp = DbUtil.getDbUtil().getLongConfig("configTimestamp");
        if (configTimestamp == -1) configTimestamp = 0;
        Log.d(TAG, "configTimestamp " + configTimestamp);
        sendMessage(Parameter.MSG_TYPE_FETCH_CONFIG, "<configRequest><config><configTimestamp>" + configTimestamp + "</configTimestamp></config></configRequest>");
    }

    public void sendMsg_publishEvent(String status, String event, boolean sendToIpc) {
        Log.d(TAG, "sendMsg_publishEvent " + event);
        // The result has the form {"Event":{"ipcStatus":status,"event":event,"sendToIPC":true}};
        // the sendToIPC field in the JSON is written as true whatever the argument is.
        JSONObject request = new JSONObject();
        JSONObject req = new JSONObject();
        try {
            req.put("ipcStatus", status);
            req.put("event", event);
            req.put("sendToIPC", true);
            request.put("Event", req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "BBBA " + request.toString());
        sendMessage(Parameter.MSG_TYPE_PUBLISH_EVENT, request.toString());
        // the flag only controls whether the availability is stored locally
        if (sendToIpc) {
            DbUtil.getDbUtil().setConfig("currentAvailabilityStatus", status);
            DbUtil.getDbUtil().setConfig("currentAvailabilityEvent", event);
        }
    }


    public void sendMsg_dataFetch(int requestId, String barcode) {
        // The XML sits inside a JSON string, so its quotes are escaped twice. For example,
        // requestId 5 and barcode ABC give {"DataFetch":{"msgType":6, "data": "<TaskData
        // deviceFetchID=\"5\" barcode=\"ABC\" fieldID=\"\" isLookup=\"true\"/>"}}.
        String request = "{\"DataFetch\":{\"msgType\":6, \"data\": \"<TaskData deviceFetchID=\\\"" + requestId + "\\\" barcode=\\\"" + barcode + "\\\" fieldID=\\\"\\\" isLookup=\\\"true\\\"/>\"}}";
        Log.d(TAG, "sending data fetch: " + request);
        sendMessage(Parameter.MSG_TYPE_DATA_FETCH, request);
    }

    public void sendMsg_dataFetchFieldID(int requestId, String fieldId) {
        // The mirror of sendMsg_dataFetch: barcode is left empty and fieldID is filled, with the
        // same double escaping.
        String request = "{\"DataFetch\":{\"msgType\":6, \"data\": \"<TaskData deviceFetchID=\\\""
                + requestId + "\\\" barcode=\\\"" + "\\\" fieldID=\\\"" + fieldId + "\\\" isLookup=\\\"true\\\"/>\"}}";

        Log.d(TAG, "sending data fetch: " + request);
        sendMessage(Parameter.MSG_TYPE_DATA_FETCH, request);
    }

    /**
     * Notifies the service, then the login screen through its static instance if one exists, not
     * through the loginForm listener.
     */
    public void serverBusy() {
        Log.i(TAG, "TCPConnectionManager :: serverBusy");
        ServiceSMAP.getService().serverBusy();
        if (LoginActivity.getLoginActivity() != null)  { //check that we are in the login activity
            LoginActivity.getLoginActivity().serverBusy();
        }
    }

    public void loginFailed(int errorCode) {

        // The loginForm listener is kept after a failure, so a retry from the same screen still
        // gets its callbacks.
        ServiceSMAP.getService().loginFailed(errorCode);
        if (loginForm != null) {
            loginForm.loginFailed(errorCode);
        }

    }

    /**
     * Runs the same steps as sendTCPMessage on the calling thread, without the background hop of
     * sendMessage; only logout uses it.
     */
    private void sendMessageInForeground(short msgType, String msg) {
        Log.d("SendMessage", "entered");
        try {
            boolean hasNetwork = service.isNetworkAvailable();
            if (hasNetwork) {
                // The counter goes up whenever network is reported, even if no packet ends up
                // being sent below.
                ServiceSMAP.setSequenceNumber(ServiceSMAP.getSequenceNumber() + 1);
                // The check depends on the declaration order of LoginState: every state declared
                // before SESSION_REQUESTED counts as too early. Reordering that enum changes this
                // behaviour.
                if (ServiceSMAP.getLoginState().ordinal() < ServiceSMAP.LoginState.SESSION_REQUESTED.ordinal()) {
                    Log.d("TCP", "Error sendMessage " + msg + ". breaking out only");
                    Log.d(TAG, "TCP bad message :: calling lostConnection false");
                    service.close();
                }
                // The session has to be non-null here. Any exception thrown in this block, a null
                // session included, is caught below, and the message is then only logged.
                int sessionID = session.getSessionId();
                byte[] sessionKey = session.getSessionKey();
                byte[] macKey = session.getMacKey();

                if (sessionID != -1 && sessionKey != null && macKey != null) {
                    SecurePacket data = Cryptography.constructSecurePacket(sessionID, msgType, msg, sessionKey, macKey);
                    if (data != null) {
                        service.sendPacket(data);
                    }
                }
            } else { //offline sending
                // Offline, the message is not queued here; the only effect is that the login state
                // moves to LOGGED_IN_OFFLINE, and it is set only if it is not already that value.
                Log.i(TAG, "ABCD  no network.  In send message TCP class");
                if (ServiceSMAP.getLoginState() != ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) {
                    ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_IN_OFFLINE);

                }
            }
        } catch (Exception e) {
            Log.e("TCPMan", "Exception while send a message out");
            e.printStackTrace();
        }
    }

    public void sendMessage(final short msgType, final String msg) {
        // Comparing the current thread's looper with the main looper tells whether this call runs
        // on the UI thread.
        boolean isUIThread = Looper.myLooper() == Looper.getMainLooper();
        Log.d("SendMessage", "entered - On main thread: " + isUIThread);

        if (isUIThread) {
            // Main-thread calls are sent from an AsyncTask on THREAD_POOL_EXECUTOR. That pool can
            // run several tasks at once, so this method does not fix the order between sends made
            // from the main thread.
            new AsyncTask<Void, Void, Boolean>() { //send message via background thread to not freeze UI
                @Override
                protected void onPreExecute() {

                }
                @Override
                protected Boolean doInBackground(Void... params) {

                    sendTCPMessage(msgType, msg);
                    // Always returns null, so onPostExecute logs a result of null.
                    return null;
                }

                @Override
                protected void onPostExecute(Boolean response) {
                    Log.d(TAG, "finished sending TCP message in background - result " + response);

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Off the main thread the send runs directly, and the caller waits until the packet is
            // handed to the client.
            sendTCPMessage(msgType, msg);
        }
    }


    /**
     * Send the message to server. If no session has been requested yet, close the connection.
     * @param msgType the message type to sent to server
     * @param msg the message body
     */
    private void sendTCPMessage(short msgType, String msg) {
        try {
            Log.d(TAG, "entered do in background");
            boolean hasNetwork = service.isNetworkAvailable();
            if (hasNetwork) {
                // The sequence counter is shared through ServiceSMAP and reset to 1 by
                // loginRequest.
                ServiceSMAP.setSequenceNumber(ServiceSMAP.getSequenceNumber() + 1);
                // no session requested yet, close the connection to server.
                if (ServiceSMAP.getLoginState().ordinal() < ServiceSMAP.LoginState.SESSION_REQUESTED.ordinal()) {
                    Log.d("TCP", "Error sendMessage " + msg + ". breaking out only");
                    Log.d(TAG, "TCP bad message :: calling lostConnection false");
                    // Relies on the same LoginState declaration order as sendMessageInForeground.
                    service.close();
                }
                int sessionID = session.getSessionId();
                byte[] sessionKey = session.getSessionKey();
                byte[] macKey = session.getMacKey();

                // Same readiness check as loginRequest: a valid id and both keys are required,
                // otherwise nothing is sent.
                if (sessionID != -1 && sessionKey != null && macKey != null) {
                    SecurePacket data = Cryptography.constructSecurePacket(sessionID, msgType, msg, sessionKey, macKey);
                    if (data != null) {
                        service.sendPacket(data);
                    }
                }
            } else { //offline sending
                Log.i(TAG, "ABCD  no network.  In send message TCP class");
                // The offline state is set only once; repeated offline sends leave it as it is.
                if (ServiceSMAP.getLoginState() != ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) {
                    ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_IN_OFFLINE);
                }
            }
        } catch (Exception e) {
            Log.e("TCPMan", "Exception while send a message out");
            e.printStackTrace();
        }
    }


    /**
     * Check if the TCP connection is connected, logged in and the network is available.
     * @return the status.
     */
    public boolean isConnect() {
        // Returns true only when a client exists, it is not done, it reports a connection, a
        // session exists and is logged in, and the client reports network; any missing part gives
        // false.
        if (this.service != null && !this.service.isDone() && this.service.isConnect()) {
            if (this.session != null && this.session.isLogin() && this.service.isNetworkAvailable()) {
                return true;
            }
        }
        return false;
    }


    /**
     * The callback event for connection login activity.
     */
    public interface TCPConnectionManagerCallback {
        /**
         * Login success. Notify the login activity to start the {@code MainActivity}.
         */
        void loggedInSuccessfully();

        /**
         * Notify the login activity that the session was created.
         */
        void gotSessionCreated();

        /**
         * Notify the login activity to show login failed message box.
         */
        void loginFailed(int errorCode);

        /**
         * Notify the login activity to show server busy message box.
         */
        void serverBusy();
    }

    public void setLoginForm(TCPConnectionManagerCallback loginForm) {
        // loggedInSuccessfully clears this listener, so it has to be set again before each login
        // that the UI should hear about.
        this.loginForm = loginForm;
    }

    public void setSocketTimeout(int timeout) {
        // Forwarded to the current client, so connect must have run first.
        this.service.setTimeout(timeout);
    }
}
