/*
 * Dispatches each secure packet from the server for one Session. On the key-exchange reply it
 * derives the session keys; after that it decrypts and checks application messages and routes them
 * by type to XmlUtil parsers, the connection manager, the activity or the service. Which path a
 * packet takes depends only on whether the session id is still -1, so processOnSessionRequest,
 * which sets that id, moves the Session from one path to the other. Handlers that change contacts,
 * teams or groups usually finish by storing an update time through setContactsLastUpdatedEntry.
 * Any exception raised while a packet is handled is caught and logged, so a bad packet is dropped
 * and never reaches the caller.
 */
package com.solletia.service.tcp;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.appearcrew.R;
import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.MainActivity;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.service.tcp.datagram.SecurePacket;
import com.solletia.service.tcp.datagram.SmartAppPacket;
import com.solletia.util.Cryptography;
import com.solletia.util.DbUtil;
import com.solletia.util.KeyUtil;
import com.solletia.util.Util;
import com.solletia.util.XmlUtil;

import java.math.BigInteger;
import java.util.Date;

public class TCPProcessor {
    private static final String TAG = "TCPProcessor";
    /**
     * Used to close the connection, report login results, report a finished key exchange and
     * signal a busy server.
     */
    private TCPConnectionManager tcpConnectionManager;

    public TCPProcessor(TCPConnectionManager tcpConnectionManager) {
        this.tcpConnectionManager = tcpConnectionManager;
    }

    /**
     * Checks run in this order: the session must be non-null, the outer packet type must fit the
     * session state, decryption must yield a packet with sdcm 0, and the payload must decode to
     * text. A packet that fails any check is dropped with no reply. The login response is handled
     * in any login state, but every other message type needs the service login state to be at
     * least SESSION_REQUESTED.
     */
    public void onTCPServerMessageReceived(SecurePacket packet, Session session) {
        Log.i(TAG, "entered onTCPServerMessageReceived");
        if (session == null)
            return;

        try {
            short messageType = packet.getType();
            // Taken from the outer packet and used only in the log line written when a message
            // arrives before login was requested.
            int sessionId = packet.getSessionID();

            if (session.getSessionId() == -1) {           // No session id is known yet
                // While no session id is known, only this reply and the two session-not-exist
                // types are acted on; any other type is ignored.
                if (messageType == Parameter.SECURE_TYPE_SESSION_REQUEST_REPLY) {        // Key exchange response
                    ServiceSMAP.setLoginState(ServiceSMAP.LoginState.SESSION_CREATED);
                    // The service session state below is set only if key derivation returns
                    // without throwing, but the login state above has already changed by then.
                    processOnSessionRequest(packet, session);
                    if (ServiceSMAP.getService() != null)
                        ServiceSMAP.getService().setSessionState(ServiceSMAP.SessionState.SESSION_CREATED);
                } else if (messageType == Parameter.SECURE_TYPE_SESSION_NOT_EXIST_NO_SECURITY || messageType == Parameter.SECURE_TYPE_SESSION_NOT_EXIST) {
                    // Either session-not-exist type closes the connection through the manager.
                    tcpConnectionManager.close();
                }
            } else {            // Session has established
                // Once a session id exists, packets of any other outer type are ignored.
                if (messageType == Parameter.SECURE_TYPE_MSG) {        // Encrypted data
                    byte[] encryptionKey = session.getSessionKey();
                    byte[] macKey = session.getMacKey();
                    // Decryption needs both keys, so a packet that arrives while either one is
                    // null is dropped.
                    if (encryptionKey == null || macKey == null)
                        return;

                    // Cryptography.decrypt receives the bytes of the whole outer packet together
                    // with both keys, and a null result drops the packet.
                    SmartAppPacket smartAppPacket = Cryptography.decrypt(packet.toByteArray(), encryptionKey, macKey);
                    if (smartAppPacket == null)
                        return;
                    // From here on messageType holds the inner message type instead of the outer
                    // packet type.
                    messageType = smartAppPacket.getMessageType();
                    int sdcm = smartAppPacket.getSdcm();
                    if (sdcm != 0) {       // Only messages sent from the server to the device are accepted
                        Log.i(TAG, "Expected message from server.  Received message contain unknown direction");
                        return;
                    }

                    String payload = Util.byteToStringUTF8(smartAppPacket.getPayload());
                    if (payload == null)
                        return;
                    // Handled before the login-state check below, so this response is processed
                    // whatever the current login state is.
                    if (messageType == Parameter.MSG_TYPE_RESPONSE_LOGIN) {        // Login response
                        short serverVersion = smartAppPacket.getVersion();
                        // The inner packet's version is stored on the service before the response
                        // is parsed.
                        ServiceSMAP.getService().setServerVersion(serverVersion);
                        Log.i(TAG, "Server version is (2 == 1.5.3 and above) " + serverVersion);
                        Log.i(TAG, "Login response");
                        int responseCode = XmlUtil.parseLoginResponse(payload);
                        boolean loggedIn = responseCode == Parameter.LOGIN_SUCCESS;
                        session.setLogin(loggedIn);
                        // On success the connecting flag is cleared, the manager is told, and the
                        // contacts timestamp is refreshed.
                        if (loggedIn) {
                            MainActivity.isTryingToConnect = false;
                            tcpConnectionManager.loggedInSuccessfully();
                            setContactsLastUpdatedEntry();
                        } else {
                            // The manager receives the response code that the parser returned.
                            tcpConnectionManager.loginFailed(responseCode);

                            // A failed login ends the session only when the stored config flag
                            // wasLoggedInBefore is true. In that case the activity logs out if it
                            // exists, and otherwise the service shuts down.
                            if (DbUtil.getDbUtil().getBoolConfig("wasLoggedInBefore")) {
                                if (MainActivity.getInstance() != null)
                                    MainActivity.getInstance().logout(true);
                                else {
                                    Log.d(TAG, "shutDown");
                                    ServiceSMAP.getService().shutDown(true);
                                }
                            }
                        }
                    } else {
                        // This compares enum positions, so any login state declared at or after
                        // SESSION_REQUESTED passes.
                        if (ServiceSMAP.getLoginState().ordinal() >= ServiceSMAP.LoginState.SESSION_REQUESTED.ordinal()) {
                            Log.d(TAG, "received message type " + messageType + "----" + payload);
                            switch (messageType) {
                                case Parameter.MSG_TYPE_RESPONSE_CHANGE_STATUS: {
                                    XmlUtil.parseChangeStatus(payload);
                                    break;
                                }
                                case Parameter.MSG_TYPE_RESPONSE_SEARCH_USER:
                                    XmlUtil.parseSearchUserResponse(payload);
                                    break;

                                case Parameter.MSG_TYPE_RESPONSE_ADD_USER:
                                    XmlUtil.parseAddUserResponse(payload);
                                    setContactsLastUpdatedEntry();
                                    break;
                                case Parameter.MSG_TYPE_RESPONSE_DELETE_USER:
                                    if (MainActivity.getInstance() != null)
                                        MainActivity.getInstance().showToast(R.string.user_deleted);
                                    setContactsLastUpdatedEntry();
                                    break;
                                case Parameter.MSG_TYPE_RESPONSE_CUSTOM_CONTACT_FULL_DETAIL:
                                    XmlUtil.parseContactList(payload);
                                    setContactsLastUpdatedEntry();
                                    break;
                                case Parameter.MSG_TYPE_RESPONSE_SEARCH_TEAM:
                                    XmlUtil.parseSearchTeamResponse(payload);
                                    break;

                                case Parameter.MSG_TYPE_RESPONSE_ADD_TEAM:
                                    XmlUtil.parseAddTeamResponse(payload);
                                    setContactsLastUpdatedEntry();
                                    break;

                                case Parameter.MSG_TYPE_RESPONSE_DELETE_TEAM:
                                    if (MainActivity.getInstance() != null)
                                        MainActivity.getInstance().showToast(R.string.team_deleted);
                                    setContactsLastUpdatedEntry();
                                    break;

                                case Parameter.MSG_TYPE_RESPONSE_CUSTOM_TEAM_DETAIL:
                                    Log.i(TAG, "MSG_TYPE_FULL_TEAM");
                                    XmlUtil.parseTeamList(payload);
                                    // Parsing the team list triggers a personal-groups request
                                    // with an empty payload, and the fetch-personal-groups case
                                    // below handles the reply.
                                    TCPConnectionManager.getTcpManager().sendMessage(Parameter.MSG_TYPE_REQUEST_FETCH_PERSONAL_GROUPS, "");
                                    setContactsLastUpdatedEntry();
                                    break;

                                case Parameter.MSG_TYPE_RESPONSE_SEND_USER_MSG_TO_SERVER_AUTO_ACK:
                                    XmlUtil.parseServerACK(payload);
                                    break;

                                case Parameter.MSG_TYPE_RESPONSE_TO_DEVICE_AUTO_ACK:
                                    if (MainActivity.getInstance() != null)
                                        MainActivity.getInstance().showToast(R.string.message_delivered);
                                    XmlUtil.parseDeviceACK(payload);
                                    break;
                                case Parameter.MSG_TYPE_RESPONSE_MANUAL_ACK_NAK:
                                    XmlUtil.parseDeviceReadACK(payload);
                                    break;
                                case Parameter.MSG_TYPE_FORWARD_VOICE_PIC_MSG_TO_DEVICE: // New Voice Message

                                    Log.d(TAG, "MSG_TYPE_FORWARD_VOICE_PIC_MSG_TO_DEVICE");
                                    XmlUtil.parseNewMessage(payload);
                                    break;

                                case Parameter.MSG_TYPE_VOIP_PUSH_RESPONSE:
                                    Log.i(TAG, "MSG_TYPE_VOIP_PUSH_RESPONSE " + payload);
                                    // parseVoipPushResponse returns the number to dial or null,
                                    // and nothing is scheduled for null.
                                    final String phone = XmlUtil.parseVoipPushResponse(payload);
                                    if (phone != null) {
                                        // The dial runs on the main thread 1300 ms later, not on
                                        // the thread handling this packet.
                                        new Handler(Looper.getMainLooper()).postDelayed(
                                                () -> ServiceSMAP.getService().dialUserAfterVoipResponse(phone),
                                                1300);
                                    }
                                    break;
                                case Parameter.MSG_TYPE_REQUEST_HEART_BEAT:
                                    Log.i(TAG, "HEART_BEAT from server");
                                    // A server heartbeat signals a busy server only while the
                                    // client is not in LOGGED_IN. Once it is logged in, the
                                    // heartbeat is just logged.
                                    if (ServiceSMAP.getLoginState() != ServiceSMAP.LoginState.LOGGED_IN)
                                        tcpConnectionManager.serverBusy();

                                    break;
                                case Parameter.MSG_TYPE_RESPONSE_LOGOUT:
                                    Log.i(TAG, "Connection manager.  LOG OUT");
                                    // A server logout takes the same path as a failed login after
                                    // an earlier one: through the activity if it exists, otherwise
                                    // by shutting the service down.
                                    if (MainActivity.getInstance() != null)
                                        MainActivity.getInstance().logout(true);
                                    else {
                                        Log.d(TAG, "shutDown");
                                        ServiceSMAP.getService().shutDown(true);
                                    }
                                    break;
                                case Parameter.MSG_TYPE_RESPONSE_CLOUD_MESSAGE_FETCH:
                                    Log.i(TAG, "Cloud Fetch 1");
                                    XmlUtil.parseCloudMessages(payload);
                                    break;
                                case Parameter.MSG_TYPE_RESPONSE_CLOUD_MESSAGE_ADD:
                                    XmlUtil.parseCloudAdd(payload);
                                    break;
                                case Parameter.MSG_TYPE_RESPONSE_CLOUD_MESSAGE_REMOVE:
                                    MainActivity.getInstance().showToast(R.string.cloud_deleted);
                                    break;

                                case Parameter.MSG_TYPE_RESPONSE_FETCH_PERSONAL_GROUPS: {
                                    Log.i(TAG, "Fetch personal groups response");
                                    XmlUtil.parsePersonalGroups(payload);
                                    setContactsLastUpdatedEntry();
                                    break;
                                }

                                case Parameter.MSG_TYPE_ADD_NEW_PERSONAL_GROUPS_RESPONSE: {
                                    Log.i(TAG, "MSG_TYPE_ADD_NEW_PERSONAL_GROUPS_RESPONSE");
                                    Log.i(TAG, payload);
                                    XmlUtil.parseAddNewPersonalGroups(payload);
                                    setContactsLastUpdatedEntry();
                                    break;
                                }

                                case Parameter.MSG_TYPE_UPDATE_PERSONAL_GROUPS_RESPONSE: {
                                    Log.i(TAG, "MSG_TYPE_UPDATE_PERSONAL_GROUPS_RESPONSE");
                                    Log.i(TAG, payload);
                                    XmlUtil.parseUpdatePersonalGroups(payload);
                                    setContactsLastUpdatedEntry();
                                    break;
                                }

                                case Parameter.MSG_TYPE_DELETE_PERSONAL_GROUPS_RESPONSE: {
                                    Log.i(TAG, "MSG_TYPE_DELETE_PERSONAL_GROUPS_RESPONSE");
                                    Log.i(TAG, payload);
                                    if (MainActivity.getInstance() != null)
                                        MainActivity.getInstance().showToast(R.string.group_deleted);
                                    setContactsLastUpdatedEntry();
                                    break;
                                }
                                case Parameter.MSG_TYPE_GENERIC_MESSAGE: {
                                    Log.i(TAG, "MSG_TYPE_GENERIC_MESSAGE");
                                    XmlUtil.parseGenericMessage(payload, MainActivity.getInstance());
                                    break;
                                }
                                case Parameter.MSG_TYPE_STATUS_CHANGE: {
                                    Log.i(TAG, "MSG_TYPE_STATUS_CHANGE");
                                    XmlUtil.parseStatusChange(payload);
                                    setContactsLastUpdatedEntry();
                                    break;
                                }

                                case Parameter.MSG_TYPE_MESSAGE_RESPONSE_STATUS: {
                                    Log.i(TAG, "MSG_TYPE_MESSAGE_RESPONSE_STATUS");
                                    XmlUtil.parseMessageStatusChange(payload);
                                    break;
                                }

                                case Parameter.MSG_TYPE_PUBLISH_EVENT_ACK:
                                    Log.i(TAG, "MSG_TYPE_PUBLISH_EVENT_ACK");
                                    break;

                                case Parameter.MSG_TYPE_DATA_FETCH_RESPONSE: {
                                    Intent intentAssetData = new Intent();
                                    // Only receivers registered with LocalBroadcastManager for
                                    // this action get it, and the raw payload text travels in the
                                    // data extra.
                                    intentAssetData.setAction("com.solletia.ASSET_DATA_RECEIVED");
                                    intentAssetData.putExtra("data", payload);
                                    Log.d(TAG, "sending broadcast asset data received");
                                    LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intentAssetData);
                                    break;
                                }
                                case Parameter.MSG_TYPE_RESPONSE_CONFIG: {
                                    Log.i(TAG, "MSG_TYPE_RESPONSE_CONFIG");
                                    if (MainActivity.getInstance() != null)
                                        MainActivity.getInstance().showToast(R.string.reconfiguring);
                                    XmlUtil.parseConfig(payload);
                                    // The service page is refreshed only after the new
                                    // configuration has been parsed.
                                    ServiceSMAP.getService().updatePage();
                                    break;
                                }

                                case Parameter.MSG_TYPE_RESPONSE_IMAGES: {
                                    Log.i(TAG, "MSG_TYPE_RESPONSE_IMAGES");
                                    XmlUtil.parseImages(payload);
                                    break;
                                }

                                case Parameter.MSG_TYPE_CODE_VERIFICATION_RESPONSE: {
                                    Log.i(TAG, "Code verification response");
                                    // Code-verification and password-reset replies use the login
                                    // response parser and follow the same success path as a login.
                                    int responseCode = XmlUtil.parseLoginResponse(payload);
                                    boolean loggedIn = responseCode == Parameter.LOGIN_SUCCESS;
                                    session.setLogin(loggedIn);
                                    if (loggedIn) {
                                        MainActivity.isTryingToConnect = false;
                                        tcpConnectionManager.loggedInSuccessfully();
                                        setContactsLastUpdatedEntry();
                                    } else if (responseCode != Parameter.LOGIN_PASSWORD_RESET_REQUIRED)
                                        XmlUtil.parseVerificationCodeError(payload);
                                    break;
                                }

                                case Parameter.MSG_TYPE_RESET_PASSWORD_RESPONSE: {
                                    Log.d(TAG, "reset password response: " + payload);
                                    int responseCode = XmlUtil.parseLoginResponse(payload);
                                    boolean loggedIn = responseCode == Parameter.LOGIN_SUCCESS;
                                    session.setLogin(loggedIn);
                                    if (loggedIn) {
                                        MainActivity.isTryingToConnect = false;
                                        tcpConnectionManager.loggedInSuccessfully();
                                        setContactsLastUpdatedEntry();
                                    } else
                                        processPasswordResetError(payload);
                                    break;
                                }

                                case Parameter.MSG_TYPE_SEND_VERIFICATION_CODE_RESPONSE:
                                    processSendVerificationCodeResponse(payload);
                                    break;

                                case Parameter.MSG_TYPE_ACCOUNT_RECOVERY_RESPONSE:
                                    processAccountRecoveryResponse(payload);
                                    break;

                                default:
                                    // Unknown types are logged with their payload and otherwise
                                    // ignored.
                                    Log.i("TCP New Message", " case is not in switch statement " + messageType);
                                    Log.i(TAG, payload);
                                    break;
                            }
                        } else // Message received before login was requested
                            Log.i(TAG, "session " + sessionId + " is trying to do something without login" + payload);
                    }
                }

            }

        } catch (Exception e) {
            // Exceptions from decryption, parsing or any of the calls above end up here. They are
            // logged and the packet is dropped.
            Log.e(TAG, "exception 1 in tcp class");
            Log.i(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Logs the raw XML and hands it to the matching XmlUtil parser; the two methods below do the
     * same for their own messages.
     */
    private void processSendVerificationCodeResponse(String xmlData) {
        Log.d(TAG, "processSendVerificationCodeResponse " + xmlData);
        XmlUtil.parseSendVerificationCodeResponse(xmlData);
    }

    private void processAccountRecoveryResponse(String xmlData) {
        Log.d(TAG, "processAccountRecoveryResponse " + xmlData);
        XmlUtil.parseAccountRecoveryResponse(xmlData);
    }

    private void processPasswordResetError(String xmlData) {
        Log.d(TAG, "processResetPasswordResponse " + xmlData);
        XmlUtil.parsePasswordResetError(xmlData);
    }

    /**
     * Derives the session keys from the server's key-exchange reply. Util.preByte and Util.subByte
     * are both called on the payload with 128. The first result is decrypted with the client
     * private RSA key and becomes the fragment, and the second becomes partB directly. If either
     * value ends up null, no keys or session id are set and the manager is not told, so the
     * session id stays -1.
     */
    private void processOnSessionRequest(SecurePacket packet, Session session) {
        Log.d(TAG, "processOnSessionRequest");
        byte[] payload = packet.getPayload();
        byte[] encryptedA = Util.preByte(payload, 128);
        byte[] decryptedA = KeyUtil.decryptWithPriRSA(encryptedA, session.getClientPrivKey());
        session.setFRag(Util.bin2bi(decryptedA));
        session.setPa(Util.bin2bi(Util.subByte(payload, 128)));

        if (session.getFRag() != null && session.getPa() != null) {
            // Each received value is raised to its stored exponent modulo the prime. For example,
            // with prime 23, fragment 5 and exponent 6, ka is 5^6 mod 23 = 8.
            BigInteger ka = session.getFRag().modPow(session.getHt(), session.getP());
            BigInteger kb = session.getPa().modPow(session.getRt(), session.getP());
            // The two results are joined as decimal strings, not added: ka 8 and kb 19 give the
            // seed "819" for KeyUtil.generateSessionKey.
            byte[] key = KeyUtil.generateSessionKey(ka.toString().concat(kb.toString()));
            session.setSessionKey(key);
            // The MAC key comes from the session key with half its length, so a 32-byte key passes
            // 16 to Util.preByte.
            session.setMacKey(Util.preByte(key, key.length / 2));
            // Set after both keys, so once the id is no longer -1 the next packet is taken as
            // encrypted traffic and finds its keys in place.
            session.setSessionId(packet.getSessionID());
            // If we got here, this means that connection and diffie hellman exchange was successful
            tcpConnectionManager.gotSessionCreated();
        }
    }

    /**
     * Stores a display string, not a raw timestamp: the last_updated string resource followed by
     * the DateUtils relative-time string for the current moment, saved under config key
     * lastUpdatedContacts.
     */
    private void setContactsLastUpdatedEntry() {
        Log.d(TAG, "updating timestamp for contacts in DB");

        CharSequence dateTimeString = DateUtils.getRelativeTimeSpanString(AppContext.getInstance(), new Date().getTime(), true);
        dateTimeString = ServiceSMAP.getService().getString(R.string.last_updated) + dateTimeString;
        DbUtil.getDbUtil().setConfig("lastUpdatedContacts", String.valueOf(dateTimeString));
    }
}
