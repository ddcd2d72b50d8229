/*
 * Shared constants for the client: broadcast action strings, stored-setting and extra keys, short
 * message type codes, login result codes, message and contact status values, timing values and UI
 * sizes. Every field of an interface is implicitly public static final, so classes read them
 * through Parameter or by implementing it, and none holds state. Each value is a compile-time
 * constant that javac copies into every class using it, so changing one means recompiling all
 * users.
 */
package com.solletia.service.tcp;

public interface Parameter {

    /**
     * Broadcast actions are compared as strings, so the value, not the field name, must agree
     * between whoever sends an action and whoever listens for it.
     */
    String BROADCAST_MESSAGE_ADDED = "com.solletia.MESSAGE_ADDED";
    String BROADCAST_MESSAGES_DELETED = "com.solletia.MESSAGES_DELETED";
    String BROADCAST_MESSAGE_PLAYING_FINISHED = "com.solletia.MESSAGE_PLAYING_FINISHED";
    String BROADCAST_MESSAGE_PLAYING_STARTED = "com.solletia.MESSAGE_PLAYING_STARTED";
    String BROADCAST_TARGET_SYSTEM_CHANGED = "com.solletia.TARGET_SYSTEM_CHANGED";
    String BROADCAST_MESSAGE_RESPONDED = "com.solletia.MESSAGE_RESPONDED";
    String BROADCAST_USER_IDLE = "com.solletia.USER_IDLE";
    String BROADCAST_VERIFICATION_REQUIRED = "com.solletia.FLOW_ID";
    String BROADCAST_VERIFICATION_CODE_ERROR = "com.solletia.VERIFICATION_CODE_ERROR";
    String BROADCAST_PASSWORD_RESET_REQUIRED = "com.solletia.PASSWORD_RESET_REQUIRED";
    String BROADCAST_PASSWORD_RESET_ERROR = "com.solletia.PASSWORD_RESET_ERROR";
    String BROADCAST_CURRENT_USER_STATUS_CHANGED = "com.solletia.USER_STATUS_CHANGED";
    String BROADCAST_ACCOUNT_RECOVERY_RESPONSE = "com.solletia.ACCOUNT_RECOVERY_RESPONSE";
    String BROADCAST_CONNECTION_EVENT = "com.solletia.CONNECTION_EVENT";
    /**
     * This one and the next use a different prefix from the rest of the group, so a match built on
     * the common prefix would not catch them.
     */
    String BROADCAST_SEND_VERIFICATION_CODE_RESPONSE = "com.multione.SEND_VERIFICATION_CODE_RESPONSE";
    String BROADCAST_VERSION_REQUEST_RESPONSE = "com.multione.VERSION_REQUEST_RESPONSE";
    String BROADCAST_ASSET_DATA_RECEIVED = "com.solletia.ASSET_DATA_RECEIVED";
    String BROADCAST_IMAGE_DOWNLOADED = "com.solletia.IMAGE_DOWNLOADED";
    String BROADCAST_SESSION_STATE = "com.solletia.SESSION_STATE";

    /**
     * Key texts mix cases (FlowId, kioskModePassword, ContactMethods), and string lookups are
     * case-sensitive, so each key must be copied exactly.
     */
    String CONFIG_FLOW_ID = "FlowId";
    String CONFIG_KIOSK_MODE_PASSWORD = "kioskModePassword";
    String CONFIG_CONTACT_METHODS = "ContactMethods";
    String CONFIG_OFFLINE_MESSAGE = "offlineMessageConfig";
    String CONFIG_OFFLINE_BK_COLOR = "viewBackColor";
    String CONFIG_ROTATION = "currentRotation";
    String CONFIG_CUSTOMER_LOGO = "customerLogo";
    String CONFIG_SOFTLINK_URL = "softLinkUrl";
    String CONFIG_SHOW_USERGUIDE = "showUserGuide";
    String CONFIG_NUM_OF_REBOOT = "numOfReboot";

    String CLOUD_ID_KEY = "CloudIDFirebase";

    String CONFIG_SETTINGS_PASSWORD = "settingsPassword";
    String CONFIG_SETTINGS_SIP_USER_NAME = "sipUsername";
    String CONFIG_SETTINGS_SIP_PASSWORD = "sipPassword";
    String CONFIG_SETTINGS_SIP_ADDRESS = "sipPBX";
    String CONFIG_SETTINGS_SIP_PREFIX = "sipPrefix";
    String CONFIG_SETTINGS_SIP_PORT = "sipPort";
    String CONFIG_SETTINGS_DAYS_TO_KEEP_MESSAGES = "DaysKeepMessages";
    String CONFIG_SETTINGS_MINUTES_AUTO_RETRY = "MinutesAutoRetryOutbound";
    String CONFIG_SETTINGS_NO_SERVICE_ALERT = "SecondsNoServiceAlert";
    String CONFIG_SETTINGS_OFF_NETWORK_ALERT = "OffNetworkAlert";
    String CONFIG_SETTINGS_UNREAD_MESSAGE_ALERT = "SecondsUnreadMessagesAlert";
    String CONFIG_SETTINGS_ALERT_LENGTH = "AlertLength";

    String CONFIG_TWO_FACTOR_STATE = "TwoFactorState";
    String CONFIG_TWO_FACTOR_TIMESTAMP = "TwoFactorTimestamp";
    String CONFIG_DATA = "configData";
    String CONFIG_T_AND_C = "termsAndConditions";
    String CONTACTS_LAST_UPDATED = "lastUpdatedContacts";
    String CURRENT_AVAILABILITY_STATUS = "currentAvailabilityStatus";
    String CURRENT_AVAILABILITY_EVENT = "currentAvailabilityEvent";
    String CURRENT_AVAILABILITY_IS_OTHER = "currentAvailabilityIsOther";

    /**
     * Several extra keys differ from their field names (EXTRA_OUTGOING_CALL is SIP_OUTGOING,
     * EXTRA_USER_NAME is SIP_USER_NAME), so search by value when tracing where an extra is read.
     */
    String EXTRA_MESSAGE_STATUS = "MESSAGE_STATUS";
    String EXTRA_USER_STATUS = "USER_STATUS";
    String EXTRA_OUTGOING_CALL = "SIP_OUTGOING";
    String EXTRA_SIP_EXT = "SIP_EXTENSION";
    String EXTRA_USER_NAME = "SIP_USER_NAME";
    String EXTRA_CONFIG_VALUE = "CONFIG_VALUE";
    String EXTRA_WAS_LAST_MESSAGE = "WAS_LAST_MESSAGE";

    /**
     * Numbered 1 to 4 with no 0, so an int field left at its default of 0 matches none of them.
     */
    int MESSAGE_TYPE_TOAST = 1;
    int MESSAGE_TYPE_POPUP_OK = 2;
    int MESSAGE_TYPE_POPUP_YES_NO = 3;
    int MESSAGE_TYPE_INBOX = 4;

    /**
     * USER is 0, so an int left at its default reads as USER; TEAM, GROUP and SIP follow as 1 to
     * 3.
     */
    int USER = 0;
    int TEAM = 1;
    int GROUP = 2;
    int SIP = 3;

    /**
     * Values run 1 to 5 but not in declaration order: MEDIUM_RECTANGLE is 5 and BIG_RECTANGLE is
     * 4, so ranking by value does not follow the size words.
     */
    int SMALL_RECTANGLE = 1;
    int MEDIUM_SQUARE = 2;
    int BIG_SQUARE = 3;
    int BIG_RECTANGLE = 4;
    int MEDIUM_RECTANGLE = 5;

    String WAS_LOGGED_IN_BEFORE = "wasLoggedInBefore";

    /**
     * Nested interfaces are implicitly public and static, so values are read as
     * Parameter.FLAVOR.CREW with no instance. APPEAR_KIOSK is the only all-lowercase value, so an
     * equals check against a capitalised spelling fails.
     */
    interface FLAVOR {
        String APPEAR_LITE = "AppearLite";
        String APPEAR = "Appear";
        String APPEAR_KIOSK = "appearkiosk";
        String CREW = "Crew";
        String SHOPS = "iConsole";
        String WORKFLOW = "Workflow";
        String SECURITY = "Security";
        String iCALL = "iCall";
        String iCALLS = "iCallS";
        String SOFTLINK_WEB = "SoftlinkWeb";

    }

    /**
     * APP_ID has seven entries against FLAVOR's ten; APPEAR_KIOSK, iCALL and iCALLS have no
     * same-named field here, so matching the two groups by field name cannot cover every flavor.
     */
    interface APP_ID {
        String APPEAR_LITE = "com.solletia.nursecall";
        String APPEAR = "com.solletia.appearpro";
        String CREW = "com.solletia.appearcrew";
        String SHOPS = "com.solletia.iconsole";
        String WORKFLOW = "com.solletia.mmessengertask";
        String SECURITY = "com.solletia.mmessangersecurity";
        String SOFTLINK_WEB = "com.solletia.softlinkWeb";
    }

    /**
     * FLAVOR.APPEAR and APP_FAMILY.APPEAR are both "Appear", so the bare string cannot tell a
     * flavor from a family.
     */
    interface APP_FAMILY {
        String APPEAR = "Appear";
        String SOFTLINK = "SoftLink";
        String SECURITY = "Security";
        String SHOPS = "Shop";
        String LITE = "Lite";
    }

    String NUMBER_OF_REQUESTS_BATTERY = "numberOfRequestsForBattery";

    String UPDATE_AVAILABLE = "UPDATE_AVAILABLE";

    /**
     * Each login and recovery step string equals its own field name, so a value seen in stored
     * data maps straight back to its constant.
     */
    String loggedIn = "loggedIn";
    String accountRecovery_selectDevice = "accountRecovery_selectDevice";
    String accountRecovery_enterVerification = "accountRecovery_enterVerification";
    String accountRecovery_enterUsername = "accountRecovery_enterUsername";
    String accountRecovery_enterPassword = "accountRecovery_enterPassword";

    String login_sendCredentials = "login_sendCredentials";
    String login_expiredPassword = "login_expiredPassword";
    String login_enterVerification = "login_enterVerification";
    String login_selectDevice = "login_selectDevice";
    /**
     * A compile-time boolean constant: javac treats if (IS_ENCRYPT) as always taken and can drop
     * the other branch in classes that use it, so changing it needs every user rebuilt.
     */
    boolean IS_ENCRYPT = true;


    String LOGIN_STATE = "LoginState";
    String USER_STATUS = "userStatus";
    String DEFAULT_IP = "10.1.100.94";
    String GUI_IP = "theGuiIP";
    /**
     * Kept as a String; parsed, 61610 lies inside MIN_PORT to MAX_PORT (0 to 65535).
     */
    String DEFAULT_PORT = "61610";
    /**
     * ACK and NAK are the strings "1" and "0", not ints, so values read at run time must be
     * compared with equals rather than ==.
     */
    String MESSAGE_ACK = "1";
    String MESSAGE_NAK = "0";
    /**
     * Declared apart from the login codes below, but it fills their gap between
     * LOGIN_PASSWORD_INVALID 2 and LOGIN_LICENSE_INVALID 4.
     */
    int LOGIN_USERNAME_INVALID = 3;
    /**
     * A String like DEFAULT_PORT, so a caller has to parse it to get the number 60.
     */
    String DEFAULT_NO_SERVICE_ALERT = "60";

    String DB_NAME = "SMAPDB.db";
    /**
     * DB_LOCATION ends with a slash, so DB_LOCATION + DB_NAME joins to
     * /SDCard/data/Solletia/SMAPDB.db without adding a separator.
     */
    String DB_LOCATION = "/SDCard/data/Solletia/";
    int RECONNECTION_COUNTDOWN = 2;

    int OUTBOX_MSG_FAIL_TIME_MINISECS = 30000;//30 seconds
    long TCP_FAIL_TRY_RECONNECT_INTERVAL = 10;

    /**
     * FASTEST_UPDATE_INTERVAL (10000) is a third of UPDATE_INTERVAL (30000), and MAX_WAIT_TIME
     * (60000) is twice it.
     */
    long UPDATE_INTERVAL = 30000;//30 sec
    long FASTEST_UPDATE_INTERVAL = 10000;//10 sec
    long MAX_WAIT_TIME = 60000;//60 sec

    String REQUEST_LOCATION_ONCE = "requestedLocationOnce";

    String REPORT_DURATION = "reportDuration";

    String PREF_KIOSK_MODE = "pref_kiosk_mode";

    String USER_GUIDE_FILENAME = "Userguide.pdf";

    String NIGHT_MODE = "nightMode";
    String SIMPLE_MODE = "simpleMode";
    String PIC_ALLOWED = "picAllowed";
    String SIP_MEET_ME = "meetMe";
    String AUTO_PLAY_VOICE = "autoPlayVoice";

    String EXTRA_CLOSE_GUI = "CLOSE_GUI";
    String EXTRA_DEVICE_MESSAGE_ID = "DEVICE_MESSAGE_ID";
    String EXTRA_SERVER_MESSAGE_ID = "SERVER_MESSAGE_ID";
    String EXTRA_RESTART_ACTIVITY = "RESTART_ACTIVITY";
    String EXTRA_FINISH_ACTIVITY = "FINISH";
    String EXTRA_INBOX_OUTBOX_CLOUD = "INBOX_OUTBOX_CLOUD";
    String EXTRA_SPEECH_PLAYING = "SPEECH_PLAYING";

    String SMAP_VERSION = "smapVersion";

    int MSG_READ = 1;

    /**
     * Each TASK_TYPE value equals the digit in its name; declaration order (3, 6, 7, 1, 2) is not
     * value order.
     */
    int TASK_TYPE_3 = 3;
    int TASK_TYPE_6 = 6;
    int TASK_TYPE_7 = 7;
    int TASK_TYPE_1 = 1;
    int TASK_TYPE_2 = 2;

    /**
     * Sizes are floats and fall from big 29 to middle 19 to small 15.
     */
    float FONT_SIZE_BIG_BUTTON = 29.0f;
    float FONT_SIZE_MIDDLE_BUTTON = 19.0f;
    float FONT_SIZE_SMALL_BUTTON = 15.0f;
    /**
     * Relative asset paths; the fonts/ folder is part of each value.
     */
    String GOTHAM_LIGHT = "fonts/Gotham-Light.otf";
    String GOTHAM_BOLD = "fonts/Gotham-Bold.otf";

    /** Service Message Type
     * */
    // Connection/Security Handshake -> Session
    short SECURE_TYPE_SESSION_REQUEST = 1;
    /**
     * Each reply is one above its request (1 to 2, 3 to 4), and the NO_SECURITY variants of
     * request, reply and not-exist sit at the secure value plus 2, plus 2 and plus 1.
     */
    short SECURE_TYPE_SESSION_REQUEST_REPLY = 2;
    short SECURE_TYPE_SESSION_REQUEST_NO_SECURITY = 3;
    short SECURE_TYPE_SESSION_REQUEST_REPLY_NO_SECURITY = 4;
    // Security
    short SECURE_TYPE_SESSION_NOT_EXIST = 6;
    short SECURE_TYPE_SESSION_NOT_EXIST_NO_SECURITY = 7;
    /**
     * WIPE is 5, below the two values declared before it, so this group is not in numeric order.
     */
    short SECURE_TYPE_WIPE = 5;
    // Content
    short SECURE_TYPE_MSG = 8;
    short SECURE_TYPE_VERSION_REQUEST = 14;
    short SECURE_TYPE_LOCATION = 12;


    /** Service  tlv
     * */
    short MSG_TYPE_AUTO_ACK = 0;
    /**
     * Type codes are short, so values of 128 and up, such as DATA_FETCH_RESPONSE and the
     * verification codes, fit where a signed byte would stop at 127. No two codes in this block
     * share a value.
     */
    short MSG_TYPE_REQUEST_LOGIN = 1;
    /**
     * Most request and response pairs are consecutive with the response one higher, e.g.
     * REQUEST_LOGIN 1 and RESPONSE_LOGIN 2.
     */
    short MSG_TYPE_RESPONSE_LOGIN = 2;
    short MSG_TYPE_REQUEST_CHANGE_STATUS = 3;
    short MSG_TYPE_RESPONSE_CHANGE_STATUS = 4;
    short MSG_TYPE_REQUEST_CUSTOM_CONTACT_FULL_DETAIL = 5;
    short MSG_TYPE_RESPONSE_CUSTOM_CONTACT_FULL_DETAIL = 6;
    short MSG_TYPE_REQUEST_SEARCH_USER = 7;
    short MSG_TYPE_RESPONSE_SEARCH_USER = 8;
    short MSG_TYPE_REQUEST_LOGOUT = 9;
    short MSG_TYPE_RESPONSE_LOGOUT = 10;
    short MSG_TYPE_REQUEST_ADD_USER = 11;
    short MSG_TYPE_RESPONSE_ADD_USER = 12;
    short MSG_TYPE_REQUEST_DELETE_USER = 13;
    short MSG_TYPE_RESPONSE_DELETE_USER = 14;
    short MSG_TYPE_REQUEST_SEND_USER_VOICE_PIC_MSG_TO_SERVER = 15;
    short MSG_TYPE_RESPONSE_SEND_USER_MSG_TO_SERVER_AUTO_ACK = 16;
    short MSG_TYPE_REQUEST_TO_SERVER_DEVICE_AUTO_ACK = 17;
    short MSG_TYPE_RESPONSE_TO_DEVICE_AUTO_ACK = 18;
    short MSG_TYPE_REQUEST_MANUAL_ACK_NAK = 19;
    short MSG_TYPE_RESPONSE_MANUAL_ACK_NAK = 20;
    short MSG_TYPE_FORWARD_VOICE_PIC_MSG_TO_DEVICE = 22;
    short MSG_TYPE_REQUEST_CUSTOM_TEAM_DETAIL = 23;
    short MSG_TYPE_RESPONSE_CUSTOM_TEAM_DETAIL = 24;
    short MSG_TYPE_REQUEST_SEARCH_TEAM = 25;
    short MSG_TYPE_RESPONSE_SEARCH_TEAM = 26;
    short MSG_TYPE_REQUEST_ADD_TEAM = 27;
    short MSG_TYPE_RESPONSE_ADD_TEAM = 28;
    short MSG_TYPE_REQUEST_DELETE_TEAM = 29;
    short MSG_TYPE_RESPONSE_DELETE_TEAM = 30;
    short MSG_TYPE_REQUEST_SEND_TEAM_MSG_TO_SERVER = 31;
    short MSG_TYPE_REQUEST_HEART_BEAT = 33;
    short MSG_TYPE_REQUEST_CLOUD_MESSAGE_FETCH = 35;
    short MSG_TYPE_RESPONSE_CLOUD_MESSAGE_FETCH = 36;
    short MSG_TYPE_REQUEST_CLOUD_MESSAGE_ADD = 37;
    short MSG_TYPE_RESPONSE_CLOUD_MESSAGE_ADD = 38;
    short MSG_TYPE_REQUEST_CLOUD_MESSAGE_REMOVE = 39;
    short MSG_TYPE_RESPONSE_CLOUD_MESSAGE_REMOVE = 40;
    short MSG_TYPE_REQUEST_READ_ACK = 43;
    short MSG_TYPE_REQUEST_SEND_USER_VOICE_PIC_MSG_TO_SERVER_MULTIPLE = 45;
    short MSG_TYPE_REQUEST_STORE_AND_FORWARD_FETCH = 48;
    short MSG_TYPE_ACK_DEVICE_RECEVIED_ACK = 49;
    short MSG_TYPE_ACK_DEVICE_READ_ACK = 51;
    short MSG_TYPE_REQUEST_FETCH_PERSONAL_GROUPS = 52;
    short MSG_TYPE_RESPONSE_FETCH_PERSONAL_GROUPS = 53;
    short MSG_TYPE_ADD_NEW_PERSONAL_GROUPS = 54;
    short MSG_TYPE_ADD_NEW_PERSONAL_GROUPS_RESPONSE = 55;
    short MSG_TYPE_UPDATE_PERSONAL_GROUPS = 56;
    short MSG_TYPE_UPDATE_PERSONAL_GROUPS_RESPONSE = 57;
    short MSG_TYPE_DELETE_PERSONAL_GROUPS = 58;
    short MSG_TYPE_DELETE_PERSONAL_GROUPS_RESPONSE = 59;
    short MSG_TYPE_REQUEST_SEND_MESSAGE_VOICE_PIC_MSG_TO_SERVER_MULTIPLE = 60;
    short MSG_TYPE_GENERIC_MESSAGE = 61;
    short MSG_TYPE_SEND_CAPABILITIES = 64;
    /**
     * Declared after SEND_CAPABILITIES though one lower; likewise MESSAGE_RESPONSE_STATUS 77
     * follows ACK_MESSAGE_RESPONSE_STATUS 78, so read values, not order.
     */
    short MSG_TYPE_STATUS_CHANGE = 63;
    short MSG_TYPE_DEVICE_INFO = 70;
    short MSG_TYPE_FETCH_CONFIG = 71;
    short MSG_TYPE_RESPONSE_CONFIG = 72;
    short MSG_TYPE_FETCH_IMAGES = 73;
    short MSG_TYPE_RESPONSE_IMAGES = 74;
    short MSG_TYPE_ACK_MESSAGE_RESPONSE_STATUS = 78;
    short MSG_TYPE_MESSAGE_RESPONSE_STATUS = 77;
    short MSG_TYPE_REQUEST_SEND_MESSAGE_RESPONSE_STATUS = 68;
    short MSG_TYPE_VOIP_PUSH = 75;
    short MSG_TYPE_VOIP_PUSH_RESPONSE = 76;
    short MSG_TYPE_REQUEST_SEND_MESSAGE_VOICE_PIC_MSG_TO_SERVER_MULTIPLE_TO_DISPLAY_ID = 67;


    short MSG_TYPE_DATA_FETCH = 127;
    short MSG_TYPE_DATA_FETCH_RESPONSE = 128;

    short MSG_TYPE_PUBLISH_EVENT = 125;
    short MSG_TYPE_PUBLISH_EVENT_ACK = 126;
    /**
     * Not every pair is consecutive: this request is 137 and its response 142.
     */
    short MSG_TYPE_CODE_VERIFICATION_REQUEST = 137;
    short MSG_TYPE_CODE_VERIFICATION_RESPONSE = 142;
    short MSG_TYPE_ACCOUNT_RECOVERY_REQUEST = 155;
    short MSG_TYPE_ACCOUNT_RECOVERY_RESPONSE = 156;
    short MSG_TYPE_SEND_VERIFICATION_CODE_REQUEST = 153;
    short MSG_TYPE_SEND_VERIFICATION_CODE_RESPONSE = 154;
    short MSG_TYPE_TEST_CLIENT_MESSAGE = 98;
    short MSG_TYPE_TEST_SERVER_MESSAGE = 99;
    short MSG_TYPE_RESET_PASSWORD_REQUEST = 157;
    short MSG_TYPE_RESET_PASSWORD_RESPONSE = 158;

    /**
     * LOGIN_SUCCESS, 101, lies outside the 0 to 26 range used by the failure codes, so one
     * equality check tells success from any failure.
     */
    int LOGIN_SUCCESS = 101;
    // Login messages
    int LOGIN_UNKNOWN_ERROR = 0;
    int LOGIN_DEVICE_NOT_ALLOWED = 1;
    int LOGIN_PASSWORD_INVALID = 2;
    int LOGIN_LICENSE_INVALID = 4;
    int LOGIN_USER_LOCKED = 7;
    int LOGIN_VERIFICATION_FAILED = 11;
    int LOGIN_CODE_VERIFICATION_REQUIRED = 12;
    int LOGIN_ALREADY_VERIFIED = 14;
    int LOGIN_TOO_MANY_ATTEMPTS = 15;
    int LOGIN_NO_2FA_DEVICES_AVAILABLE = 24;
    int LOGIN_PASSWORD_RESET_REQUIRED = 25;
    int LOGIN_PASSWORD_ALREADY_USED = 26;

    int TRUE1 = 1;
    int FALSE1 = 0;

    int DIAL = 0;
    int DIALPAD = 1;

    /**
     * Values rise from EMERGENCY 1 to LOW 4, so an ascending sort by value puts EMERGENCY first.
     */
    int MSG_PRIORITY_EMERGENCY = 1;
    int MSG_PRIORITY_HIGH = 2;
    int MSG_PRIORITY_NORMAL = 3;
    int MSG_PRIORITY_LOW = 4;

    //message type
    int SERVER_TO_DEVICE = 0;

    int MSG_READ_WHILE_OFFLINE = 2;

    int MSG_ACK_STATUS_OUTBOX_SENDING = 0;  // the message is still in outbox
    int MSG_ACK_STATUS_OUTBOX_SERVER_ACK = 1;  // the message was acked by the server
    int MSG_ACK_STATUS_OUTBOX_DEVICE_AUTO_ACK_RECEIVED = 3;  // the message acked by the other device
    /**
     * This value, 2, sits between SERVER_ACK 1 and DEVICE_AUTO_ACK_RECEIVED 3, so the statuses are
     * not declared in numeric order.
     */
    int MSG_ACK_STATUS_DEVICE_AUTO_ACK_SENT = 2;
    int MSG_ACK_STATUS_OUTBOX_FAIL = 5;
    int MSG_ACK_STATUS_MESSAGE_READ = 4;
    /**
     * Two pairs share values: INBOX_RECEIVED and SIP_CALL_OUTGOING are both 6, SIP_CALL_MISSED and
     * INBOX_MANUAL_ACK_SENT both 8, so a stored 6 or 8 alone cannot say which was meant.
     */
    int MSG_ACK_STATUS_INBOX_RECEIVED = 6;
    int MSG_ACK_STATUS_SIP_CALL_OUTGOING = 6;
    int MSG_ACK_STATUS_SIP_CALL_INCOMING = 7;
    int MSG_ACK_STATUS_SIP_CALL_MISSED = 8;
    int MSG_ACK_STATUS_INBOX_MANUAL_ACK_SENT = 8;
    int MSG_ACK_STATUS_RECALLED = 9;

    /**
     * Contact statuses use 0 to 7 with no gaps; ABSENT is 0, so an int left at its default reads
     * as ABSENT.
     */
    int CONTACT_STATUS_PRESENT = 1;
    int CONTACT_STATUS_ABSENT = 0;
    int CONTACT_STATUS_ONLINE = 2;
    int CONTACT_STATUS_BUSY = 3;
    int CONTACT_STATUS_ONCALL = 4;
    int CONTACT_STATUS_TRANSFER = 5;
    int CONTACT_STATUS_OFFLINE_MODE = 6;
    int CONTACT_STATUS_NIGHT_MODE = 7;

    int MIN_PORT = 0;
    /**
     * 0xffff is 65535, the highest value a 16-bit port field can hold.
     */
    int MAX_PORT = 0xffff;


    /**
     * TEXT 1 and VOICE 2 each set one bit and BOTH is 3, equal to 1 | 2; SMAP 4 is the next bit
     * and NULL 0 sets none.
     */
    short CONTACT_CAPABILITY_TYPE_NULL = 0;
    short CONTACT_CAPABILITY_TYPE_TEXT = 1;
    short CONTACT_CAPABILITY_TYPE_VOICE = 2;
    short CONTACT_CAPABILITY_TYPE_BOTH = 3;
    short CONTACT_CAPABILITY_TYPE_SMAP = 4;

    String BUILD_TIME = "buildTime";

}
