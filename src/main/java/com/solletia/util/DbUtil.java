/*
 * Keeps the app's local state in one SQLite database and announces changes through local
 * broadcasts, so screens can react without polling. Every public method opens the database lazily
 * through db(), which the SQLiteOpenHelper subclass creates on first use and whose onOpen clears
 * stale voice-playing flags. Messages, tasks, contacts, teams, personal groups and templates are
 * written from model objects by ContentValues builders and rebuilt on read by cursor readers. A
 * message points at its task by task ID, so the two tables are written in the same transaction and
 * orphan tasks are removed after message deletes. Config values are plain text rows that are
 * parsed on read by the typed getters.
 */
package com.solletia.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.mmessanger.AppContext;
import com.solletia.model.AlertSkin;
import com.solletia.model.Message;
import com.solletia.model.PersonalGroup;
import com.solletia.model.Row;
import com.solletia.model.Status;
import com.solletia.model.Task;
import com.solletia.model.Team;
import com.solletia.model.Template;
import com.solletia.model.User;
import com.solletia.service.tcp.Parameter;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The app's SQLite store: config key/values, messages (inbox and outbox), their tasks, contacts,
 * teams, personal groups, templates, alert skins, the custom availabilities and the configured
 * responses, and the paths of images downloaded from the server.
 *
 * One instance per Application (getDbUtil). Every statement takes its values as parameters.
 *
 * Changes other screens listen for are announced with local broadcasts:
 * - a config value: action = the key, extra CONFIG_VALUE = the new value (e.g. "userStatus");
 * - a message stored: com.solletia.MESSAGE_ADDED (DEVICE_MESSAGE_ID, INBOX_OUTBOX_CLOUD);
 * - messages deleted: com.solletia.MESSAGES_DELETED (DEVICE_MESSAGE_ID for a single one);
 * - a response stored: com.solletia.MESSAGE_RESPONDED (DEVICE_MESSAGE_ID, SERVER_MESSAGE_ID,
 *   MESSAGE_STATUS).
 */
public class DbUtil {

    /**
     * Log tag for every message this store writes.
     */
    private static final String TAG = "DbUtil";

    /**
     * Passed to DbHelper; onUpgrade does nothing, so a schema change in onCreate only reaches
     * fresh installs unless this number and onUpgrade change together.
     */
    private static final int DB_VERSION = 1;

    // tables
    private static final String T_CONFIG = "config";
    /**
     * Maps an image name from the server to the private file it was saved under; one row per name,
     * since the name is the primary key.
     */
    private static final String T_IMAGES = "images";
    /**
     * Inbox, outbox and cloud messages share this table; the inbox_outbox_cloud column tells them
     * apart.
     */
    private static final String T_MESSAGES = "messages";
    /**
     * Keyed by the server's task ID; messages refer to a row here through their task_id column.
     */
    private static final String T_TASKS = "tasks";
    /**
     * One row per user ID; addContact replaces the row of an ID that is stored already.
     */
    private static final String T_CONTACTS = "contacts";
    /**
     * Teams and personal groups have separate tables with the same two columns, so a team and a
     * group may share an ID.
     */
    private static final String T_TEAMS = "teams";
    private static final String T_GROUPS = "personal_groups";
    /**
     * Members of each personal group; addPersonalGroup deletes and rewrites a group's rows as a
     * whole.
     */
    private static final String T_GROUP_MEMBERS = "personal_group_members";
    /**
     * Server templates (from_server = 1) and local ones owned by a user ID live together here.
     */
    private static final String T_TEMPLATES = "templates";
    /**
     * One alert skin per priority; the priority is the primary key.
     */
    private static final String T_SKINS = "skins";
    /**
     * Custom availabilities from the config, read back in insertion order.
     */
    private static final String T_AVAILABILITIES = "availabilities";
    /**
     * Configured alert responses from the config, read back in insertion order.
     */
    private static final String T_RESPONSES = "responses";

    // config and images
    private static final String C_KEY = "config_key";
    /**
     * Text even for numbers and flags; getIntConfig, getLongConfig and getBoolConfig parse it on
     * read.
     */
    private static final String C_VALUE = "config_value";
    /**
     * The key of an image row, as the server names the image.
     */
    private static final String I_NAME = "image_name";
    /**
     * The local file name saved for the image; getImagePath returns it, or "" when there is none.
     */
    private static final String I_FILE = "file_name";

    // messages
    private static final String M_ID = "_id";
    /**
     * The server's ID of the message; addMessageToDatabase uses it to skip inbox duplicates,
     * getMessage and setMessageResponse can look messages up by it.
     */
    private static final String M_SERVER_ID = "server_message_id";
    /**
     * The cloud message ID, stored and read back unchanged.
     */
    private static final String M_CLOUD_ID = "cloud_message_id";
    /**
     * Message type; types 1 and 2 are the team messages that conversationKey and
     * getMessagesForUserId group by team.
     */
    private static final String M_TYPE = "message_type";
    /**
     * Message.INBOX, Message.OUTBOX or Message.CLOUD; most queries filter on it first.
     */
    private static final String M_BOX = "inbox_outbox_cloud";
    /**
     * Alert priority; ORDER_BY_PRIORITY sorts 1 to 4 first and every other value after them.
     */
    private static final String M_PRIORITY = "priority";
    /**
     * The message text as written by messageValues through getText(false).
     */
    private static final String M_TEXT = "text";
    /**
     * When the message was sent or received; the newest-first and oldest-first orders sort on it,
     * then on _id.
     */
    private static final String M_TIMESTAMP = "timestamp";
    /**
     * When the message last changed: the response time from setMessageResponse or the ACK time
     * from updateMessageWithStatus.
     */
    private static final String M_TIMESTAMP_UPDATED = "timestamp_last_updated";
    /**
     * Delivery state; updateMessageWithStatus keeps states 1 to 4 from moving back,
     * activeSelection drops recalled messages.
     */
    private static final String M_ACK_STATUS = "ack_status";
    /**
     * Count of read ACKs, raised by one for each read status passed to updateMessageWithStatus.
     */
    private static final String M_NUMBER_OF_ACKS = "number_of_acks";
    /**
     * The response code; a value below 0 means not yet responded, which is what separates the live
     * alerts from the responded list.
     */
    private static final String M_RESPONSE = "response";
    /**
     * 1 when the response was confirmed, 0 otherwise.
     */
    private static final String M_RESPONSE_CONFIRMED = "response_confirmed";
    /**
     * Who responded, as a user ID and as a name, written together by setMessageResponse.
     */
    private static final String M_USER_ID_RESPONDED = "user_id_responded";
    /**
     * The name of the user who responded, as passed to setMessageResponse or carried by the
     * message.
     */
    private static final String M_USERNAME_RESPONDED = "username_responded";
    /**
     * 1 once the message is read; setMessageAsRead sets it.
     */
    private static final String M_READ = "is_read";
    /**
     * 1 while the message's voice is playing; DbHelper.onOpen sets every row back to 0 when the
     * database opens.
     */
    private static final String M_AUDIO_PLAYING = "audio_playing";
    /**
     * 1 when the message is a group message, 0 otherwise.
     */
    private static final String M_IS_GROUP = "is_group";
    /**
     * Local paths of the message's media, stored as given by the message.
     */
    private static final String M_IMAGE_PATH = "image_path";
    /**
     * Local path of the message's voice recording.
     */
    private static final String M_AUDIO_PATH = "audio_path";
    /**
     * Local path of the message's attachment.
     */
    private static final String M_ATTACHMENT_PATH = "attachment_path";
    /**
     * The message's own SIP extension, apart from the sender's and sendee's.
     */
    private static final String M_SIP_EXT = "sip_ext";
    /**
     * Prefix of the six sender columns that userColumns builds, such as sender_id.
     */
    private static final String M_SENDER = "sender_";
    /**
     * Prefix of the six sendee columns, such as sendee_id.
     */
    private static final String M_SENDEE = "sendee_";
    /**
     * The team or personal group a message was sent to; a NULL team ID means none, and
     * readMessageTeam then returns null.
     */
    private static final String M_TEAM_ID = "team_id";
    /**
     * The team's name as it was when the message was stored.
     */
    private static final String M_TEAM_NAME = "team_name";
    /**
     * KIND_TEAM or KIND_GROUP, so readMessageTeam rebuilds the right class; Team.equals compares
     * classes, so this decides equality too.
     */
    private static final String M_TEAM_KIND = "team_kind";
    /**
     * Refers to a row of the tasks table; deleteUnusedTasks removes tasks no message refers to.
     */
    private static final String M_TASK_ID = "task_id";
    /**
     * The asset XML of a registration message; updateMessageAssetXML can replace it later.
     */
    private static final String M_ASSET_XML = "asset_data_xml";
    /**
     * Destination coordinates of the message, stored as REAL.
     */
    private static final String M_DEST_LAT = "dest_lat";
    /**
     * Destination longitude, read back with getDouble.
     */
    private static final String M_DEST_LNG = "dest_lng";
    /**
     * Reporting timeout in minutes, as the message gives it.
     */
    private static final String M_REPORTING_TIMEOUT = "reporting_timeout";
    /**
     * End time of reporting; readMessages only passes a non-zero value back to the message.
     */
    private static final String M_REPORTING_END = "reporting_end_timestamp";

    // the user columns of a message, after the sender_/sendee_ prefix
    private static final String U_ID = "id";
    /**
     * Sender and sendee first names; a NULL is left unset on the rebuilt User.
     */
    private static final String U_FIRST_NAME = "first_name";
    /**
     * Sender and sendee last names; a NULL is left unset on the rebuilt User.
     */
    private static final String U_LAST_NAME = "last_name";
    /**
     * User type of the sender or sendee.
     */
    private static final String U_TYPE = "type";
    /**
     * The status the sender or sendee had when the message was stored.
     */
    private static final String U_STATUS = "status";
    /**
     * SIP extension of the sender or sendee.
     */
    private static final String U_SIP_EXT = "sip_ext";

    // tasks
    private static final String K_ID = "task_id";
    /**
     * Task type, written by storeTask and restored by readTask.
     */
    private static final String K_TYPE = "type";
    /**
     * Kept as the status string, not the code: Task.getStatus maps it back, so codes round-trip
     * through Status.getStatusStrFromStatus.
     */
    private static final String K_STATUS = "status_string";
    /**
     * Task priority, as received.
     */
    private static final String K_PRIORITY = "priority";
    /**
     * Task timestamp, as received.
     */
    private static final String K_TIMESTAMP = "timestamp";
    /**
     * Task message text, as received.
     */
    private static final String K_MESSAGE = "message";
    /**
     * The task's barcodes as a JSON array string, in the order received.
     */
    private static final String K_BARCODES = "barcodes";
    /**
     * Local flags of the task; storeTask writes them only when it inserts, so a task received
     * again keeps them.
     */
    private static final String K_ACCEPTED = "accepted_already";
    /**
     * 1 while the task is on hold; setTaskOnHold changes it.
     */
    private static final String K_ON_HOLD = "on_hold";

    // contacts
    private static final String P_ID = "user_id";
    /**
     * Contact first name; a NULL is left unset by readContact.
     */
    private static final String P_FIRST_NAME = "first_name";
    /**
     * Contact last name; a NULL is left unset by readContact.
     */
    private static final String P_LAST_NAME = "last_name";
    /**
     * Contact position, as text.
     */
    private static final String P_POSITION = "position";
    /**
     * Contact department, as text.
     */
    private static final String P_DEPARTMENT = "department";
    /**
     * App type of the contact, as text.
     */
    private static final String P_APP_TYPE = "app_type";
    /**
     * Device type of the contact, as text.
     */
    private static final String P_DEVICE_TYPE = "device_type";
    /**
     * User type of the contact.
     */
    private static final String P_TYPE = "type";
    /**
     * Current status of the contact.
     */
    private static final String P_STATUS = "status";
    /**
     * 1 when the contact is cloud reachable.
     */
    private static final String P_CLOUD = "cloud_reachable";
    /**
     * SIP extension; getDisplayNameForSipExt looks contacts up by it.
     */
    private static final String P_SIP_EXT = "sip_ext";
    /**
     * 1 when the contact is a conference user.
     */
    private static final String P_CONFERENCE = "conference_user";
    /**
     * 1 when a read is required from the contact.
     */
    private static final String P_READ_REQUIRED = "read_required";

    // teams, personal groups
    private static final String G_ID = "id";
    /**
     * The name shown for a team or personal group.
     */
    private static final String G_NAME = "name";
    /**
     * The group a member row belongs to; addPersonalGroup deletes by it before writing the members
     * again.
     */
    private static final String GM_GROUP_ID = "group_id";
    /**
     * KIND_USER, KIND_TEAM or KIND_GROUP: which kind of Row the member is.
     */
    private static final String GM_KIND = "member_kind";
    /**
     * A user ID or a team or group ID, read together with member_kind.
     */
    private static final String GM_MEMBER_ID = "member_id";
    /**
     * The member's display name or team name at the time the group was stored.
     */
    private static final String GM_NAME = "member_name";

    // templates
    private static final String TP_ID = "_id";
    /**
     * Heading shown for the template; getTemplates sorts by it ignoring case.
     */
    private static final String TP_HEADING = "heading";
    /**
     * Template body text.
     */
    private static final String TP_CONTENT = "content";
    /**
     * 1 when the template is offered as a quick reply.
     */
    private static final String TP_QUICK_REPLY = "quick_reply";
    /**
     * 1 for templates from the server config; setTemplates replaces only these.
     */
    private static final String TP_FROM_SERVER = "from_server";
    /**
     * The template's recorded audio, as bytes.
     */
    private static final String TP_AUDIO = "audio";
    /**
     * The template's target, kept as the string the template gives.
     */
    private static final String TP_TARGET = "target";
    /**
     * Owner of a local template; getTemplates shows only the signed-in user's, read from the
     * "userID" config.
     */
    private static final String TP_USER_ID = "user_id";

    // skins
    private static final String S_PRIORITY = "priority";
    /**
     * Background colour of the alert; a value of 99 means "keep the default".
     */
    private static final String S_BACKGROUND = "background_colour";
    /**
     * Alert title; a NULL reads back as "".
     */
    private static final String S_TITLE = "title";
    /**
     * Colour of the alert title; 99 keeps the default.
     */
    private static final String S_TITLE_COLOUR = "title_colour";
    /**
     * Button title; a NULL reads back as "".
     */
    private static final String S_BUTTON_TITLE = "button_title";
    /**
     * Colour of the button title; 99 keeps the default.
     */
    private static final String S_BUTTON_TITLE_COLOUR = "button_title_colour";
    /**
     * Colour of the button background; 99 keeps the default.
     */
    private static final String S_BUTTON_BACKGROUND = "button_background_colour";
    /**
     * Colour of the alert's content; 99 keeps the default.
     */
    private static final String S_CONTENT_COLOUR = "content_colour";

    // availabilities and responses
    private static final String A_ID = "_id";
    /**
     * The status code to publish for this availability.
     */
    private static final String A_STATUS = "status";
    /**
     * The availability's label.
     */
    private static final String A_DESCRIPTION = "description";
    /**
     * AUTOINCREMENT ID of a response; readPairs orders by it, so responses come back in the order
     * they were added.
     */
    private static final String R_ID = "_id";
    /**
     * The live-board status sent with this response.
     */
    private static final String R_LIVEBOARD_STATUS = "liveboard_status";
    /**
     * The response's label.
     */
    private static final String R_DESCRIPTION = "description";

    /** Kinds of personal group members and of the team a message was sent to. */
    private static final int KIND_USER = 0;
    /**
     * Stored in member_kind and team_kind; readMessageTeam builds a PersonalGroup only for
     * KIND_GROUP and a plain Team for any other value.
     */
    private static final int KIND_TEAM = 1;
    /**
     * KIND_GROUP, telling a personal group from a team in member_kind and team_kind.
     */
    private static final int KIND_GROUP = 2;

    /** The config keys that belong to the signed-in user; clearTempTables removes them. */
    private static final String[] USER_CONFIG_KEYS = {
            "userNameA", "passwordA", "lastLogIn", "localID", Parameter.WAS_LOGGED_IN_BEFORE,
            "userID", "firstName", "lastName", "position", "department", Parameter.USER_STATUS,
            Parameter.CONTACTS_LAST_UPDATED, Parameter.CURRENT_AVAILABILITY_STATUS,
            Parameter.CURRENT_AVAILABILITY_EVENT, Parameter.CURRENT_AVAILABILITY_IS_OTHER,
            Parameter.NIGHT_MODE
    };

    /** Marks that createDefaultTemplates has run for a user: the key is this plus the user ID. */
    private static final String DEFAULT_TEMPLATES_KEY = "defaultTemplatesCreated_";

    /** The local templates a user starts with. */
    private static final String[] DEFAULT_TEMPLATES = {
            "OK", "Yes", "No", "On my way", "Call me", "Busy, will reply later"
    };

    /** Orders the live alerts: emergency (1) first, then 2, 3, 4; newest first within a priority. */
    private static final String ORDER_BY_PRIORITY = "CASE WHEN " + M_PRIORITY + " BETWEEN 1 AND 4 THEN "
            + M_PRIORITY + " ELSE 5 END ASC, " + M_TIMESTAMP + " DESC, " + M_ID + " DESC";
    /**
     * Conversation lists and the outbox use this; _id breaks ties between equal timestamps, so the
     * order is stable.
     */
    private static final String ORDER_NEWEST_FIRST = M_TIMESTAMP + " DESC, " + M_ID + " DESC";
    /**
     * Order of one conversation, oldest first; _id breaks ties so messages stored in the same
     * millisecond keep their insertion order.
     */
    private static final String ORDER_OLDEST_FIRST = M_TIMESTAMP + " ASC, " + M_ID + " ASC";

    /**
     * The current store; getDbUtil replaces it when the Application instance changes.
     */
    private static DbUtil dbUtil;

    /**
     * The Application it was made for; getDbUtil compares it to tell when the Application changed,
     * and sendBroadcast uses it.
     */
    private final Context context;
    /**
     * Owns the open database; closed by getDbUtil when a new Application takes over.
     */
    private final DbHelper helper;

    /**
     * Private: the only way to get a store is getDbUtil, which keeps one per Application.
     */
    private DbUtil(Context context) {
        this.context = context;
        // The helper does not open the database here; the first db() call does.
        this.helper = new DbHelper(context);
    }

    /**
     * The store of the running Application. A new Application instance (as under Robolectric, one
     * per test) gets a fresh store on its own files.
     */
    public static synchronized DbUtil getDbUtil() {
        // A null here means no Application yet; an existing store is still returned then, and only
        // a first call throws.
        Context context = AppContext.getInstance();
        // Rebuilds when there is no store yet or when a different Application is running.
        if (dbUtil == null || (context != null && dbUtil.context != context)) {
            if (context == null) {
                // Thrown when no store has been made yet and no Application instance exists.
                throw new IllegalStateException("DbUtil used before the application was created");
            }
            // The old helper is closed before a new one opens its own connection.
            if (dbUtil != null) {
                // Logged when the store is rebuilt for a new Application.
                Log.d(TAG, "application changed, opening the database again");
                dbUtil.helper.close();
            }
            // The new store; its helper opens the database on the first db() call.
            dbUtil = new DbUtil(context);
        }
        // The same instance is returned while the Application stays the same.
        return dbUtil;
    }

    /**
     * SQLiteOpenHelper keeps the opened database, so each call after the first returns the same
     * connection; the first call also runs onCreate and onOpen.
     */
    private SQLiteDatabase db() {
        // The writable connection is used for reads too.
        return helper.getWritableDatabase();
    }

    // ---------------------------------------------------------------------------------------
    // Config

    private String readConfig(String key) {
        // A null key is treated like an unset one.
        if (key == null)
            return null;
        // One row at most, since config_key is the primary key.
        Cursor c = db().query(T_CONFIG, new String[]{C_VALUE}, C_KEY + " = ?", new String[]{key},
                null, null, null);
        // The cursor is closed in finally, also when reading it throws.
        try {
            // Null both when the key is not stored and when NULL was stored as its value.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // Closes the cursor after the value is read.
            c.close();
        }
    }

    /**
     * The stored value, or "" when the key is unset.
     */
    public String getStringConfig(String key) {
        // Example: a key set with setConfig(key, (String) null) reads back as "".
        String value = readConfig(key);
        // Turns a missing or NULL value into "".
        return value == null ? "" : value;
    }

    /**
     * The stored value as an int, or -1 when the key is unset or not a number.
     */
    public int getIntConfig(String key) {
        // Example: "  42 " is trimmed and reads as 42, "abc" reads as -1; a stored "-1" cannot be
        // told apart from unset.
        String value = readConfig(key);
        // Unset reads as -1.
        if (value == null)
            return -1;
        // Parsing is after trim, so surrounding spaces are allowed.
        try {
            // Integer.parseInt accepts an optional sign and decimal digits only.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            // Any value that is not a decimal int reads as -1.
            return -1;
        }
    }

    /**
     * The stored value as a long, or -1 when the key is unset or not a number (e.g. "").
     */
    public long getLongConfig(String key) {
        // Same rules as getIntConfig with the long range; getTemplates and addTemplate rely on
        // "userID" reading as -1 when nobody is signed in.
        String value = readConfig(key);
        // Unset reads as -1.
        if (value == null)
            return -1;
        // Parsing is after trim, so surrounding spaces are allowed.
        try {
            // Long.parseLong accepts an optional sign and decimal digits only.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // Any value that is not a decimal long reads as -1.
            return -1;
        }
    }

    /**
     * True when the stored value is "true" (any case) or "1"; false otherwise, also when unset.
     */
    public boolean getBoolConfig(String key) {
        // Example: "TRUE" and " 1 " are true; "yes", "0" and "" are false.
        String value = readConfig(key);
        // Unset reads as false.
        if (value == null)
            return false;
        // Spaces around the value are ignored.
        value = value.trim();
        // Only "true" in any case and "1" count as true.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Stores the value and broadcasts it locally with the key as action and the value in the
     * extra CONFIG_VALUE.
     */
    public void setConfig(String key, String value) {
        // Without a key there is neither a row nor a broadcast action.
        if (key == null) {
            // Logged and dropped; nothing is stored.
            Log.w(TAG, "setConfig without a key");
            // Returns without storing or broadcasting.
            return;
        }
        // Values are put as the key and value columns of one row.
        ContentValues cv = new ContentValues();
        cv.put(C_KEY, key);
        cv.put(C_VALUE, value);
        // config_key is the primary key, so REPLACE keeps exactly one row per key and overwrites
        // the old value.
        db().insertWithOnConflict(T_CONFIG, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        // The broadcast is sent on every call, also when the value did not change, so listeners
        // may get repeats.
        Intent intent = new Intent(key);
        // The value travels in the extra as the string stored, null included.
        intent.putExtra(Parameter.EXTRA_CONFIG_VALUE, value);
        // Sent after the row is written, so a listener that reads the key gets the new value.
        sendBroadcast(intent);
    }

    /**
     * Stored as decimal text, so getIntConfig reads it back as the same int.
     */
    public void setConfig(String key, int value) {
        // Delegates to the String version, which also broadcasts.
        setConfig(key, String.valueOf(value));
    }

    /**
     * Stored as decimal text, so getLongConfig reads it back as the same long.
     */
    public void setConfig(String key, long value) {
        // Delegates to the String version, which also broadcasts.
        setConfig(key, String.valueOf(value));
    }

    /**
     * The state of the two-factor / account recovery flow ("TwoFactorState"), "" when none.
     */
    public String getConfigForTwoFactorAuthentication() {
        // Reads as "" when no state is stored.
        return getStringConfig(Parameter.CONFIG_TWO_FACTOR_STATE);
    }

    /**
     * A null state is stored as "", so getConfigForTwoFactorAuthentication returns the same for
     * both.
     */
    public void setConfigForTwoFactorAuthentication(String state) {
        // Goes through setConfig, so the change is broadcast too.
        setConfig(Parameter.CONFIG_TWO_FACTOR_STATE, state == null ? "" : state);
    }

    /**
     * The conference (meet-me) number from the login reply, "" when none.
     */
    public String getMeetMeNumber() {
        // Reads as "" when the login reply gave none.
        return getStringConfig(Parameter.SIP_MEET_ME);
    }

    /**
     * Wipes what belongs to the signed-in user: messages and their tasks, contacts, teams,
     * personal groups, and the user's config (stored user name and password, profile, status,
     * availability). Server config, templates, skins and images stay.
     */
    public void clearTempTables() {
        // Logs each wipe.
        Log.i(TAG, "clearTempTables");
        // One connection for the whole transaction.
        SQLiteDatabase db = db();
        // One transaction: either every table and key below is cleared or, if a delete throws,
        // none is.
        db.beginTransaction();
        // Each delete runs inside the transaction opened above.
        try {
            // Messages and tasks are cleared together, so no task is left without its message.
            db.delete(T_MESSAGES, null, null);
            // Tasks go with their messages.
            db.delete(T_TASKS, null, null);
            // Contacts of the signed-in user.
            db.delete(T_CONTACTS, null, null);
            // Teams of the signed-in user.
            db.delete(T_TEAMS, null, null);
            // Groups and their members are cleared together, as clearPersonalGroups does.
            db.delete(T_GROUPS, null, null);
            // Member rows of every personal group.
            db.delete(T_GROUP_MEMBERS, null, null);
            // Only the listed keys are removed; any other config key, such as the
            // default-templates markers, stays.
            for (String key : USER_CONFIG_KEYS) {
                // One delete per listed key.
                db.delete(T_CONFIG, C_KEY + " = ?", new String[]{key});
            }
            // Marks the transaction to commit when it ends.
            db.setTransactionSuccessful();
        } finally {
            // Commits, or rolls back if a delete threw.
            db.endTransaction();
        }
        // Sent without a device message ID, as deleteAllMessages does for a whole box, after the
        // commit.
        sendBroadcast(new Intent(Parameter.BROADCAST_MESSAGES_DELETED));
    }

    // ---------------------------------------------------------------------------------------
    // Images downloaded from the server

    /**
     * The private file name stored for the image, or "" when none.
     */
    public String getImagePath(String imageName) {
        // A null name has no stored file.
        if (imageName == null)
            return "";
        // At most one row, since image_name is the primary key.
        Cursor c = db().query(T_IMAGES, new String[]{I_FILE}, I_NAME + " = ?", new String[]{imageName},
                null, null, null);
        // The cursor is closed in finally.
        try {
            // Null when the name is not stored or its file is NULL.
            String path = c.moveToFirst() ? c.getString(0) : null;
            // Turns a missing or NULL file into "".
            return path == null ? "" : path;
        } finally {
            // Closes the cursor after the file name is read.
            c.close();
        }
    }

    /**
     * An empty or null file name forgets the image.
     */
    public void setImagePath(String imageName, String fileName) {
        // A null name is ignored: nothing is stored or deleted.
        if (imageName == null)
            return;
        // Example: setImagePath("logo", "") deletes the "logo" row, after which
        // getImagePath("logo") returns "".
        if (fileName == null || fileName.isEmpty()) {
            // Removes the row of this name.
            db().delete(T_IMAGES, I_NAME + " = ?", new String[]{imageName});
            // Nothing is inserted after forgetting the image.
            return;
        }
        // The name and file form one row.
        ContentValues cv = new ContentValues();
        cv.put(I_NAME, imageName);
        cv.put(I_FILE, fileName);
        // REPLACE on the image_name primary key overwrites the file of a name stored already.
        db().insertWithOnConflict(T_IMAGES, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---------------------------------------------------------------------------------------
    // Messages

    /**
     * Stores a message (with its task, if any) and returns its device message ID, which is also
     * set on the message. An inbox message whose server ID is already stored is not stored twice:
     * the ID of the stored one is returned.
     */
    public long addMessageToDatabase(Message message) {
        // One connection for the whole transaction.
        SQLiteDatabase db = db();
        // Stays -1 until a stored duplicate is found or an insert succeeds.
        long id = -1;
        // True only for a new row, so a duplicate is not broadcast again.
        boolean added = false;
        // The duplicate check, the task and the message are written in one transaction, so a task
        // is never left without its message by a failed insert.
        db.beginTransaction();
        // Each step below runs inside the transaction.
        try {
            // Only inbox messages with a server ID above 0 are checked; outbox, cloud and ID-less
            // messages are always inserted.
            if (message.getInboxOutboxCloud() == Message.INBOX && message.getServerMessageID() > 0) {
                // The newest stored inbox row with the same server ID, if any.
                Cursor c = db.query(T_MESSAGES, new String[]{M_ID},
                        M_BOX + " = ? AND " + M_SERVER_ID + " = ?",
                        new String[]{String.valueOf(Message.INBOX), String.valueOf(message.getServerMessageID())},
                        null, null, M_ID + " DESC", "1");
                // The cursor is closed in finally.
                try {
                    // A match gives the stored device message ID.
                    if (c.moveToFirst())
                        id = c.getLong(0);
                } finally {
                    // Closes the duplicate lookup cursor.
                    c.close();
                }
            }
            // No duplicate: the task is written first, then the message row that refers to it.
            if (id < 0) {
                // storeTask updates an existing task row or inserts a new one.
                if (message.getTask() != null)
                    storeTask(db, message.getTask());
                // insert returns -1 on failure, which leaves added false and the message ID unset.
                id = db.insert(T_MESSAGES, null, messageValues(message));
                // A new row was stored only when insert gave an ID of 0 or more.
                added = id >= 0;
            } else {
                // The stored row is left unchanged; the new copy is dropped.
                Log.i(TAG, "message with server id " + message.getServerMessageID() + " is stored already as " + id);
            }
            // Marks the transaction to commit when it ends.
            db.setTransactionSuccessful();
        } finally {
            // Commits before the broadcast below, so listeners can read the new row.
            db.endTransaction();
        }

        // For a duplicate this is the stored message's ID, so the caller works on the stored row.
        if (id >= 0)
            message.setDeviceMessageID(id);

        // Only a newly stored row is announced.
        if (added) {
            // Receivers learn which message arrived and in which box.
            Intent intent = new Intent(Parameter.BROADCAST_MESSAGE_ADDED);
            // The device message ID of the new row.
            intent.putExtra(Parameter.EXTRA_DEVICE_MESSAGE_ID, id);
            // Message.INBOX, OUTBOX or CLOUD of the new row.
            intent.putExtra(Parameter.EXTRA_INBOX_OUTBOX_CLOUD, message.getInboxOutboxCloud());
            // Sent after the commit.
            sendBroadcast(intent);
        }
        // -1 only when the insert failed.
        return id;
    }

    /**
     * A message by device message ID, or by server message ID when the flag is set; null when it
     * is not stored.
     */
    public Message getMessage(long id, boolean idIsServerMessageID) {
        // Server message IDs can repeat across rows (such as an outbox copy and its inbox echo);
        // the newest by _id wins.
        String column = idIsServerMessageID ? M_SERVER_ID : M_ID;
        // readMessages also loads the task and the reporting end of the row.
        ArrayList<Message> messages = readMessages(column + " = ?", new String[]{String.valueOf(id)},
                M_ID + " DESC", "1");
        // Null when no row matches.
        return messages.isEmpty() ? null : messages.get(0);
    }

    /**
     * The conversations: the newest message of each, newest first. A conversation is keyed as
     * ConversationMessagesFragment opens it: an inbox message by its sender, a team message
     * (types 1 and 2) by its team, any other by its sendee. Cloud messages are none.
     */
    public ArrayList<Message> getAllMessages() {
        // Cloud messages are excluded from both the outer rows and the per-conversation lookup.
        String cloud = String.valueOf(Message.CLOUD);
        // The inbox box value and the team message types 1 and 2, as conversationKey's three
        // placeholders need them.
        String[] key = {String.valueOf(Message.INBOX), "1", "2"};
        // A row is kept only when it is the newest of its own conversation; "IS" compares the keys
        // NULL-safely, so rows whose key is NULL still group together.
        String selection = M_BOX + " <> ? AND " + M_ID + " = (SELECT n." + M_ID + " FROM " + T_MESSAGES
                + " AS n WHERE n." + M_BOX + " <> ? AND " + conversationKey("n.") + " IS "
                + conversationKey(T_MESSAGES + ".") + " ORDER BY n." + M_TIMESTAMP + " DESC, n." + M_ID
                + " DESC LIMIT 1)";
        // The order must follow the placeholders: outer box, inner box, then the three of each
        // conversationKey.
        String[] args = {cloud, cloud, key[0], key[1], key[2], key[0], key[1], key[2]};
        // Example: inbox messages from user 7 at times 10 and 20 give only the one at 20; ties on
        // timestamp go to the higher _id.
        return readMessages(selection, args, ORDER_NEWEST_FIRST, null);
    }

    /** A message's conversation (three arguments: the inbox and the two team message types). */
    private static String conversationKey(String table) {
        // The 'u' and 't' prefixes keep a user and a team with the same ID apart: an inbox message
        // from user 5 is 'u5', a type 1 message to team 5 is 't5', any other message to user 5 is
        // 'u5' too.
        return "CASE WHEN " + table + M_BOX + " = ? THEN 'u' || " + table + M_SENDER + U_ID
                + " WHEN " + table + M_TYPE + " IN (?, ?) THEN 't' || " + table + M_TEAM_ID
                + " ELSE 'u' || " + table + M_SENDEE + U_ID + " END";
    }

    /**
     * The live alerts: inbox messages that have no response yet and were not recalled. With
     * orderByPriority they come most urgent first (priority 1 emergency .. 4 low), newest first
     * within a priority; otherwise newest first.
     */
    public ArrayList<Message> getActiveMessages(boolean orderByPriority) {
        // Same rows as getTopPriorityMessage; only the order differs with the flag.
        return readMessages(activeSelection(), activeSelectionArgs(),
                orderByPriority ? ORDER_BY_PRIORITY : ORDER_NEWEST_FIRST, null);
    }

    /**
     * The first of getActiveMessages(true), or null when there is no live alert.
     */
    public Message getTopPriorityMessage() {
        // Limited to one row by the database.
        ArrayList<Message> messages = readMessages(activeSelection(), activeSelectionArgs(),
                ORDER_BY_PRIORITY, "1");
        // Null when there is no live alert.
        return messages.isEmpty() ? null : messages.get(0);
    }

    /**
     * Inbox rows with a response below 0 and an ACK status other than recalled.
     */
    private static String activeSelection() {
        // Three placeholders, filled by activeSelectionArgs in the same order.
        return M_BOX + " = ? AND " + M_RESPONSE + " < ? AND " + M_ACK_STATUS + " <> ?";
    }

    /**
     * Example: an inbox message with response -1 and ACK status 2 is live; once setMessageResponse
     * stores 0 or more, or its status is recalled, it is not.
     */
    private static String[] activeSelectionArgs() {
        // Values for box, response limit and recalled status, in that order.
        return new String[]{String.valueOf(Message.INBOX), "0",
                String.valueOf(Parameter.MSG_ACK_STATUS_RECALLED)};
    }

    /**
     * Inbox messages that have a response (the "Recent"/"Archive" list), the latest response
     * first.
     */
    public ArrayList<Message> getRespondedMessages() {
        // Response 0 or more means a response is stored; the responded time sorts first, then the
        // send time and _id.
        return readMessages(M_BOX + " = ? AND " + M_RESPONSE + " >= ?",
                new String[]{String.valueOf(Message.INBOX), "0"},
                M_TIMESTAMP_UPDATED + " DESC, " + ORDER_NEWEST_FIRST, null);
    }

    /**
     * Outbox messages, newest first.
     */
    public ArrayList<Message> getOutboxMessages() {
        // Every outbox row, in the newest-first order.
        return readMessages(M_BOX + " = ?", new String[]{String.valueOf(Message.OUTBOX)},
                ORDER_NEWEST_FIRST, null);
    }

    /**
     * One conversation, oldest first (the bubbles screen scrolls to the newest at the bottom).
     * The ID is a user's or a team's, as the callers pass either: a user's conversation is the
     * inbox messages from that user and the direct outbox messages to them, a team's (or personal
     * group's) the outbox messages sent to it. Messages of another signed-in user are left out.
     */
    public ArrayList<Message> getMessagesForUserId(long otherUserOrTeamID, long currentUserID) {
        // The other side's ID, matched against sender, sendee or team depending on the clause.
        String other = String.valueOf(otherUserOrTeamID);
        // The signed-in user, matched on the other side of each clause.
        String me = String.valueOf(currentUserID);
        // The inbox box value, used by each of the three clauses.
        String inbox = String.valueOf(Message.INBOX);
        // Three clauses: inbox from the other user to me; direct non-team messages to them; team
        // (types 1 and 2) messages to that team ID. A NULL user ID on my side is let through.
        String selection =
                "(" + M_BOX + " = ? AND " + M_SENDER + U_ID + " = ? AND ("
                        + M_SENDEE + U_ID + " = ? OR " + M_SENDEE + U_ID + " IS NULL))"
                + " OR (" + M_BOX + " <> ? AND " + M_TYPE + " NOT IN (?, ?) AND " + M_SENDEE + U_ID + " = ? AND ("
                        + M_SENDER + U_ID + " = ? OR " + M_SENDER + U_ID + " IS NULL))"
                + " OR (" + M_BOX + " <> ? AND " + M_TYPE + " IN (?, ?) AND " + M_TEAM_ID + " = ? AND ("
                        + M_SENDER + U_ID + " = ? OR " + M_SENDER + U_ID + " IS NULL))";
        // Thirteen values, in the order of the placeholders of the three clauses.
        String[] args = {
                inbox, other, me,
                inbox, "1", "2", other, me,
                inbox, "1", "2", other, me
        };
        // Example: with otherUserOrTeamID 5 and currentUserID 9, an inbox message from 5 to 9 and
        // an outbox message of type 0 from 9 to 5 both match, oldest first.
        return readMessages(selection, args, ORDER_OLDEST_FIRST, null);
    }

    /**
     * Deletes one message by device message ID and announces it.
     */
    public void deleteMessage(long deviceMessageID) {
        // The number of rows removed; 0 when the ID is not stored.
        int rows = db().delete(T_MESSAGES, M_ID + " = ?", new String[]{String.valueOf(deviceMessageID)});
        // Runs after every delete, so the deleted message's task goes too unless another message
        // still refers to it.
        deleteUnusedTasks();
        // Nothing is broadcast when no row was removed.
        if (rows > 0) {
            // Listeners learn which single message went.
            Intent intent = new Intent(Parameter.BROADCAST_MESSAGES_DELETED);
            // The device message ID of the deleted row.
            intent.putExtra(Parameter.EXTRA_DEVICE_MESSAGE_ID, deviceMessageID);
            // Sent after the row is gone.
            sendBroadcast(intent);
        }
    }

    /**
     * Deletes every message of one kind: Message.INBOX (0) or Message.OUTBOX (1).
     */
    public void deleteAllMessages(int inboxOutboxCloud) {
        // The rows removed from this box; other boxes are kept.
        int rows = db().delete(T_MESSAGES, M_BOX + " = ?", new String[]{String.valueOf(inboxOutboxCloud)});
        // Removes the tasks of the deleted messages.
        deleteUnusedTasks();
        // Nothing is broadcast when the box was empty.
        if (rows > 0) {
            // Without a device message ID, meaning a whole set went.
            sendBroadcast(new Intent(Parameter.BROADCAST_MESSAGES_DELETED));
        }
    }

    /**
     * Stores a response to a message, found by device ID or (with the flag) by server ID, and
     * broadcasts com.solletia.MESSAGE_RESPONDED with both IDs and the status string of the
     * response.
     */
    public void setMessageResponse(long messageID, boolean idIsServerMessageID, int response, long timestamp,
                                   long userIDResponded, String usernameResponded, boolean confirmed) {
        // Server message ID 0 would match every message stored without a server ID, so it is
        // refused.
        if (idIsServerMessageID && messageID == 0) {
            // Logged; nothing is updated or broadcast.
            Log.w(TAG, "setMessageResponse: no server message id");
            // Returns without changes.
            return;
        }
        // The same selection is used for the update and for reading the IDs back.
        String selection = (idIsServerMessageID ? M_SERVER_ID : M_ID) + " = ?";
        // The only placeholder value: the device or server message ID.
        String[] args = {String.valueOf(messageID)};

        // The response and who gave it, written in one update.
        ContentValues cv = new ContentValues();
        // A code of 0 or more moves the message from getActiveMessages to getRespondedMessages.
        cv.put(M_RESPONSE, response);
        // The response time also orders getRespondedMessages.
        cv.put(M_TIMESTAMP_UPDATED, timestamp);
        // The user ID of the responder.
        cv.put(M_USER_ID_RESPONDED, userIDResponded);
        // The name of the responder.
        cv.put(M_USERNAME_RESPONDED, usernameResponded);
        // Stored as 1 or 0.
        cv.put(M_RESPONSE_CONFIRMED, confirmed ? 1 : 0);
        // By server ID this may update several rows that share it.
        int rows = db().update(T_MESSAGES, cv, selection, args);
        // Logs the ID, how it was matched, the response and the rows updated.
        Log.d(TAG, "setMessageResponse " + messageID + " (server id: " + idIsServerMessageID + ") = " + response
                + ", rows " + rows);
        // No broadcast for a message that is not stored.
        if (rows == 0)
            return;

        // Both IDs are read back so the broadcast carries them whichever one was given.
        long deviceID = -1;
        // Stays -1 unless the row is read back.
        long serverID = -1;
        // The newest matching row, as getMessage picks it.
        Cursor c = db().query(T_MESSAGES, new String[]{M_ID, M_SERVER_ID}, selection, args,
                null, null, M_ID + " DESC", "1");
        // The cursor is closed in finally.
        try {
            // Reads the device and server ID of that row.
            if (c.moveToFirst()) {
                // The device message ID of the row.
                deviceID = c.getLong(0);
                // The server message ID of the row.
                serverID = c.getLong(1);
            }
        } finally {
            // Closes the lookup cursor.
            c.close();
        }
        // No broadcast when the row could not be read back.
        if (deviceID < 0)
            return;

        // Announces the response after it is stored.
        Intent intent = new Intent(Parameter.BROADCAST_MESSAGE_RESPONDED);
        // The device message ID of the responded row.
        intent.putExtra(Parameter.EXTRA_DEVICE_MESSAGE_ID, deviceID);
        // The server message ID of the responded row.
        intent.putExtra(Parameter.EXTRA_SERVER_MESSAGE_ID, serverID);
        // The response is sent as its status string, not as the code.
        intent.putExtra(Parameter.EXTRA_MESSAGE_STATUS, Status.getStatusStrFromStatus(response));
        // Sent through the local broadcast helper, which logs instead of throwing.
        sendBroadcast(intent);
    }

    /**
     * Marks the message read. With updateAckStatus (every message but a RESPONSE) its ACK status
     * becomes read (4) as well.
     */
    public void setMessageAsRead(long deviceMessageID, boolean updateAckStatus) {
        // The read flag and, optionally, the ACK status in one update.
        ContentValues cv = new ContentValues();
        // Marks the message as read.
        cv.put(M_READ, 1);
        // Written directly, so this sets read (4) without the forward-only check of
        // updateMessageWithStatus.
        if (updateAckStatus)
            cv.put(M_ACK_STATUS, Parameter.MSG_ACK_STATUS_MESSAGE_READ);
        // No row changes when the ID is not stored.
        db().update(T_MESSAGES, cv, M_ID + " = ?", new String[]{String.valueOf(deviceMessageID)});
    }

    /**
     * A delivery state of a message (0 sending, 1 server ACK, 2/3 device ACK, 4 read, 5 failed,
     * 9 recalled). The states 0 to 4 only move forward, as ACKs of team members may arrive in any
     * order; each read (4) is counted for getNumberOfACKs. A state written also writes when it was
     * reached (the last-updated time).
     */
    public void updateMessageWithStatus(long deviceMessageID, int status) {
        // One connection for the read and the write.
        SQLiteDatabase db = db();
        // The device message ID as the only placeholder value.
        String[] args = {String.valueOf(deviceMessageID)};
        // Reading the current state and writing the new one share a transaction, so two ACKs
        // handled in turn each see the other's count.
        db.beginTransaction();
        // The read and the update both run inside the transaction.
        try {
            // The current ACK status and read count of the row.
            Cursor c = db.query(T_MESSAGES, new String[]{M_ACK_STATUS, M_NUMBER_OF_ACKS}, M_ID + " = ?", args,
                    null, null, null);
            // The stored ACK status.
            int current;
            // The stored count of read ACKs.
            int acks;
            // The cursor is closed in finally.
            try {
                // An unknown ID ends here; the transaction ends without being marked successful,
                // and nothing was written.
                if (!c.moveToFirst()) {
                    // Logged for an ID that is not stored.
                    Log.w(TAG, "updateMessageWithStatus: no message " + deviceMessageID);
                    // Returns without writing; the finally blocks close the cursor and end the
                    // transaction.
                    return;
                }
                // The stored ACK status.
                current = c.getInt(0);
                // The stored read count.
                acks = c.getInt(1);
            } finally {
                // Closes the lookup cursor before the update.
                c.close();
            }

            // Stays empty when nothing has to be written.
            ContentValues cv = new ContentValues();
            // Example: stored 4 and a late 2 goes back and is dropped; stored 4 and 5 (failed) is
            // written; stored 0 or 9 takes any new state.
            boolean goesBack = current >= 1 && current <= Parameter.MSG_ACK_STATUS_MESSAGE_READ
                    && status >= 0 && status < current;
            // The state and its time change together or not at all.
            if (!goesBack) {
                // The new ACK state.
                cv.put(M_ACK_STATUS, status);
                // The time the state was reached.
                cv.put(M_TIMESTAMP_UPDATED, System.currentTimeMillis());
            }
            // Counted even when the state itself was not written; example: stored 4 with 2 acks
            // and another read gives 3.
            if (status == Parameter.MSG_ACK_STATUS_MESSAGE_READ)
                cv.put(M_NUMBER_OF_ACKS, acks + 1);
            // An update only when a state or a count changed.
            if (cv.size() > 0)
                db.update(T_MESSAGES, cv, M_ID + " = ?", args);
            // Marks the transaction to commit when it ends.
            db.setTransactionSuccessful();
        } finally {
            // Commits, or rolls back if a step threw.
            db.endTransaction();
        }
    }

    /**
     * How many read ACKs the message has had (team members who read it).
     */
    public int getNumberOfACKs(long deviceMessageID) {
        // The read count of the row.
        Cursor c = db().query(T_MESSAGES, new String[]{M_NUMBER_OF_ACKS}, M_ID + " = ?",
                new String[]{String.valueOf(deviceMessageID)}, null, null, null);
        // The cursor is closed in finally.
        try {
            // 0 when the message is not stored.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            // Closes the cursor after the count is read.
            c.close();
        }
    }

    /**
     * 1 while the message's voice is playing, 0 otherwise.
     */
    public void setMessageAudioPlaying(long deviceMessageID, int playing) {
        // Stored as given; DbHelper.onOpen resets every row to 0 when the database opens.
        ContentValues cv = new ContentValues();
        // The playing flag as passed.
        cv.put(M_AUDIO_PLAYING, playing);
        // No row changes when the ID is not stored.
        db().update(T_MESSAGES, cv, M_ID + " = ?", new String[]{String.valueOf(deviceMessageID)});
    }

    /**
     * Writes the column directly without going through a Message.
     */
    public void setMessageReportingEndTimestamp(long deviceMessageID, long reportingEndTimestamp) {
        // The new reporting end time.
        ContentValues cv = new ContentValues();
        // readMessages passes only a non-zero value back to the message.
        cv.put(M_REPORTING_END, reportingEndTimestamp);
        // No row changes when the ID is not stored.
        db().update(T_MESSAGES, cv, M_ID + " = ?", new String[]{String.valueOf(deviceMessageID)});
    }

    /**
     * Replaces the stored asset XML of the message.
     */
    public void updateMessageAssetXML(long deviceMessageID, String assetDataXML) {
        // The new asset XML.
        ContentValues cv = new ContentValues();
        // Null stores NULL.
        cv.put(M_ASSET_XML, assetDataXML);
        // No row changes when the ID is not stored.
        db().update(T_MESSAGES, cv, M_ID + " = ?", new String[]{String.valueOf(deviceMessageID)});
    }

    /**
     * Every column but _id, so an insert gets a fresh device message ID.
     */
    private ContentValues messageValues(Message m) {
        // One column per message field.
        ContentValues cv = new ContentValues();
        // Server message ID, used by the inbox duplicate check.
        cv.put(M_SERVER_ID, m.getServerMessageID());
        // Cloud message ID, stored as given.
        cv.put(M_CLOUD_ID, m.getCloudMessageID());
        // The message type, which decides its conversation key.
        cv.put(M_TYPE, m.getMessageType());
        // Inbox, outbox or cloud.
        cv.put(M_BOX, m.getInboxOutboxCloud());
        // Priority, used by the priority order.
        cv.put(M_PRIORITY, m.getPriority());
        // The text as getText(false) returns it.
        cv.put(M_TEXT, m.getText(false));
        // Send or receive time.
        cv.put(M_TIMESTAMP, m.getTimestamp());
        // Last-updated time.
        cv.put(M_TIMESTAMP_UPDATED, m.getTimestampLastUpdated());
        // The ACK state the message carries.
        cv.put(M_ACK_STATUS, m.getACKstatus());
        // The read count the message carries.
        cv.put(M_NUMBER_OF_ACKS, m.getNumberOfAKs());
        // The response code; below 0 means not yet responded.
        cv.put(M_RESPONSE, m.getResponse());
        // Stored as 1 or 0.
        cv.put(M_RESPONSE_CONFIRMED, m.isResponseConfirmed() ? 1 : 0);
        // The responder's user ID.
        cv.put(M_USER_ID_RESPONDED, m.getUserIDResponded());
        // The responder's name.
        cv.put(M_USERNAME_RESPONDED, m.getUsernameResponded());
        // Stored as 1 or 0.
        cv.put(M_READ, m.isRead() ? 1 : 0);
        // Stored as 1 or 0.
        cv.put(M_AUDIO_PLAYING, m.isAudioPlaying() ? 1 : 0);
        // Stored as 1 or 0.
        cv.put(M_IS_GROUP, m.isGroup() ? 1 : 0);
        // Local image path.
        cv.put(M_IMAGE_PATH, m.getImagePath());
        // Local audio path.
        cv.put(M_AUDIO_PATH, m.getAudioPath());
        // Local attachment path.
        cv.put(M_ATTACHMENT_PATH, m.getAttachmentPath());
        // The message's own SIP extension.
        cv.put(M_SIP_EXT, m.getSipExt());
        // A null sender or sendee leaves its six columns NULL, which readMessageUser turns back
        // into null.
        putUser(cv, M_SENDER, m.getSender());
        // The sendee's six columns, or NULL for none.
        putUser(cv, M_SENDEE, m.getSendee());
        // The team or personal group the message was sent to, if any.
        Team team = m.getTeamToSend();
        // Without a team the team columns stay NULL and readMessageTeam returns null.
        if (team != null) {
            // The team's ID.
            cv.put(M_TEAM_ID, team.getId());
            // The team's name.
            cv.put(M_TEAM_NAME, team.getName());
            // Checked as PersonalGroup first, since PersonalGroup extends Team.
            cv.put(M_TEAM_KIND, team instanceof PersonalGroup ? KIND_GROUP : KIND_TEAM);
        }
        // A loaded task's own ID wins over the message's task ID.
        cv.put(M_TASK_ID, m.getTask() != null ? m.getTask().getTaskID() : m.getTaskID());
        // Asset XML of the message.
        cv.put(M_ASSET_XML, m.getAssetDataXML());
        // Destination latitude.
        cv.put(M_DEST_LAT, m.getDestLat());
        // Destination longitude.
        cv.put(M_DEST_LNG, m.getDestLng());
        // Reporting timeout in minutes.
        cv.put(M_REPORTING_TIMEOUT, m.getReportingTimeoutInMinutes());
        // Reporting end time.
        cv.put(M_REPORTING_END, m.getReportingEndTimestamp());
        // Values for insert; the caller adds no more.
        return cv;
    }

    /**
     * Writes the six prefixed columns of one side of a message.
     */
    private static void putUser(ContentValues cv, String prefix, User user) {
        // Nothing is put for a null user, leaving its columns NULL.
        if (user == null)
            return;
        // The user ID column; readMessageUser keys on it.
        cv.put(prefix + U_ID, user.getUserID());
        // First name, possibly null.
        cv.put(prefix + U_FIRST_NAME, user.getFirstName());
        // Last name, possibly null.
        cv.put(prefix + U_LAST_NAME, user.getLastName());
        // User type.
        cv.put(prefix + U_TYPE, user.getType());
        // The user's current status at the time of storing.
        cv.put(prefix + U_STATUS, user.getCurrentStatus());
        // The user's SIP extension.
        cv.put(prefix + U_SIP_EXT, user.getSipExt());
    }

    /**
     * Builds one Message per row, then loads tasks and reporting ends in a second pass once the
     * cursor is closed.
     */
    private ArrayList<Message> readMessages(String selection, String[] args, String orderBy, String limit) {
        // The connection is kept for the task reads after the cursor closes.
        SQLiteDatabase db = db();
        // The messages, in cursor order.
        ArrayList<Message> messages = new ArrayList<>();
        // Kept parallel to messages: entry i is the reporting end of message i.
        ArrayList<Long> reportingEnds = new ArrayList<>();
        // A null column list selects every column, which the getters below need since
        // getColumnIndexOrThrow throws for a missing one.
        Cursor c = db.query(T_MESSAGES, null, selection, args, null, null, orderBy, limit);
        // The cursor is closed in finally.
        try {
            // One Message per row, in the order the caller asked for.
            while (c.moveToNext()) {
                // A fresh message for the row.
                Message m = new Message();
                // The row's _id becomes the device message ID.
                m.setDeviceMessageID(getLong(c, M_ID));
                // Server message ID of the row.
                m.setServerMessageID(getInt(c, M_SERVER_ID));
                // Cloud message ID of the row.
                m.setCloudMessageID(getInt(c, M_CLOUD_ID));
                // Message type of the row.
                m.setMessageType(getInt(c, M_TYPE));
                // Inbox, outbox or cloud.
                m.setInboxOutboxCloud(getInt(c, M_BOX));
                // Priority of the row.
                m.setPriority(getInt(c, M_PRIORITY));
                // Text of the row.
                m.setText(getString(c, M_TEXT));
                // Send or receive time.
                m.setTimestamp(getLong(c, M_TIMESTAMP));
                // Last-updated time.
                m.setTimestampLastUpdated(getLong(c, M_TIMESTAMP_UPDATED));
                // ACK state of the row.
                m.setACKstatus(getInt(c, M_ACK_STATUS));
                // Read count of the row.
                m.setNumberOfAKs(getInt(c, M_NUMBER_OF_ACKS));
                // The false argument is passed to every setter that takes one while reading.
                m.setResponse(getInt(c, M_RESPONSE), false);
                // 1 reads as confirmed.
                m.setResponseConfirmed(getInt(c, M_RESPONSE_CONFIRMED) != 0);
                // The responder's user ID.
                m.setUserIDResponded(getLong(c, M_USER_ID_RESPONDED));
                // The responder's name.
                m.setUsernameResponded(getString(c, M_USERNAME_RESPONDED));
                // Read flag, with the extra flags set to false.
                m.setRead(getInt(c, M_READ) != 0, false, false);
                // Playing flag, with the extra flags set to false.
                m.setIsAudioPlaying(getInt(c, M_AUDIO_PLAYING) != 0, false, false);
                // 1 reads as a group message.
                m.setIsGroup(getInt(c, M_IS_GROUP) != 0);
                // Local image path.
                m.setImagePath(getString(c, M_IMAGE_PATH));
                // Local audio path.
                m.setAudioPath(getString(c, M_AUDIO_PATH));
                // Local attachment path.
                m.setAttachmentPath(getString(c, M_ATTACHMENT_PATH));
                // The message's own SIP extension.
                m.setSipExt(getString(c, M_SIP_EXT));
                // Null when the row has no sender ID.
                m.setSender(readMessageUser(c, M_SENDER));
                // Null when the row has no sendee ID.
                m.setSendee(readMessageUser(c, M_SENDEE));
                // Null when the row has no team ID.
                m.setTeamToSend(readMessageTeam(c));
                // The task is loaded later from this ID.
                m.setTaskID(getLong(c, M_TASK_ID));
                // Asset XML of the row.
                m.setAssetDataXML(getString(c, M_ASSET_XML));
                // Destination latitude.
                m.setDestLat(getDouble(c, M_DEST_LAT));
                // Destination longitude.
                m.setDestLng(getDouble(c, M_DEST_LNG));
                // Reporting timeout in minutes.
                m.setReportingTimeoutInMinutes(getInt(c, M_REPORTING_TIMEOUT));
                // Added at the same index as its reporting end below.
                messages.add(m);
                // The reporting end at the same index.
                reportingEnds.add(getLong(c, M_REPORTING_END));
            }
        } finally {
            // Closes the message cursor before the tasks are read.
            c.close();
        }

        // Second pass over the rows read, by index.
        for (int i = 0; i < messages.size(); i++) {
            // The message at index i.
            Message m = messages.get(i);
            // readTask gives null when the task row is gone, so the message then carries no task.
            if (m.getTaskID() >= 0)
                m.setTask(readTask(db, m.getTaskID()));
            // Message.setReportingEndTimestamp also writes the value back (unchanged) to the
            // database, so it is only called when there is one, after the cursor is closed.
            long reportingEnd = reportingEnds.get(i);
            // A zero end time is left unset on the message.
            if (reportingEnd != 0)
                m.setReportingEndTimestamp(reportingEnd);
        }
        // Empty when no row matched.
        return messages;
    }

    /**
     * Rebuilds the sender or sendee of a message row from its prefixed columns.
     */
    private static User readMessageUser(Cursor c, String prefix) {
        // Throws if the cursor lacks the column, which the select-all in readMessages avoids.
        int idIndex = c.getColumnIndexOrThrow(prefix + U_ID);
        // A NULL user ID means the message was stored without this user.
        if (c.isNull(idIndex))
            return null;
        // A fresh user for the row.
        User user = new User();
        // The prefixed user ID.
        user.setUserID(c.getLong(idIndex));
        // a name that was never set stays unset (User turns null into a looked-up "unknown")
        String firstName = getString(c, prefix + U_FIRST_NAME);
        // Only a stored name is set.
        if (firstName != null)
            user.setFirstName(firstName);
        // The prefixed last name, or null.
        String lastName = getString(c, prefix + U_LAST_NAME);
        // Only a stored name is set.
        if (lastName != null)
            user.setLastName(lastName);
        // User type.
        user.setType(getInt(c, prefix + U_TYPE));
        // The user's stored status.
        user.setStatus(getInt(c, prefix + U_STATUS));
        // The user's SIP extension.
        user.setSipExt(getString(c, prefix + U_SIP_EXT));
        // The rebuilt user.
        return user;
    }

    /**
     * Rebuilds the team a message was sent to.
     */
    private static Team readMessageTeam(Cursor c) {
        // Throws if the cursor lacks the column.
        int idIndex = c.getColumnIndexOrThrow(M_TEAM_ID);
        // A NULL team ID means no team.
        if (c.isNull(idIndex))
            return null;
        // Only KIND_GROUP gives a PersonalGroup.
        Team team = getInt(c, M_TEAM_KIND) == KIND_GROUP ? new PersonalGroup() : new Team();
        // The team's ID.
        team.setId(c.getLong(idIndex));
        // The team's name as stored with the message.
        team.setName(getString(c, M_TEAM_NAME));
        // The rebuilt team.
        return team;
    }

    // ---------------------------------------------------------------------------------------
    // Tasks

    private static void storeTask(SQLiteDatabase db, Task task) {
        // The task's columns except its ID and local flags.
        ContentValues cv = new ContentValues();
        // Task type.
        cv.put(K_TYPE, task.getType());
        // The status code goes back to a string so readTask and Task.getStatus see the same form
        // as the wire.
        cv.put(K_STATUS, Status.getStatusStrFromStatus(task.getStatus()));
        // Task priority.
        cv.put(K_PRIORITY, task.getPriority());
        // Task timestamp.
        cv.put(K_TIMESTAMP, task.getTimestamp());
        // Task message text.
        cv.put(K_MESSAGE, task.getMessage());
        // Example: barcodes ["A", "B"] are stored as the text ["A","B"].
        cv.put(K_BARCODES, new JSONArray(task.getAllBarcodes()).toString());
        // The task ID as the only placeholder value.
        String[] args = {String.valueOf(task.getTaskID())};
        // a task sent again keeps what was stored locally about it (accepted, on hold)
        if (db.update(T_TASKS, cv, K_ID + " = ?", args) == 0) {
            // Only a new row gets the ID and the local flags from the Task.
            cv.put(K_ID, task.getTaskID());
            // Accepted flag, as 1 or 0.
            cv.put(K_ACCEPTED, task.isAcceptedAlready() ? 1 : 0);
            // On-hold flag, as 1 or 0.
            cv.put(K_ON_HOLD, task.isOnHold() ? 1 : 0);
            // Inserted when the update found no row with this task ID.
            db.insert(T_TASKS, null, cv);
        }
    }

    /**
     * Rebuilds a task from its row.
     */
    private static Task readTask(SQLiteDatabase db, long taskID) {
        // At most one row, since task_id is the primary key.
        Cursor c = db.query(T_TASKS, null, K_ID + " = ?", new String[]{String.valueOf(taskID)},
                null, null, null);
        // The cursor is closed in finally.
        try {
            // Null when no row has this task ID.
            if (!c.moveToFirst())
                return null;
            // A fresh task for the row.
            Task task = new Task();
            // The task ID.
            task.setTaskID(getLong(c, K_ID));
            // Task type.
            task.setType(getInt(c, K_TYPE));
            // The stored status string; Task.getStatus maps it back to a code.
            task.setStatusString(getString(c, K_STATUS));
            // Task priority.
            task.setPriority(getInt(c, K_PRIORITY));
            // Task timestamp.
            task.setTimestamp(getLong(c, K_TIMESTAMP));
            // Task message text.
            task.setMessage(getString(c, K_MESSAGE));
            // The JSON array text, or null.
            String barcodes = getString(c, K_BARCODES);
            // A NULL column leaves the barcode list empty.
            if (barcodes != null) {
                // Bad JSON is caught below.
                try {
                    // Parses the stored array.
                    JSONArray array = new JSONArray(barcodes);
                    // Every entry in stored order.
                    for (int i = 0; i < array.length(); i++) {
                        // JSON null entries come back as null, not as the text "null".
                        String barcode = array.isNull(i) ? null : array.getString(i);
                        // Each entry overwrites the single barcode, so the last one remains, as
                        // Task documents.
                        task.setBarcode(barcode);
                        // Every entry, in stored order.
                        task.addBarcodeToList(barcode);
                    }
                } catch (JSONException e) {
                    // Barcodes parsed before the error stay on the task; the task is still
                    // returned.
                    Log.e(TAG, "bad barcodes of task " + taskID, e);
                }
            }
            // 1 reads as accepted.
            task.setAcceptedAlready(getInt(c, K_ACCEPTED) != 0);
            // 1 reads as on hold.
            task.setOnHold(getInt(c, K_ON_HOLD) != 0);
            // The rebuilt task.
            return task;
        } finally {
            // Closes the task cursor.
            c.close();
        }
    }

    /**
     * The task's status as a Status.StatusInt code (e.g. 1 in progress, 2 completed).
     */
    public void updateStatusForTask(long taskID, int status) {
        // Only the status changes; the row's other columns stay.
        ContentValues cv = new ContentValues();
        // Stored as the status string, the form storeTask uses.
        cv.put(K_STATUS, Status.getStatusStrFromStatus(status));
        // No row changes when the task ID is not stored.
        db().update(T_TASKS, cv, K_ID + " = ?", new String[]{String.valueOf(taskID)});
    }

    /**
     * Sets the local accepted flag of a stored task.
     */
    public void setTaskAcceptedAlready(long taskID, boolean acceptedAlready) {
        // Only the flag changes.
        ContentValues cv = new ContentValues();
        // Stored as 1 or 0.
        cv.put(K_ACCEPTED, acceptedAlready ? 1 : 0);
        // No row changes when the task ID is not stored.
        db().update(T_TASKS, cv, K_ID + " = ?", new String[]{String.valueOf(taskID)});
    }

    /**
     * Sets the local on-hold flag of a stored task.
     */
    public void setTaskOnHold(long taskID, boolean onHold) {
        // Only the flag changes.
        ContentValues cv = new ContentValues();
        // Stored as 1 or 0.
        cv.put(K_ON_HOLD, onHold ? 1 : 0);
        // No row changes when the task ID is not stored.
        db().update(T_TASKS, cv, K_ID + " = ?", new String[]{String.valueOf(taskID)});
    }

    /**
     * Empties the tasks table; messages keep their task IDs, and readMessages then finds no task
     * for them.
     */
    public void deleteAllTasks() {
        // Deletes every task row.
        db().delete(T_TASKS, null, null);
    }

    /** Tasks of deleted messages go with them. */
    private void deleteUnusedTasks() {
        // The IS NOT NULL filter matters: NOT IN against a list holding a NULL matches no row in
        // SQL, so without it no task would be deleted.
        db().delete(T_TASKS, K_ID + " NOT IN (SELECT " + M_TASK_ID + " FROM " + T_MESSAGES
                + " WHERE " + M_TASK_ID + " IS NOT NULL)", null);
    }

    // ---------------------------------------------------------------------------------------
    // Contacts, teams, personal groups

    /**
     * Stores the contact, replacing the stored one with the same user ID.
     */
    public void addContact(User user) {
        // A null user stores nothing.
        if (user == null)
            return;
        // One contact row per user ID.
        ContentValues cv = new ContentValues();
        // The user ID, the row's primary key.
        cv.put(P_ID, user.getUserID());
        // First name, possibly null.
        cv.put(P_FIRST_NAME, user.getFirstName());
        // Last name, possibly null.
        cv.put(P_LAST_NAME, user.getLastName());
        // Position, as text.
        cv.put(P_POSITION, user.getPosition());
        // Department, as text.
        cv.put(P_DEPARTMENT, user.getDepartment());
        // App type, as text.
        cv.put(P_APP_TYPE, user.getAppType());
        // Device type, as text.
        cv.put(P_DEVICE_TYPE, user.getDeviceType());
        // User type.
        cv.put(P_TYPE, user.getType());
        // The user's current status.
        cv.put(P_STATUS, user.getCurrentStatus());
        // Stored as 1 or 0.
        cv.put(P_CLOUD, user.isCloudReachable() ? 1 : 0);
        // SIP extension, used by getDisplayNameForSipExt.
        cv.put(P_SIP_EXT, user.getSipExt());
        // Stored as 1 or 0.
        cv.put(P_CONFERENCE, user.isConferenceUser() ? 1 : 0);
        // Stored as 1 or 0.
        cv.put(P_READ_REQUIRED, user.isReadRequired() ? 1 : 0);
        // REPLACE on the user_id primary key overwrites every column of a stored contact.
        db().insertWithOnConflict(T_CONTACTS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Empties the contacts table.
     */
    public void clearContacts() {
        // Deletes every contact row.
        db().delete(T_CONTACTS, null, null);
    }

    /**
     * True when a contact row has this user ID.
     */
    public boolean isUserExist(long userID) {
        // Only the ID column is needed to test existence.
        Cursor c = db().query(T_CONTACTS, new String[]{P_ID}, P_ID + " = ?", new String[]{String.valueOf(userID)},
                null, null, null);
        // The cursor is closed in finally.
        try {
            // True when a row was found.
            return c.moveToFirst();
        } finally {
            // Closes the cursor.
            c.close();
        }
    }

    /**
     * The stored contact, or null when the user is not a stored contact.
     */
    public User getUserForID(long userID) {
        // At most one row, since user_id is the primary key.
        Cursor c = db().query(T_CONTACTS, null, P_ID + " = ?", new String[]{String.valueOf(userID)},
                null, null, null);
        // The cursor is closed in finally.
        try {
            // readContact builds the user from the row.
            return c.moveToFirst() ? readContact(c) : null;
        } finally {
            // Closes the cursor.
            c.close();
        }
    }

    /**
     * The display name of the contact with this SIP extension, or "" when there is none.
     */
    public String getDisplayNameForSipExt(String sipExt) {
        // A null or empty extension never matches.
        if (sipExt == null || sipExt.isEmpty())
            return "";
        // Several contacts may share an extension; the first row found wins.
        Cursor c = db().query(T_CONTACTS, null, P_SIP_EXT + " = ?", new String[]{sipExt},
                null, null, null, "1");
        // The cursor is closed in finally.
        try {
            // The display name of the contact found.
            return c.moveToFirst() ? readContact(c).getDisplayName() : "";
        } finally {
            // Closes the cursor.
            c.close();
        }
    }

    /**
     * Rebuilds a contact from a full contacts row.
     */
    private static User readContact(Cursor c) {
        // A fresh user for the row.
        User user = new User();
        // The user ID.
        user.setUserID(getLong(c, P_ID));
        // The first name, or null.
        String firstName = getString(c, P_FIRST_NAME);
        // As in readMessageUser, a NULL name is left unset rather than set to null.
        if (firstName != null)
            user.setFirstName(firstName);
        // The last name, or null.
        String lastName = getString(c, P_LAST_NAME);
        // Only a stored name is set.
        if (lastName != null)
            user.setLastName(lastName);
        // Position, possibly null.
        user.setPosition(getString(c, P_POSITION));
        // Department, possibly null.
        user.setDepartment(getString(c, P_DEPARTMENT));
        // App type, possibly null.
        user.setAppType(getString(c, P_APP_TYPE));
        // Device type, possibly null.
        user.setDeviceType(getString(c, P_DEVICE_TYPE));
        // User type.
        user.setType(getInt(c, P_TYPE));
        // Stored status.
        user.setStatus(getInt(c, P_STATUS));
        // 1 reads as cloud reachable.
        user.setCloudReachable(getInt(c, P_CLOUD) != 0);
        // SIP extension, possibly null.
        user.setSipExt(getString(c, P_SIP_EXT));
        // 1 reads as a conference user.
        user.setIsConferenceUser(getInt(c, P_CONFERENCE) != 0);
        // 1 reads as read required.
        user.setReadRequired(getInt(c, P_READ_REQUIRED) != 0);
        // The rebuilt contact.
        return user;
    }

    /**
     * Stores the team, replacing the stored one with the same ID.
     */
    public void addTeam(Team team) {
        // A null team stores nothing.
        if (team == null)
            return;
        // One team row per ID.
        ContentValues cv = new ContentValues();
        // The team's ID, the row's primary key.
        cv.put(G_ID, team.getId());
        // The team's name.
        cv.put(G_NAME, team.getName());
        // REPLACE on the id primary key overwrites the name of a stored team.
        db().insertWithOnConflict(T_TEAMS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Empties the teams table.
     */
    public void clearTeams() {
        // Deletes every team row.
        db().delete(T_TEAMS, null, null);
    }

    /**
     * Stores the group and its members (users and teams), replacing a stored group with the same
     * ID.
     */
    public void addPersonalGroup(PersonalGroup group) {
        // A null group stores nothing.
        if (group == null)
            return;
        // One connection for the whole transaction.
        SQLiteDatabase db = db();
        // The group ID as the only placeholder value.
        String[] groupArgs = {String.valueOf(group.getId())};
        // The group row and its member rows are written in one transaction.
        db.beginTransaction();
        // Each step runs inside the transaction.
        try {
            // The group's own row.
            ContentValues cv = new ContentValues();
            // The group's ID, the row's primary key.
            cv.put(G_ID, group.getId());
            // The group's name.
            cv.put(G_NAME, group.getName());
            // REPLACE on the id primary key overwrites the name of a stored group.
            db.insertWithOnConflict(T_GROUPS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            // The old members are deleted first, so the stored list becomes exactly the given one,
            // not a merge.
            db.delete(T_GROUP_MEMBERS, GM_GROUP_ID + " = ?", groupArgs);
            // A null member list leaves the group with no members.
            if (group.getGroupMembers() != null) {
                // One member row per member.
                for (Row member : group.getGroupMembers()) {
                    // One member row.
                    ContentValues mv = new ContentValues();
                    // Links the member to the group.
                    mv.put(GM_GROUP_ID, group.getId());
                    // Users are stored by user ID and display name.
                    if (member instanceof User) {
                        // KIND_USER marks a user member.
                        mv.put(GM_KIND, KIND_USER);
                        // The user ID.
                        mv.put(GM_MEMBER_ID, ((User) member).getUserID());
                        // The user's display name.
                        mv.put(GM_NAME, ((User) member).getDisplayName());
                    } else if (member instanceof Team) {
                        // PersonalGroup is tested before Team, since it extends Team.
                        mv.put(GM_KIND, member instanceof PersonalGroup ? KIND_GROUP : KIND_TEAM);
                        // The team or group ID.
                        mv.put(GM_MEMBER_ID, ((Team) member).getId());
                        // The team or group name.
                        mv.put(GM_NAME, ((Team) member).getName());
                    } else {
                        // A member of any other Row type is skipped.
                        continue;
                    }
                    // Each member is inserted as a new row.
                    db.insert(T_GROUP_MEMBERS, null, mv);
                }
            }
            // Marks the transaction to commit when it ends.
            db.setTransactionSuccessful();
        } finally {
            // Commits, or rolls back if a step threw.
            db.endTransaction();
        }
    }

    /**
     * Empties both group tables.
     */
    public void clearPersonalGroups() {
        // One connection for the whole transaction.
        SQLiteDatabase db = db();
        // Members and groups are cleared in one transaction.
        db.beginTransaction();
        // Each delete runs inside the transaction.
        try {
            // Every member row.
            db.delete(T_GROUP_MEMBERS, null, null);
            // Every group row.
            db.delete(T_GROUPS, null, null);
            // Marks the transaction to commit when it ends.
            db.setTransactionSuccessful();
        } finally {
            // Commits, or rolls back if a delete threw.
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Templates

    private ContentValues templateValues(Template template) {
        // The columns a template update changes; from_server and user_id are set only on insert,
        // so updateTemplate never moves a template between owners.
        ContentValues cv = new ContentValues();
        // Heading.
        cv.put(TP_HEADING, template.getHeading());
        // Body text.
        cv.put(TP_CONTENT, template.getContentText());
        // Stored as 1 or 0.
        cv.put(TP_QUICK_REPLY, template.isQuickReply() ? 1 : 0);
        // Audio bytes, stored as a BLOB.
        cv.put(TP_AUDIO, template.getAudioInBytes());
        // Target string.
        cv.put(TP_TARGET, template.getTargetStr());
        // The shared columns of a template.
        return cv;
    }

    /**
     * Stores a new template of the signed-in user and returns its ID (also set on the template).
     */
    public long addTemplate(Template template) {
        // The shared columns, then the owner columns.
        ContentValues cv = templateValues(template);
        // Stored as 1 or 0.
        cv.put(TP_FROM_SERVER, template.isFromServer() ? 1 : 0);
        // The owner is the "userID" config at the time of the call, -1 when it is unset.
        cv.put(TP_USER_ID, getLongConfig("userID"));
        // insert returns -1 on failure, and that value is also set on the template.
        long id = db().insert(T_TEMPLATES, null, cv);
        // Later updateTemplate and deleteTemplate calls use this ID.
        template.setTemplateID(id);
        // The new template ID.
        return id;
    }

    /**
     * Rewrites the template row with its ID.
     */
    public void updateTemplate(Template template) {
        // No row changes when the ID is not stored.
        db().update(T_TEMPLATES, templateValues(template), TP_ID + " = ?",
                new String[]{String.valueOf(template.getTemplateID())});
    }

    /**
     * Deletes the template row with this ID.
     */
    public void deleteTemplate(long templateID) {
        // No row changes when the ID is not stored.
        db().delete(T_TEMPLATES, TP_ID + " = ?", new String[]{String.valueOf(templateID)});
    }

    /**
     * Replaces the templates from the server config with these; each gets its new ID.
     */
    public void setTemplates(List<Template> templates) {
        // One connection for the whole transaction.
        SQLiteDatabase db = db();
        // The delete and all inserts share one transaction, so a failure leaves the old server
        // templates in place.
        db.beginTransaction();
        // Each step runs inside the transaction.
        try {
            // Only server templates are deleted; local templates keep their rows and IDs.
            db.delete(T_TEMPLATES, TP_FROM_SERVER + " = ?", new String[]{"1"});
            // A null list clears the server templates and adds none.
            if (templates != null) {
                // One new row per given template.
                for (Template template : templates) {
                    // The shared columns of the template.
                    ContentValues cv = templateValues(template);
                    // Marks it as a server template; user_id stays NULL.
                    cv.put(TP_FROM_SERVER, 1);
                    // Each new row gets a fresh AUTOINCREMENT ID, set on the template.
                    template.setTemplateID(db.insert(T_TEMPLATES, null, cv));
                }
            }
            // Marks the transaction to commit when it ends.
            db.setTransactionSuccessful();
        } finally {
            // Commits, or rolls back if a step threw.
            db.endTransaction();
        }
    }

    /**
     * Gives a user the default local templates, once (on the user's first login here).
     */
    public void createDefaultTemplates(long userID) {
        // Example: user 42 has the marker key "defaultTemplatesCreated_42".
        String key = DEFAULT_TEMPLATES_KEY + userID;
        // Once the marker reads true the templates are not added again.
        if (getBoolConfig(key))
            return;
        // One connection for the whole transaction.
        SQLiteDatabase db = db();
        // All default templates are inserted in one transaction.
        db.beginTransaction();
        // Each insert runs inside the transaction.
        try {
            // The heading and the content are the same text.
            for (String text : DEFAULT_TEMPLATES) {
                // One row per default text.
                ContentValues cv = new ContentValues();
                // Heading.
                cv.put(TP_HEADING, text);
                // Content, the same text.
                cv.put(TP_CONTENT, text);
                // Default templates are quick replies.
                cv.put(TP_QUICK_REPLY, 1);
                // Local, not from the server.
                cv.put(TP_FROM_SERVER, 0);
                // Owned by the given user.
                cv.put(TP_USER_ID, userID);
                // Inserted as a new row.
                db.insert(T_TEMPLATES, null, cv);
            }
            // Marks the transaction to commit when it ends.
            db.setTransactionSuccessful();
        } finally {
            // Commits, or rolls back if an insert threw.
            db.endTransaction();
        }
        // The marker is set after the commit; a failed insert throws before it, so the next call
        // tries again.
        setConfig(key, "true");
    }

    /**
     * The server templates and the signed-in user's own, by heading (ignoring case).
     */
    public ArrayList<Template> getTemplates() {
        // Filled from the cursor, then sorted.
        ArrayList<Template> templates = new ArrayList<>();
        // Rows are read by ID, so the stable sort below keeps ID order among equal headings.
        Cursor c = db().query(T_TEMPLATES, null, TP_FROM_SERVER + " = ? OR " + TP_USER_ID + " = ?",
                new String[]{"1", String.valueOf(getLongConfig("userID"))}, null, null, TP_ID + " ASC");
        // The cursor is closed in finally.
        try {
            // One Template per row.
            while (c.moveToNext()) {
                // A fresh template for the row.
                Template template = new Template();
                // The row's ID.
                template.setTemplateID(getLong(c, TP_ID));
                // The heading, or null.
                String heading = getString(c, TP_HEADING);
                // A NULL heading becomes "" so the sort below can compare every heading.
                template.setHeading(heading == null ? "" : heading);
                // Body text.
                template.setContentText(getString(c, TP_CONTENT));
                // 1 reads as a quick reply.
                template.setQuickReply(getInt(c, TP_QUICK_REPLY) != 0);
                // 1 reads as a server template.
                template.setFromServer(getInt(c, TP_FROM_SERVER) != 0);
                // The audio BLOB, read directly by column index.
                template.setAudioInBytes(c.getBlob(c.getColumnIndexOrThrow(TP_AUDIO)));
                // Target string.
                template.setTargetStr(getString(c, TP_TARGET));
                // Added in ID order.
                templates.add(template);
            }
        } finally {
            // Closes the cursor before sorting.
            c.close();
        }
        // Collections.sort is stable, so equal headings stay in ID order.
        Collections.sort(templates, new Comparator<Template>() {
            @Override
            public int compare(Template a, Template b) {
                // Example: "ok", "Busy", "call me" come out as "Busy", "call me", "ok".
                return a.getHeading().compareToIgnoreCase(b.getHeading());
            }
        });
        // Empty when there are no templates.
        return templates;
    }

    // ---------------------------------------------------------------------------------------
    // Alert skins, availabilities, responses (from the server config)

    /**
     * The skin of a priority, replacing the stored one. A colour of 99 means "keep the default".
     */
    public void addNewSkinForPriority(int priority, int backgroundColour, String title, int titleColour,
                                      String buttonTitle, int buttonTitleColour, int buttonBackgroundColour,
                                      int contentColour) {
        // The whole skin of one priority.
        ContentValues cv = new ContentValues();
        // The priority, the row's primary key.
        cv.put(S_PRIORITY, priority);
        // Background colour; 99 keeps the default.
        cv.put(S_BACKGROUND, backgroundColour);
        // Title text.
        cv.put(S_TITLE, title);
        // Title colour.
        cv.put(S_TITLE_COLOUR, titleColour);
        // Button title text.
        cv.put(S_BUTTON_TITLE, buttonTitle);
        // Button title colour.
        cv.put(S_BUTTON_TITLE_COLOUR, buttonTitleColour);
        // Button background colour.
        cv.put(S_BUTTON_BACKGROUND, buttonBackgroundColour);
        // Content colour.
        cv.put(S_CONTENT_COLOUR, contentColour);
        // REPLACE on the priority primary key keeps one skin per priority.
        db().insertWithOnConflict(T_SKINS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The skin of a priority, or null when the config has none.
     */
    public AlertSkin getSkinForPriority(int priority) {
        // At most one row, since priority is the primary key.
        Cursor c = db().query(T_SKINS, null, S_PRIORITY + " = ?", new String[]{String.valueOf(priority)},
                null, null, null);
        // The cursor is closed in finally.
        try {
            // Null when the config has no skin for this priority.
            if (!c.moveToFirst())
                return null;
            // The title, or null.
            String title = getString(c, S_TITLE);
            // The button title, or null.
            String buttonTitle = getString(c, S_BUTTON_TITLE);
            // NULL titles reach AlertSkin as ""; colours are passed as stored, 99 included.
            return new AlertSkin(priority,
                    getInt(c, S_BACKGROUND),
                    title == null ? "" : title,
                    getInt(c, S_TITLE_COLOUR),
                    buttonTitle == null ? "" : buttonTitle,
                    getInt(c, S_BUTTON_TITLE_COLOUR),
                    getInt(c, S_BUTTON_BACKGROUND),
                    getInt(c, S_CONTENT_COLOUR));
        } finally {
            // Closes the skin cursor.
            c.close();
        }
    }

    /**
     * Empties the skins table.
     */
    public void clearSkinTable() {
        // Deletes every skin row.
        db().delete(T_SKINS, null, null);
    }

    /**
     * A custom availability: the status code to publish and its label.
     */
    public void addAvailability(String status, String description) {
        // One availability row.
        ContentValues cv = new ContentValues();
        // The status code to publish.
        cv.put(A_STATUS, status);
        // The label shown.
        cv.put(A_DESCRIPTION, description);
        // A plain insert: adding the same pair twice stores it twice.
        db().insert(T_AVAILABILITIES, null, cv);
    }

    /**
     * The custom availabilities as (status code, label), in config order; never null.
     */
    public ArrayList<Pair<String, String>> getAvailabilities() {
        // Ordered by the AUTOINCREMENT _id, which is the insertion order.
        return readPairs(T_AVAILABILITIES, A_STATUS, A_DESCRIPTION, A_ID);
    }

    /**
     * Empties the availabilities table.
     */
    public void clearAvailabilities() {
        // Deletes every availability row.
        db().delete(T_AVAILABILITIES, null, null);
    }

    /**
     * A response the crew can give to an alert: the live-board status sent with it and its label.
     */
    public void addResponse(String liveboardStatus, String description) {
        // One response row.
        ContentValues cv = new ContentValues();
        // The live-board status sent with the response.
        cv.put(R_LIVEBOARD_STATUS, liveboardStatus);
        // The label shown.
        cv.put(R_DESCRIPTION, description);
        // A plain insert: adding the same pair twice stores it twice.
        db().insert(T_RESPONSES, null, cv);
    }

    /**
     * The responses as (live-board status, label), in config order; never null.
     */
    public ArrayList<Pair<String, String>> getResponses() {
        // Ordered by the AUTOINCREMENT _id, which is the insertion order.
        return readPairs(T_RESPONSES, R_LIVEBOARD_STATUS, R_DESCRIPTION, R_ID);
    }

    /**
     * Empties the responses table.
     */
    public void clearResponses() {
        // Deletes every response row.
        db().delete(T_RESPONSES, null, null);
    }

    /**
     * Reads two text columns of every row as pairs; either side may be null for a NULL column.
     */
    private ArrayList<Pair<String, String>> readPairs(String table, String first, String second, String order) {
        // Never null; empty when the table is.
        ArrayList<Pair<String, String>> pairs = new ArrayList<>();
        // Only the two wanted columns are selected, read by position 0 and 1 below.
        Cursor c = db().query(table, new String[]{first, second}, null, null, null, null, order + " ASC");
        // The cursor is closed in finally.
        try {
            // One pair per row, in ID order.
            while (c.moveToNext()) {
                // The first and second column of the row.
                pairs.add(new Pair<>(c.getString(0), c.getString(1)));
            }
        } finally {
            // Closes the cursor.
            c.close();
        }
        // The pairs in ID order.
        return pairs;
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private void sendBroadcast(Intent intent) {
        // Broadcasting must not undo or abort a store write, so its failures are only logged.
        try {
            // Delivered only inside this app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (RuntimeException e) {
            // The action is logged so the lost broadcast can be told apart.
            Log.e(TAG, "could not send " + intent.getAction(), e);
        }
    }

    /**
     * These getters throw IllegalArgumentException for a column the query did not select.
     */
    private static String getString(Cursor c, String column) {
        // Null for a NULL column.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * Reads an int by column name.
     */
    private static int getInt(Cursor c, String column) {
        // The column index is looked up on each call.
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    /**
     * Reads a long by column name.
     */
    private static long getLong(Cursor c, String column) {
        // The column index is looked up on each call.
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    /**
     * Reads a double by column name.
     */
    private static double getDouble(Cursor c, String column) {
        // The column index is looked up on each call.
        return c.getDouble(c.getColumnIndexOrThrow(column));
    }

    /**
     * Example: prefix "sender_" gives sender_id, sender_first_name, sender_last_name, sender_type,
     * sender_status and sender_sip_ext.
     */
    private static String userColumns(String prefix) {
        // Ends with ", " so the CREATE TABLE text can go straight on with the next column.
        return prefix + U_ID + " INTEGER, "
                + prefix + U_FIRST_NAME + " TEXT, "
                + prefix + U_LAST_NAME + " TEXT, "
                + prefix + U_TYPE + " INTEGER, "
                + prefix + U_STATUS + " INTEGER, "
                + prefix + U_SIP_EXT + " TEXT, ";
    }

    /**
     * Creates the schema on first open and resets voice flags on every open.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        /**
         * Uses the database file named by Parameter.DB_NAME.
         */
        DbHelper(Context context) {
            // The default cursor factory, at version DB_VERSION.
            super(context, Parameter.DB_NAME, null, DB_VERSION);
        }

        /**
         * Runs once, when the database file does not exist yet.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Config: one row per key.
            db.execSQL("CREATE TABLE " + T_CONFIG + " ("
                    + C_KEY + " TEXT PRIMARY KEY, "
                    + C_VALUE + " TEXT)");
            // Images: one row per image name.
            db.execSQL("CREATE TABLE " + T_IMAGES + " ("
                    + I_NAME + " TEXT PRIMARY KEY, "
                    + I_FILE + " TEXT)");
            // Messages: AUTOINCREMENT keeps device message IDs from being reused after deletes.
            db.execSQL("CREATE TABLE " + T_MESSAGES + " ("
                    + M_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + M_SERVER_ID + " INTEGER, "
                    + M_CLOUD_ID + " INTEGER, "
                    + M_TYPE + " INTEGER, "
                    + M_BOX + " INTEGER, "
                    + M_PRIORITY + " INTEGER, "
                    + M_TEXT + " TEXT, "
                    + M_TIMESTAMP + " INTEGER, "
                    + M_TIMESTAMP_UPDATED + " INTEGER, "
                    + M_ACK_STATUS + " INTEGER, "
                    + M_NUMBER_OF_ACKS + " INTEGER, "
                    + M_RESPONSE + " INTEGER, "
                    + M_RESPONSE_CONFIRMED + " INTEGER, "
                    + M_USER_ID_RESPONDED + " INTEGER, "
                    + M_USERNAME_RESPONDED + " TEXT, "
                    + M_READ + " INTEGER, "
                    + M_AUDIO_PLAYING + " INTEGER, "
                    + M_IS_GROUP + " INTEGER, "
                    + M_IMAGE_PATH + " TEXT, "
                    + M_AUDIO_PATH + " TEXT, "
                    + M_ATTACHMENT_PATH + " TEXT, "
                    + M_SIP_EXT + " TEXT, "
                    + userColumns(M_SENDER)
                    + userColumns(M_SENDEE)
                    + M_TEAM_ID + " INTEGER, "
                    + M_TEAM_NAME + " TEXT, "
                    + M_TEAM_KIND + " INTEGER, "
                    + M_TASK_ID + " INTEGER, "
                    + M_ASSET_XML + " TEXT, "
                    + M_DEST_LAT + " REAL, "
                    + M_DEST_LNG + " REAL, "
                    + M_REPORTING_TIMEOUT + " INTEGER, "
                    + M_REPORTING_END + " INTEGER)");
            // Speeds up the lookups by server message ID in addMessageToDatabase, getMessage and
            // setMessageResponse.
            db.execSQL("CREATE INDEX messages_server_id ON " + T_MESSAGES + " (" + M_SERVER_ID + ")");
            // Tasks: the server's task ID is the primary key, and the local flags default to 0.
            db.execSQL("CREATE TABLE " + T_TASKS + " ("
                    + K_ID + " INTEGER PRIMARY KEY, "
                    + K_TYPE + " INTEGER, "
                    + K_STATUS + " TEXT, "
                    + K_PRIORITY + " INTEGER, "
                    + K_TIMESTAMP + " INTEGER, "
                    + K_MESSAGE + " TEXT, "
                    + K_BARCODES + " TEXT, "
                    + K_ACCEPTED + " INTEGER DEFAULT 0, "
                    + K_ON_HOLD + " INTEGER DEFAULT 0)");
            // Contacts: one row per user ID.
            db.execSQL("CREATE TABLE " + T_CONTACTS + " ("
                    + P_ID + " INTEGER PRIMARY KEY, "
                    + P_FIRST_NAME + " TEXT, "
                    + P_LAST_NAME + " TEXT, "
                    + P_POSITION + " TEXT, "
                    + P_DEPARTMENT + " TEXT, "
                    + P_APP_TYPE + " TEXT, "
                    + P_DEVICE_TYPE + " TEXT, "
                    + P_TYPE + " INTEGER, "
                    + P_STATUS + " INTEGER, "
                    + P_CLOUD + " INTEGER, "
                    + P_SIP_EXT + " TEXT, "
                    + P_CONFERENCE + " INTEGER, "
                    + P_READ_REQUIRED + " INTEGER)");
            // Teams: one row per team ID.
            db.execSQL("CREATE TABLE " + T_TEAMS + " ("
                    + G_ID + " INTEGER PRIMARY KEY, "
                    + G_NAME + " TEXT)");
            // Personal groups: same columns as teams, in their own table.
            db.execSQL("CREATE TABLE " + T_GROUPS + " ("
                    + G_ID + " INTEGER PRIMARY KEY, "
                    + G_NAME + " TEXT)");
            // Group members: no key, since a group's rows are always deleted and rewritten
            // together.
            db.execSQL("CREATE TABLE " + T_GROUP_MEMBERS + " ("
                    + GM_GROUP_ID + " INTEGER, "
                    + GM_KIND + " INTEGER, "
                    + GM_MEMBER_ID + " INTEGER, "
                    + GM_NAME + " TEXT)");
            // Templates: AUTOINCREMENT IDs, which getTemplates reads in order.
            db.execSQL("CREATE TABLE " + T_TEMPLATES + " ("
                    + TP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TP_HEADING + " TEXT, "
                    + TP_CONTENT + " TEXT, "
                    + TP_QUICK_REPLY + " INTEGER, "
                    + TP_FROM_SERVER + " INTEGER, "
                    + TP_AUDIO + " BLOB, "
                    + TP_TARGET + " TEXT, "
                    + TP_USER_ID + " INTEGER)");
            // Skins: one row per priority.
            db.execSQL("CREATE TABLE " + T_SKINS + " ("
                    + S_PRIORITY + " INTEGER PRIMARY KEY, "
                    + S_BACKGROUND + " INTEGER, "
                    + S_TITLE + " TEXT, "
                    + S_TITLE_COLOUR + " INTEGER, "
                    + S_BUTTON_TITLE + " TEXT, "
                    + S_BUTTON_TITLE_COLOUR + " INTEGER, "
                    + S_BUTTON_BACKGROUND + " INTEGER, "
                    + S_CONTENT_COLOUR + " INTEGER)");
            // Availabilities: the AUTOINCREMENT ID gives the config order.
            db.execSQL("CREATE TABLE " + T_AVAILABILITIES + " ("
                    + A_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + A_STATUS + " TEXT, "
                    + A_DESCRIPTION + " TEXT)");
            // Responses: the AUTOINCREMENT ID gives the config order.
            db.execSQL("CREATE TABLE " + T_RESPONSES + " ("
                    + R_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + R_LIVEBOARD_STATUS + " TEXT, "
                    + R_DESCRIPTION + " TEXT)");
        }

        /**
         * Nothing runs when the version number changes.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // only version 1 exists
        }

        /**
         * No voice can be playing when the database is first opened by a process.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            // The base class opens the database as usual before the reset.
            super.onOpen(db);
            // A read-only connection cannot be written, so the reset is skipped there.
            if (!db.isReadOnly()) {
                // Sets the playing flag to 0.
                ContentValues cv = new ContentValues();
                // The reset value.
                cv.put(M_AUDIO_PLAYING, 0);
                // Only rows still marked playing are touched.
                db.update(T_MESSAGES, cv, M_AUDIO_PLAYING + " <> ?", new String[]{"0"});
            }
        }
    }
}
