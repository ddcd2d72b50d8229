/*
 * Turns server payloads into model objects, stored config values, UI updates and local broadcasts;
 * nearly all are XML read with Android's pull parser, and two are read as JSON. Public entry
 * points take a raw string, build a parser and walk its events. Private sub-parsers take the same
 * parser positioned on an element's start tag and advance it to that element's end tag, so the
 * caller's loop resumes right after the element. Results go to DbUtil config and tables, the
 * ServiceSMAP service, ContactsFragment, SearchActivity and LocalBroadcastManager intents. Within
 * a config document, buttons must be parsed before buttonTargets, because target parsing looks up
 * buttons in the map that parseButtons hands to the service.
 */
package com.solletia.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.appearcrew.R;
import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.ContactsFragment;
import com.solletia.mmessanger.MainActivity;
import com.solletia.mmessanger.SearchActivity;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.mmessanger.SettingsFragment;
import com.solletia.model.AssetRegistry;
import com.solletia.model.ButtonsPage;
import com.solletia.model.ContactMethod;
import com.solletia.model.CurrentUser;
import com.solletia.model.Message;
import com.solletia.model.MessageButton;
import com.solletia.model.PersonalGroup;
import com.solletia.model.Row;
import com.solletia.model.Status;
import com.solletia.model.Task;
import com.solletia.model.Team;
import com.solletia.model.Template;
import com.solletia.model.User;
import com.solletia.service.tcp.TCPConnectionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static methods plus the log tag. Each call builds or receives its own parser, so
 * calls share no parsing state through this class.
 */
public class XmlUtil {

	private static final String TAG = "XmlUtil";

	/**
	 * Walks the whole login document and passes each recognised element to a sub-parser, which
	 * consumes that element before the loop continues. The return value is the last one assigned:
	 * 12 after a verification element, 25 after a forced reset, otherwise parseUser's code. It
	 * stays 0 when no UserLoginRequestResponse tag appears or parsing fails before one. For
	 * example, a root with LoginResponseStatus 12 runs parseVerification and returns 12, and any
	 * config, contact or team elements after the contact methods are still parsed.
	 */
	public static int parseLoginResponse(String contactXml){

		XmlPullParser xmlParser = Xml.newPullParser();


		int returnVal = 0;
		try{
			xmlParser.setInput(new StringReader(contactXml));
			int event = xmlParser.getEventType();
			// Each pass inspects the current event and calls next() at the bottom. A sub-parser
			// that leaves the parser on its element's end tag therefore hands control back
			// cleanly.
			while(event!=XmlPullParser.END_DOCUMENT){

				switch(event){

					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.START_TAG:

						String tagName = xmlParser.getName();
						Log.d(TAG, "AA tagName " + tagName);

						// Stays -1 for any name not listed below, which sends the element to the
						// default branch. There it is only logged, and its children are still
						// visited by this loop on later passes.
						int tag = -1;

						//Login response tags
						final int USER = 0;
						final int CONTACT = 1;
						final int TEAM = 2;
						final int USER_CLOUD = 3;
						final int CONFIG = 4;
						final int GROUP = 5;

						// The match is case-sensitive, unlike the equalsIgnoreCase checks in the
						// error and recovery parsers. The local final ints above are compile-time
						// constants, which is what allows them as case labels in the next switch.
						switch (tagName) {
							case "UserLoginRequestResponse":
								tag = USER;
								break;
							case "customContactDetails":
								tag = CONTACT;
								break;
							case "CustomTeamList":
								tag = TEAM;
								break;
							case "userCloud":
								tag = USER_CLOUD;
								break;
							case "config":
								tag = CONFIG;
								break;
							case "PersonalGroupsList":
								tag = GROUP;
								break;
						}
						switch (tag) {
							case USER:

								// A missing or non-numeric LoginResponseStatus makes
								// Integer.parseInt throw NumberFormatException. That is outside
								// the exception types caught below, so it leaves this method.
								int loginResponseStatus = Integer.parseInt(xmlParser.getAttributeValue(null, "LoginResponseStatus"));
								if(loginResponseStatus == 12) { //Verification required
									// parseVerification moves the shared parser forward to the end
									// of ContactMethods. The outer loop therefore resumes after
									// that element instead of meeting the contact methods as
									// top-level tags.
									parseVerification(xmlParser);
									returnVal = 12;
								} else if(loginResponseStatus == 25){    //Force user to reset password
									// Reads only attributes of the current tag and leaves the
									// parser where it is, so the children of the response tag are
									// still visited by this loop.
									parsePasswordResetRequired(xmlParser);
									returnVal = 25;
								} else {
									// parseUser returns the server's error attribute when there is
									// one, 101 when all required user attributes are present, and
									// 0 otherwise.
									returnVal = parseUser(xmlParser);
								}
								break;
							case CONFIG:
								parseConfig(xmlParser);
								// The whole login response string is saved under configData, not
								// just the config element. This happens only after parseConfig has
								// returned.
								DbUtil.getDbUtil().setConfig("configData", contactXml);
								break;
							case CONTACT:
								// Passing true clears the stored contacts before the list is read.
								// Each valid contact is added to the database as it is parsed, and
								// invalid ones appear in the list as null.
								ArrayList<User> users = parseContactList(xmlParser, true);
								ContactsFragment.setUsers(users);
								break;
							case TEAM:
								ArrayList<Team> teams = parseTeamList(xmlParser);
								ContactsFragment.setTeams(teams);
								break;
							case USER_CLOUD:
								// Reading stops at the userCloud end tag. Each message is marked
								// as a cloud message before the list is handed to the service.
								ArrayList<Message> messages = parseCloudMessages(xmlParser);
								ServiceSMAP.getService().setCloudMessages(messages);
								break;

							case GROUP:
								ArrayList<Team> personalGroups = parsePersonalGroups(xmlParser);
								// An empty group list leaves the contacts view untouched.
								// Otherwise a live fragment receives the groups directly, and with
								// no fragment they go to the static holder.
								if (personalGroups.size() > 0) {
									if (ContactsFragment.getContactsFragment() != null) {
										ContactsFragment.getContactsFragment().addPersonalGroups(personalGroups);
									} else {
										ContactsFragment.addPersonalGroupsStatic(personalGroups);
									}
								}
								break;
							default:

								Log.d(TAG, "DDD tagName not in switch " + tagName);
								break;
						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}

				// After a sub-parser returns, the parser sits on its element's end tag, so this
				// next() steps past it to the following sibling.
				event = xmlParser.next();
			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		return returnVal;
	}


	/*
	 * Handles the send verification code response and broadcasts its code
	 * */
	public static void parseSendVerificationCodeResponse(String response) {
		// Reads a JSON response, not XML. A missing or non-integer code makes getInt throw
		// JSONException, which is caught below, so neither is the contact method stored nor the
		// broadcast sent.
		Log.d(TAG, "parseSendVerificationCodeResponse");
		JSONObject object;
		try {
			object = new JSONObject(response);

			int code  = object.getInt("code");

			if(object.has("contactMethod")) {
				JSONObject contactMethodObject = object.getJSONObject("contactMethod");
				// Wraps the single contact method in an array. The ContactMethods config value
				// then has the same JSON-array shape that parseAccountRecoveryResponse and
				// parseVerification store.
				JSONArray contactMethods = new JSONArray();
				contactMethods.put(contactMethodObject);

				DbUtil.getDbUtil().setConfig("ContactMethods", contactMethods.toString());
			}

			Intent intent = new Intent();
			intent.setAction("com.multione.SEND_VERIFICATION_CODE_RESPONSE");
			intent.putExtra("code", code);
			// Sent through LocalBroadcastManager, so only receivers registered with it inside this
			// app process get the code.
			LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	/*
	 * Handles a verification code error and broadcasts it
	 * */
	public static void parseVerificationCodeError(String verificationCode) {
		// The intent is built before parsing, so the broadcast goes out even when no
		// UserLoginRequestResponse tag is found; it then carries no error extra. If several
		// matching tags appear, the last one's error wins, because putExtra overwrites.
		Log.d(TAG, "parseVerificationCodeError");

		try {
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(verificationCode));
			int event = xmlParser.getEventType();

			Intent intent = new Intent();
			intent.setAction("com.solletia.VERIFICATION_CODE_ERROR");
			while(event!=XmlPullParser.END_DOCUMENT){
				switch(event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if(xmlParser.getName().equalsIgnoreCase("UserLoginRequestResponse")) {
							// The error attribute is required on the matching tag. A missing value
							// makes parseInt throw NumberFormatException, which is outside the
							// caught types.
							int error = Integer.parseInt(xmlParser.getAttributeValue(null, "error"));
							intent.putExtra("error", error);
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
				}
				event = xmlParser.next();
			}

			LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

	}


	/*
	 * Handles a password reset error and broadcasts it
	 * */
	public static void parsePasswordResetError(String response) {
		// Sends the password-reset-error broadcast after the whole response is read. An error
		// extra is added only when LoginResponseStatus is 0. For example, status 0 with error 3
		// yields the extra error=3, while any other status yields a broadcast with no extra.
		Log.d(TAG, "parsePasswordResetError");
		final String UserLoginRequestResponse = "UserLoginRequestResponse";
		final String LOGIN_RESPONSE_STATUS = "LoginResponseStatus";
		final String ERROR = "error";

		try {
			Intent intent = new Intent();
			intent.setAction("com.solletia.PASSWORD_RESET_ERROR");

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(response));
			int event = parser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_DOCUMENT:

						break;

					case XmlPullParser.START_TAG:
						if (parser.getName().equalsIgnoreCase(UserLoginRequestResponse)) {
							// LoginResponseStatus must be present on the tag, since parseInt
							// rejects null. The error attribute is read only in the status-0 case.
							int loginStatus = Integer.parseInt(parser.getAttributeValue(null, LOGIN_RESPONSE_STATUS));

							if(loginStatus == 0) {
								//There was an error
								int error = Integer.parseInt(parser.getAttributeValue(null, ERROR));
								intent.putExtra("error", error);
							}
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
				}
				event = parser.next();

			}
			LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
	}


	/*
	 * Handles the account recovery response and broadcasts it with the contact methods
	 * */
	public static void parseAccountRecoveryResponse(String accountRecoveryResponse) {
		// Collects the login status, the flow id and every ContactMethod element anywhere in the
		// document, then sends one recovery broadcast. The status extra is set whenever the root
		// tag is present. Status 12 also stores and broadcasts the flow id, and status 0 adds the
		// error code.
		Log.d(TAG, "parseAccountRecoveryResponse");
		final String UserLoginRequestResponse = "UserLoginRequestResponse";
		final String LOGIN_RESPONSE_STATUS = "LoginResponseStatus";
		final String FLOW_ID = "flowId";
		final String ERROR = "error";

		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(accountRecoveryResponse));
			int event = parser.getEventType();

			Intent intent = new Intent();
			intent.setAction("com.solletia.ACCOUNT_RECOVERY_RESPONSE");

			// Two parallel collections: the Parcelable list travels in the broadcast bundle, and
			// the JSON array is what gets persisted under ContactMethods.
			ArrayList<ContactMethod> contactMethods = new ArrayList<>();
			JSONArray contactMethodsArray = new JSONArray();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_DOCUMENT:

						break;

					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (tag.equalsIgnoreCase(UserLoginRequestResponse)) {
							int loginStatus = Integer.parseInt(parser.getAttributeValue(null, LOGIN_RESPONSE_STATUS));
							intent.putExtra(LOGIN_RESPONSE_STATUS, loginStatus);

							if(loginStatus == 12) {
								//Get the Flow ID
								String flowId = parser.getAttributeValue(null, FLOW_ID);
								// The flow id goes to config under FlowId as well as into the
								// intent. An absent attribute gives null in both places.
								DbUtil.getDbUtil().setConfig("FlowId", flowId);
								intent.putExtra(FLOW_ID, flowId);
							} else if (loginStatus == 0){
								//There was an error
								int error = Integer.parseInt(parser.getAttributeValue(null, ERROR));
								intent.putExtra(ERROR, error);
							}
						} else if(tag.equalsIgnoreCase("ContactMethod")) {
							// Each contact method needs a numeric id attribute. The name may be
							// absent and is then passed through as null.
							int id = Integer.parseInt(parser.getAttributeValue(null, "id"));
							String method = parser.getAttributeValue(null, "name");
							ContactMethod contactMethod = new ContactMethod(id, method);
							contactMethods.add(contactMethod);
							contactMethodsArray.put(contactMethod.toJSON());
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
				}
				event = parser.next();

			}
			// The bundle is attached even when no methods were found, so receivers get an empty
			// list rather than a missing extra.
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("contactMethods", contactMethods);

			// Stored config is replaced only when at least one method arrived, so a response
			// without methods keeps the methods saved earlier.
			if(contactMethodsArray.length() > 0) {
				DbUtil.getDbUtil().setConfig("ContactMethods", contactMethodsArray.toString());
			}

			intent.putExtras(bundle);
			LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
	}


	/*
	* The user must change their password
	* BroadCast PASSWORD_RESET_REQUIRED
	* */
	private static void parsePasswordResetRequired(XmlPullParser parser) {
		// Handles login status 25 from parseLoginResponse. Reads flowId from the current start
		// tag, stores it under FlowId and broadcasts it. It never advances the parser.
		Log.d(TAG, "parsePasswordResetRequired");
		final String FLOW_ID = "flowId";

		String flowId = parser.getAttributeValue(null, FLOW_ID);
		DbUtil.getDbUtil().setConfig("FlowId", flowId);

		Intent intent = new Intent();
		intent.setAction("com.solletia.PASSWORD_RESET_REQUIRED");
		intent.putExtra(FLOW_ID, flowId);
		LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);

	}

	/*
	* Broadcasts the flow id together with the available contact methods
	* BroadCast FLOW_ID
	* */

	private static void parseVerification(XmlPullParser parser) {
		// Handles login status 12. It stores and broadcasts the flow id like
		// parsePasswordResetRequired, but also advances the caller's parser to the ContactMethods
		// end tag, gathering each ContactMethod child on the way. Because the parser is shared,
		// everything between the response tag and that end tag is consumed here and is not seen by
		// parseLoginResponse.
		Log.d(TAG, "parseVerification");
		final String FLOW_ID = "flowId";

		String flowId = parser.getAttributeValue(null, FLOW_ID);
		DbUtil.getDbUtil().setConfig("FlowId", flowId);

		Intent intent = new Intent();
		intent.setAction("com.solletia.FLOW_ID");
		intent.putExtra(FLOW_ID, flowId);

		ArrayList<ContactMethod> contactMethods = new ArrayList<>();
		JSONArray contactMethodsArray = new JSONArray();

		try {
			int event = parser.getEventType();

			// The loop tests the current event before advancing, so the first pass starts from the
			// response start tag. It ends only on a ContactMethods end tag, so the response must
			// contain that element.
			while (!(parser.getEventType() == XmlPullParser.END_TAG && "ContactMethods".equalsIgnoreCase(parser.getName()))) {
				event = parser.next();
				// Only ContactMethod start tags contribute. Each needs a numeric id, and the
				// results go both to a Parcelable list for the broadcast and to a JSON array for
				// config.
				if (parser.getName().equalsIgnoreCase("ContactMethod") && event == XmlPullParser.START_TAG) {
					int id = Integer.parseInt(parser.getAttributeValue(null, "id"));
					String method = parser.getAttributeValue(null, "name");
					ContactMethod contactMethod = new ContactMethod(id, method);
					contactMethods.add(contactMethod);
					contactMethodsArray.put(contactMethod.toJSON());
				}
			}
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("contactMethods", contactMethods);

			// As in the recovery parser, config is overwritten only when at least one method was
			// read.
			if(contactMethodsArray.length() > 0) {
				DbUtil.getDbUtil().setConfig("ContactMethods", contactMethodsArray.toString());
			}

			intent.putExtras(bundle);


			// The broadcast is inside the try. A read error while collecting methods therefore
			// means no FLOW_ID broadcast, although the flow id itself was already stored above.
			LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);

		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs with the parser on the config start tag and returns at the config end tag. It returns
	 * true only if a pages element was dispatched. Before reading, it resets canSendTemplates to 0
	 * and calls the clear methods for availabilities, responses and the skin table. parseTemplates
	 * sets canSendTemplates back to 1 when a template has a target.
	 */
	private static boolean parseConfig(XmlPullParser xmlParser){
		boolean hasPages = false;
		Log.d(TAG, "parse config - top");
		final int CONFIG_TIMESTAMP = 0;
		final int TEMPLATES = 1;
		final int SETTINGS = 2;
		final int PAGES = 3;
		final int BUTTONS = 4;
		final int BUTTON_TARGETS = 5;
		final int STATUSES = 6;
		final int RESPONSES = 7;
		final int SKINS = 8;

		// Resetting here makes the flag depend on this config only. Without it, a target seen in
		// an earlier config would leave the value at 1, since nothing else in this class sets it
		// to 0.
		DbUtil.getDbUtil().setConfig("canSendTemplates", 0);
		DbUtil.getDbUtil().clearAvailabilities();
		DbUtil.getDbUtil().clearResponses();
		DbUtil.getDbUtil().clearSkinTable();

		try {
			int event = xmlParser.getEventType();
			// Both loops share the same exit test. The inner loop does all the work and leaves
			// only at the config end tag, so the outer body runs once, and its next() serves only
			// to step off the config start tag.
			while(!(xmlParser.getEventType() == XmlPullParser.END_TAG  && "config".equals(xmlParser.getName()))){

				event = xmlParser.next();
				while(!(xmlParser.getEventType() == XmlPullParser.END_TAG  && "config".equals(xmlParser.getName()))){
					int tag = -1;
					// Only start tags are dispatched; text and other events just advance. Each
					// sub-parser stops on its own element's end tag.
					if (event == XmlPullParser.START_TAG) {
						String tagName = xmlParser.getName();
						switch (tagName) {
							case "configTimestamp":
								tag = CONFIG_TIMESTAMP;
								break;
							case "templates":
								tag = TEMPLATES;
								break;
							case "settings":
								tag = SETTINGS;
								break;
							case "pages":
								tag = PAGES;
								break;
							case "buttons":
								tag = BUTTONS;
								break;
							case "buttonTargets":
								tag = BUTTON_TARGETS;
								break;
							case "statuses":
								tag = STATUSES;
								break;
							case "responses":
								tag = RESPONSES;
								break;
							case "applicationSkins":
								tag = SKINS;
								break;
						}
						switch (tag) {

							case CONFIG_TIMESTAMP:

								// Steps into the element's content and stores the current text as
								// a string. This assumes the timestamp text sits directly inside
								// configTimestamp.
								event = xmlParser.next();
								String configTimestamp = xmlParser.getText();
								DbUtil.getDbUtil().setConfig("configTimestamp", configTimestamp);
								Log.d(TAG, "XMLUtil configTimestamp " + configTimestamp);
								break;

							case TEMPLATES:
								parseTemplates(xmlParser);
								break;

							case SETTINGS:
								parseSettings(xmlParser);
								break;

							case PAGES:
								parsePages(xmlParser);
								hasPages = true;
								break;

							case BUTTONS:
								parseButtons(xmlParser);
								break;

							case BUTTON_TARGETS:
								parseButtonTargets(xmlParser);
								break;

							case STATUSES:
								parseStatusTable(xmlParser);
								break;

							case RESPONSES:
								parseResponseTable(xmlParser);
								break;

							case SKINS:
								parseApplicationSkinTable(xmlParser);
								break;

							default:
								Log.d(TAG, "DDD eventName " + xmlParser.getName() + " and e type = " + event);
						}

						// nextTag skips whitespace to the next start or end tag, but throws if it
						// meets non-whitespace text or another kind of event. The fallback next()
						// then moves one event, so the loop can continue.
						try {
							event = xmlParser.nextTag();
						} catch (Exception e) {
							Log.e(TAG, "boom boom " + e.getMessage());
							event = xmlParser.next();
						}

					} else if(event == XmlPullParser.TEXT) {
						Log.d(TAG, "DDD TextElement " + xmlParser.getText());
						event = xmlParser.next();
					} else {
						event = xmlParser.next();
					}

				}
				Log.d(TAG, "OUT OF INNER LOOP");
			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Finished parsing config");

		// True only means a pages element was dispatched, not that it yielded any page.
		return hasPages;
	}

	/**
	 * Reads each applicationSkin element into one skin row via addNewSkinForPriority, stopping at
	 * the applicationSkins end tag. Values are reset for every skin: priority 3, each colour 99
	 * and both titles empty. A skin that omits an element therefore stores these defaults rather
	 * than the previous skin's value.
	 */
	private static void parseApplicationSkinTable(XmlPullParser xmlParser){
		Log.d(TAG, "parse parseApplicationSkinTable - top");

		int priority = 3;
		int backgroundColor = 99;
		String title = "";
		int titleColour = 99;
		String buttonTitle = "";
		int buttonTitleColour = 99;
		int buttonBackgroundColour = 99;
		int contentColour = 99;

		try {
			int event = xmlParser.getEventType();
			while(!(xmlParser.getEventType() == XmlPullParser.END_TAG  && "applicationSkins".equals(xmlParser.getName()))){

				event = xmlParser.next();
				// Elements between skins that are not applicationSkin start tags are stepped over
				// with no effect.
				if(event == XmlPullParser.START_TAG && "applicationSkin".equals(xmlParser.getName())){

					priority = 3;
					backgroundColor = 99;
					title = "";
					titleColour = 99;
					buttonTitle = "";
					buttonTitleColour = 99;
					buttonBackgroundColour = 99;
					contentColour = 99;

					// The inner loop starts on the applicationSkin start tag itself. The switch
					// maps that tag to a no-op case before stepping inward.
					while(!(xmlParser.getEventType() == XmlPullParser.END_TAG  && "applicationSkin".equals(xmlParser.getName()))) {

						if (event == XmlPullParser.START_TAG) {
							// These constants are declared inside the loop but are still
							// compile-time constants, so they can serve as case labels below.
							final int PRIORITY = 0;
							final int BACKGROUND_COLOUR = 1;
							final int TITLE = 2;
							final int TITLE_COLOUR = 3;
							final int BUTTON_TITLE = 4;
							final int BUTTON_TITLE_COLOUR = 5;
							final int BUTTON_BACKGROUND_COLOUR = 6;
							final int CONTENT_COLOUR = 7;
							final int APPLICATION_SKIN = 8;

							int tag = -1;
							switch (xmlParser.getName()) {
								case "applicationSkin":
									tag = APPLICATION_SKIN;
									break;

								case "Priority":
									tag = PRIORITY;
									break;
								case "BackgroundColour":
									tag = BACKGROUND_COLOUR;
									break;
								case "Title":
									tag = TITLE;
									break;
								case "TitleColour":
									tag = TITLE_COLOUR;
									break;
								case "ButtonTitle":
									tag = BUTTON_TITLE;
									break;
								case "ButtonTitleColour":
									tag = BUTTON_TITLE_COLOUR;
									break;
								case "ButtonBackgroundColour":
									tag = BUTTON_BACKGROUND_COLOUR;
									break;
								case "ContentColour":
									tag = CONTENT_COLOUR;
									break;

							}
							switch (tag) {

								case APPLICATION_SKIN:
									break;

								case PRIORITY:
									// require confirms the parser is on this start tag. nextText
									// returns the element's text and leaves the parser on its end
									// tag, which the second require checks. A mismatch throws
									// XmlPullParserException, ending this skin table.
									xmlParser.require(XmlPullParser.START_TAG, "", "Priority");
									String priorityStr = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "Priority");
									// Maps priority names to numbers: Emergency 1, High 2, Normal
									// 3, Low 4. Any other text, empty included, gives 3. For
									// example, <Priority>High</Priority> stores priority 2.
									switch (priorityStr) {
										case "Emergency":
											priority = 1;
											break;
										case "High":
											priority = 2;
											break;
										case "Normal":
											priority = 3;
											break;
										case "Low":
											priority = 4;
											break;
										default:
											priority = 3;
											break;
									}
									break;
								case BACKGROUND_COLOUR:
									xmlParser.require(XmlPullParser.START_TAG, "", "BackgroundColour");
									String colour = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "BackgroundColour");
									// Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or
									// a colour name and returns a packed ARGB int. Other text
									// throws IllegalArgumentException, which the catch here does
									// not handle.
									backgroundColor = Color.parseColor(colour);
									break;
								case TITLE:
									xmlParser.require(XmlPullParser.START_TAG, "", "Title");
									title = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "Title");
									break;
								case TITLE_COLOUR:
									xmlParser.require(XmlPullParser.START_TAG, "", "TitleColour");
									String titleColourStr = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "TitleColour");
									titleColour = Color.parseColor(titleColourStr);
									break;
								case BUTTON_TITLE:
									xmlParser.require(XmlPullParser.START_TAG, "", "ButtonTitle");
									buttonTitle = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "ButtonTitle");
									break;
								case BUTTON_TITLE_COLOUR:
									xmlParser.require(XmlPullParser.START_TAG, "", "ButtonTitleColour");
									String buttonTitleColourStr = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "ButtonTitleColour");
									buttonTitleColour = Color.parseColor(buttonTitleColourStr);
									break;
								case BUTTON_BACKGROUND_COLOUR:
									xmlParser.require(XmlPullParser.START_TAG, "", "ButtonBackgroundColour");
									String buttonBackgroundColourStr = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "ButtonBackgroundColour");
									buttonBackgroundColour = Color.parseColor(buttonBackgroundColourStr);
									break;
								case CONTENT_COLOUR:
									xmlParser.require(XmlPullParser.START_TAG, "", "ContentColour");
									String contentColourStr = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "ContentColour");
									contentColour = Color.parseColor(contentColourStr);
									break;
								default:
									Log.d(TAG, "EventName " + xmlParser.getName() + " and e type = " + event);
							}

							// Moves past the end tag left by nextText, or past the applicationSkin
							// start tag on the first pass.
							event = xmlParser.next();
						} else if (event == XmlPullParser.TEXT) {
							Log.d(TAG, "DDD TextElement " + xmlParser.getText());
							event = xmlParser.next();
						} else {
							event = xmlParser.next();
						}

					}
					// Written once per skin, after its end tag is reached, so a skin with many
					// fields still yields a single row.
					DbUtil.getDbUtil().addNewSkinForPriority(priority, backgroundColor, title, titleColour, buttonTitle, buttonTitleColour, buttonBackgroundColour, contentColour);
				}

			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Finished parseApplicationSkinTable");
	}

	/**
	 * Reads each status element of the statuses table into an availability row, pairing the Status
	 * child's text with the Description text. Both default to empty strings for every status, so a
	 * missing child stores empty text. The wrapper status and the child Status differ only in
	 * case, which the case-sensitive switch tells apart.
	 */
	private static void parseStatusTable(XmlPullParser xmlParser){
		Log.d(TAG, "parse parseStatusTable - top");

		final int STATUS = 0;
		final int STATUS_TYPE = 1;
		final int DESCRIPTION = 2;

		try {
			int event = xmlParser.getEventType();
			while(!(xmlParser.getEventType() == XmlPullParser.END_TAG  && "statuses".equals(xmlParser.getName()))){

				event = xmlParser.next();

				if(event == XmlPullParser.START_TAG && "status".equals(xmlParser.getName())){

					String statusType = "";
					String description = "";

					// Runs from the status start tag to its end tag. Each field uses nextText, and
					// the next() after the switch steps past the field's end tag.
					while(!(xmlParser.getEventType() == XmlPullParser.END_TAG  && "status".equals(xmlParser.getName())))
					{

						if (event == XmlPullParser.START_TAG) {

							int tag = -1;
							switch (xmlParser.getName()) {
								case "status":
									tag = STATUS;
									break;
								case "Status":
									tag = STATUS_TYPE;
									break;
								case "Description":
									tag = DESCRIPTION;
									break;
							}
							switch (tag) {

								case STATUS:
									break;

								case STATUS_TYPE:

									xmlParser.require(XmlPullParser.START_TAG, "", "Status");
									statusType = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "Status");
									break;


								case DESCRIPTION:

									xmlParser.require(XmlPullParser.START_TAG, "", "Description");
									description = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "Description");

									break;


								default:
									Log.d(TAG, "DDD eventName " + xmlParser.getName() + " and e type = " + event);
							}

							event = xmlParser.next();

						} else if(event == XmlPullParser.TEXT) {
							Log.d(TAG, "DDD TextElement " + xmlParser.getText());
							event = xmlParser.next();
						} else {
							event = xmlParser.next();
						}

					}

					// Called once per status, after its end tag. parseConfig calls
					// clearAvailabilities before any of these rows are added.
					DbUtil.getDbUtil().addAvailability(statusType, description);

				}

			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Finished parsing statuses table");
	}

	/**
	 * Has the same shape as parseStatusTable, but for response elements. Each one pairs
	 * LiveboardAndResourceStatus with Description and is stored with addResponse after its end
	 * tag; missing values default to empty strings.
	 */
	private static void parseResponseTable(XmlPullParser xmlParser){
		Log.d(TAG, "parse parseResponseTable - top");

		final int RESPONSE = 0;
		final int LIVEBOARD = 1;
		final int DESCRIPTION = 2;

		try {
			int event = xmlParser.getEventType();
			while(!(xmlParser.getEventType() == XmlPullParser.END_TAG  && "responses".equals(xmlParser.getName()))){

				event = xmlParser.next();

				if(event == XmlPullParser.START_TAG && "response".equals(xmlParser.getName())){

					String liveBoardStatus = "";
					String description = "";

					// The lower-case response wrapper and its capitalised children are told apart
					// by the case-sensitive switch.
					while(!(xmlParser.getEventType() == XmlPullParser.END_TAG  && "response".equals(xmlParser.getName())))
					{

						if (event == XmlPullParser.START_TAG) {

							int tag = -1;
							switch (xmlParser.getName()) {
								case "response":
									tag = RESPONSE;
									break;
								case "LiveboardAndResourceStatus":
									tag = LIVEBOARD;
									break;
								case "Description":
									tag = DESCRIPTION;
									break;
							}
							switch (tag) {

								case RESPONSE:
									break;

								case LIVEBOARD:

									xmlParser.require(XmlPullParser.START_TAG, "", "LiveboardAndResourceStatus");
									liveBoardStatus = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "LiveboardAndResourceStatus");
									break;


								case DESCRIPTION:

									xmlParser.require(XmlPullParser.START_TAG, "", "Description");
									description = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "Description");

									break;


								default:
									Log.d(TAG, "DDD eventName " + xmlParser.getName() + " and e type = " + event);
							}

							event = xmlParser.next();

						} else if(event == XmlPullParser.TEXT) {
							Log.d(TAG, "DDD TextElement " + xmlParser.getText());
							event = xmlParser.next();
						} else {
							event = xmlParser.next();
						}

					}

					DbUtil.getDbUtil().addResponse(liveBoardStatus, description);

				}

			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Finished parsing responses table");
	}

	/**
	 * Attaches targets to buttons already built by parseButtons. It fetches the service's button
	 * map once and changes the MessageButton objects in it, so the buttons element must come
	 * before buttonTargets in the config. When it finishes, buttons are allocated to pages.
	 */
	private static void parseButtonTargets(XmlPullParser xmlParser){
		Log.d(TAG, "parse buttonTargets - top");

		final int BUTTON_TARGET = 0;
		final int BUTTON_ID = 1;
		final int TARGET = 2;
		final int READ_REQUIRED = 3;

		HashMap<Integer ,MessageButton> tempButtonsHashMap = ServiceSMAP.getService().getButtons();

		int buttonId = 0;
		boolean readRequired = false;
		Row target = null;


		try {
			int event = xmlParser.getEventType();
			while(!(xmlParser.getEventType() == XmlPullParser.END_TAG  && "buttonTargets".equals(xmlParser.getName()))){

				event = xmlParser.next();

				if(event == XmlPullParser.START_TAG && "buttonTarget".equals(xmlParser.getName())){

					// Reset at each buttonTarget start, so an element with missing children does
					// not reuse the previous target's values.
					target = null;
					buttonId = 0;
					readRequired = false;

					while(!(xmlParser.getEventType() == XmlPullParser.END_TAG  && "buttonTarget".equals(xmlParser.getName())))
					{

						if (event == XmlPullParser.START_TAG) {

							int tag = -1;
							switch (xmlParser.getName()) {
								case "buttonTarget":
									tag = BUTTON_TARGET;
									break;
								case "ButtonID":
									tag = BUTTON_ID;
									break;
								case "Target":
									tag = TARGET;
									break;
								case "ReadRequired":
									tag = READ_REQUIRED;
									break;
							}
							switch (tag) {

								case BUTTON_TARGET:
									Log.d(TAG, "CC <buttonTarget> Tag ");
									break;

								case BUTTON_ID:

									xmlParser.require(XmlPullParser.START_TAG, "", "ButtonID");
									String buttonID = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "ButtonID");
									Log.d(TAG, "CC buttonID " + buttonID);
									// ButtonID must be numeric; it selects the button whose
									// targets are extended.
									buttonId = Integer.parseInt(buttonID);
									break;


								case TARGET:

									xmlParser.require(XmlPullParser.START_TAG, "", "Target");
									String targetStr = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "Target");
									Log.d(TAG, "CC ButtonID " + targetStr);
									// Passing true lets parseTargetUserTeam ask the server for any
									// target user not yet in the local database.
									target = parseTargetUserTeam(targetStr, true);

									break;

								case READ_REQUIRED:

									xmlParser.require(XmlPullParser.START_TAG, "", "ReadRequired");
									String readRequiredString = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "ReadRequired");
									// Only the text true, in any case, enables a read requirement.
									// Anything else, empty included, gives false.
									readRequired = "true".equalsIgnoreCase(readRequiredString);
									Log.d(TAG, "CC ReadRequired "+ readRequiredString);
									break;


								default:
									Log.d(TAG, "DDD eventName " + xmlParser.getName() + " and e type = " + event);
							}

							event = xmlParser.next();

						} else if(event == XmlPullParser.TEXT) {
							Log.d(TAG, "DDD TextElement " + xmlParser.getText());
							event = xmlParser.next();
						} else {
							event = xmlParser.next();
						}

					}
					// A target string naming neither a user nor a team gives null from
					// parseTargetUserTeam and is skipped. The button lookup uses the id from this
					// same element, or 0 if none was given.
					if (target != null) {
						MessageButton tempButton = tempButtonsHashMap.get(buttonId);
						tempButton.addTarget(target, readRequired);
					}

				}
				Log.d(TAG, "OUT OF INNER LOOP");
			}
		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Finished parsing targets");
		//buttons are assigned to pages once their targets are known
		ServiceSMAP.getService().allocateButtonsToPages();
	}

	/**
	 * Decodes a target string into a User or a Team. The kind comes from the substring ID_USER or
	 * ID_TEAM, and the id is the text between the first and last slash. The name starts two
	 * characters after the first closing parenthesis. For example, in (ID_USER/42/) Ann Lee the
	 * slashes sit at 8 and 11, giving id 42, and the parenthesis at 12 puts the name at index 14:
	 * Ann Lee. Any other string returns null.
	 */
	public static Row parseTargetUserTeam(String targetStr, boolean askForIndividual) {

		boolean isUser = false;
		long userID;
		Row target = null;
		String name;

		// ID_USER is tested first, so a string containing both markers is treated as a user.
		if (targetStr.contains("ID_USER")) {

			isUser = true;
			String numString = targetStr.substring(targetStr.indexOf("/") + 1, targetStr.lastIndexOf("/"));
			// The id must parse as a long. Non-numeric text between the slashes throws
			// NumberFormatException to the caller, since this method has no catch.
			userID = Long.parseLong(numString);

		} else if (targetStr.contains("ID_TEAM")) {

			String numString = targetStr.substring(targetStr.indexOf("/") + 1, targetStr.lastIndexOf("/"));
			userID = Long.parseLong(numString);

		} else {
			Log.e(TAG, "unknown target type ");
			return null;
		}

		name = targetStr.substring(targetStr.indexOf(")") + 2);
		Log.d(TAG, "CC isUser " + isUser + " ID " + userID + " and name is " + name);

		if (isUser) {
			User user = new User();
			user.setUserID(userID);
			// Splits the name on runs of whitespace. The first token becomes the first name and
			// the second the last name; any further tokens are not stored.
			String [] split = name.split("\\s+");

			user.setFirstName(split[0]);
			user.setLastName(split[1]);
			target = user;
			if (askForIndividual) {
				// When asked, a user missing from the local database triggers an add-user request
				// over TCP. Teams never do.
				if (!DbUtil.getDbUtil().isUserExist(userID)) {
					TCPConnectionManager.getTcpManager().sendMsg_addUser(userID);
				}
			}
		} else {
			Team team = new Team();
			team.setId(userID);
			team.setName(name);
			target = team;
		}
		return target;

	}

	/**
	 * Builds a fresh map of MessageButton objects keyed by ButtonID from the buttons element and
	 * hands it to the service. A later button with the same id replaces an earlier one in the map.
	 * Every button starts from its own defaults, so values never carry over from the previous
	 * button.
	 */
	private static void parseButtons(XmlPullParser xmlParser){
		Log.d(TAG, "parse buttons - top");

		final int BUTTON = 1;
		final int BELONGSTOPAGEID = 2;
		final int LINKTOPAGEID = 3;
		final int POSITION = 4;
		final int PRIORITY = 5;
		final int BACKGROUND_COLOUR = 6;
		final int BACKGROUND_COLOR = 7;
		final int TEXTFONT_COLOUR = 8;
		final int TEXTFONT_COLOR = 9;
		final int TEXT = 10;
		final int ANIMATIONIMG1 = 11;
		final int ANIMATIONIMG2 = 12;
		final int ANIMATIONIMG3 = 13;
		final int BUTTONID = 14;
		final int ICON = 15;
		final int INPUT_REQUIRED = 16;
		final int SIZE = 17;
		final int CONFIRMATION_REQUIRED = 18;
		final int FONT_SIZE = 19;
		final int OUT_OF_REACH_MESSAGE = 20;
		final int COLUMN = 21;
		final int ROW = 22;
		final int SPACE_HOLDER = 23;
		final int TITLE = 24;


		// The map is created inside the try. It stays null only if reading the first event throws,
		// and whatever was gathered is handed to the service after the catch in every case.
		HashMap<Integer, MessageButton> tempButtonsHashMap = null;

		try {
			int event = xmlParser.getEventType();
			tempButtonsHashMap = new HashMap<Integer, MessageButton>();

			while(!(xmlParser.getEventType() == XmlPullParser.END_TAG  && "buttons".equals(xmlParser.getName()))){

				event = xmlParser.next();

				if(event == XmlPullParser.START_TAG && "button".equals(xmlParser.getName())){


					//button data
					int priority = 0;
					// Declared inside the button branch with these defaults: colours 0, flags
					// false, font size MEDIUM, row and column -1.
					int pageidBelongsTo = 0;
					String buttonText = "";
					int backgroundColour = 0;
					String biconData = null;
					String buttonSize = "";
					int linkedToPageId = 0;
					String animationImg3 = null;
					String animationImg2 = null;
					String animationImg1 = null;
					boolean isInputRequired = false;
					String iconBase64 = null;
					int fontColour = 0;
					int buttonId = 0;
					int positionInPage = 0;
					// -1 marks a missing or non-numeric Row or Column; the Row and Column cases
					// below set it again before parsing.
					int row = -1;
					int column = -1;
					boolean isConfirmationRequired = false;
					String fontSize = "MEDIUM";
					String outOfReachMessage = "";
					boolean isSpaceHolder = false;


					// Runs from the button start tag to the button end tag. Each field case leaves
					// the parser on the field's end tag, and the next() after the switch steps
					// past it.
					while(!(xmlParser.getEventType() == XmlPullParser.END_TAG  && "button".equals(xmlParser.getName()))){

						if (event == XmlPullParser.START_TAG) {

							int tag = -1;
							// Both British and American spellings of the colour tags are accepted.
							// The default leaves tag at -1, so unknown elements are logged and
							// skipped.
							switch (xmlParser.getName()) {
								case "button":
									tag = BUTTON;
									break;
								case "BelongToPageID":
									tag = BELONGSTOPAGEID;
									break;
								case "LinkedToPageID":
									tag = LINKTOPAGEID;
									break;
								case "Position":
									tag = POSITION;
									break;
								case "Priority":
									tag = PRIORITY;
									break;
								case "BackgroundColour":
									tag = BACKGROUND_COLOUR;
									break;
								case "BackgroundColor":
									tag = BACKGROUND_COLOR;
									break;
								case "FontColor":
									tag = TEXTFONT_COLOR;
									break;
								case "FontColour":
									tag = TEXTFONT_COLOUR;
									break;
								case "Title":
									tag = TITLE;
									break;
								case "Content":
									tag = TEXT;
									break;
								case "AnimationImg1":
									tag = ANIMATIONIMG1;
									break;
								case "AnimationImg2":
									tag = ANIMATIONIMG2;
									break;
								case "AnimationImg3":
									tag = ANIMATIONIMG3;
									break;
								case "Icon":
									tag = ICON;
									break;
								case "InputRequired":
									tag = INPUT_REQUIRED;
									break;
								case "Size":
									tag = SIZE;
									break;
								case "ConfirmationRequired":
									tag = CONFIRMATION_REQUIRED;
									break;
								case "ButtonID":
									tag = BUTTONID;
									break;
								case "FontSize":
									tag = FONT_SIZE;
									break;
								case "OutOfReachMessage":
									tag = OUT_OF_REACH_MESSAGE;
									break;
								case "Column":
									tag = COLUMN;
									break;
								case "Row":
									tag = ROW;
									break;
								case "IsSpaceHolder":
									tag = SPACE_HOLDER;
									break;
								default:
									tag = -1;
									break;
							}
							switch (tag) {

								case BUTTON:
									//a new button has begun
									Log.d(TAG, "BB <button> Tag ");
									break;

								case BELONGSTOPAGEID:

									xmlParser.require(XmlPullParser.START_TAG, "", "BelongToPageID");
									String pageidBelongsToString = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "BelongToPageID");
									Log.d(TAG, "BB BelongToPageID " + pageidBelongsToString);
									pageidBelongsTo = Integer.parseInt(pageidBelongsToString);
									break;

								case LINKTOPAGEID:

									xmlParser.require(XmlPullParser.START_TAG, "", "LinkedToPageID");
									String linkedPageidString = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "LinkedToPageID");
									Log.d(TAG, "BB LinkedToPageID " + linkedPageidString);
									linkedToPageId = Integer.parseInt(linkedPageidString);
									break;

								case POSITION:

									xmlParser.require(XmlPullParser.START_TAG, "", "Position");
									String positionString = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "Position");
									Log.d(TAG, "BB Position " + positionString);
									positionInPage = Integer.parseInt(positionString);
									break;

								case PRIORITY:

									xmlParser.require(XmlPullParser.START_TAG, "", "Priority");
									String priorityString = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "Priority");
									Log.d(TAG, "BB Priority " + priorityString);
									priority = Integer.parseInt(priorityString);
									break;

								// These colour cases skip require and rely on the switch match
								// alone; nextText still leaves the parser on the end tag. For
								// example, #FF0000 becomes 0xFFFF0000 through Color.parseColor.
								case BACKGROUND_COLOR:
								case BACKGROUND_COLOUR:

									String backgroundColourString = xmlParser.nextText();
									Log.d(TAG, "BB BackgroundColour " + backgroundColourString);
									backgroundColour = Color.parseColor(backgroundColourString);
									break;

								case TEXTFONT_COLOR:
								case TEXTFONT_COLOUR:

									String fontColourString = xmlParser.nextText(); //Example: #000000 or #FFFFFFFF
									Log.d(TAG, "BB FontColour " + fontColourString);
									fontColour = Color.parseColor(fontColourString);
									Log.d(TAG, "fontColor int " + fontColour);
									break;

								case TITLE:

									xmlParser.require(XmlPullParser.START_TAG, "", "Title");
									buttonText = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "Title");
									Log.d(TAG, "BB Title " + buttonText);
									break;

								case TEXT:

									xmlParser.require(XmlPullParser.START_TAG, "", "Content");
									// The Content element's text is passed to the button as
									// biconData.
									biconData = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "Content");
									Log.d(TAG, "BB Content " + biconData);
									break;

								case ANIMATIONIMG1:

									xmlParser.require(XmlPullParser.START_TAG, "", "AnimationImg1");
									animationImg1 = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "AnimationImg1");
									Log.d(TAG, "BB AnimationImg1 " + animationImg1);
									break;

								case ANIMATIONIMG2:

									xmlParser.require(XmlPullParser.START_TAG, "", "AnimationImg2");
									animationImg2 = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "AnimationImg2");
									Log.d(TAG, "BB AnimationImg2 " + animationImg2);

									break;

								case ANIMATIONIMG3:

									xmlParser.require(XmlPullParser.START_TAG, "", "AnimationImg3");
									animationImg3 = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "AnimationImg3");
									Log.d(TAG, "BB AnimationImg3 " + animationImg3);

									break;
								case ICON:

									xmlParser.require(XmlPullParser.START_TAG, "", "Icon");
									iconBase64 = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "Icon");
									Log.d(TAG, "BB button icon " + iconBase64);

									break;
								case INPUT_REQUIRED:
									xmlParser.require(XmlPullParser.START_TAG, "", "InputRequired");
									String inputRequired = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "InputRequired");
									Log.d(TAG, "BB InputRequired " + inputRequired);
									// True only for the text Yes, in any case.
									// ConfirmationRequired and IsSpaceHolder use the same yes
									// test, while ReadRequired and IsUsingRowsAndColumns elsewhere
									// expect true.
									isInputRequired = "Yes".equalsIgnoreCase(inputRequired);
									break;

								case SIZE:
									xmlParser.require(XmlPullParser.START_TAG, "", "Size");
									buttonSize = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "Size");
									Log.d(TAG, "BB Size " + buttonSize);
									break;

								case CONFIRMATION_REQUIRED:
									xmlParser.require(XmlPullParser.START_TAG, "", "ConfirmationRequired");
									String confirmationRequired = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "ConfirmationRequired");
									isConfirmationRequired = "Yes".equalsIgnoreCase(confirmationRequired);
									Log.d(TAG, "BB ConfirmationRequired " + isConfirmationRequired);
									break;

								case BUTTONID:

									xmlParser.require(XmlPullParser.START_TAG, "", "ButtonID");
									String buttonID = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "ButtonID");
									Log.d(TAG, "BB ButtonID " + buttonID);
									buttonId = Integer.parseInt(buttonID);
									break;

								case FONT_SIZE:
									// FontSize skips require; its text replaces the MEDIUM
									// default.
									fontSize = xmlParser.nextText();
									break;

								case OUT_OF_REACH_MESSAGE:
									xmlParser.require(XmlPullParser.START_TAG, "", "OutOfReachMessage");
									outOfReachMessage = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "OutOfReachMessage");
									Log.d(TAG, "BB OutOfReachMessage " + outOfReachMessage);

									break;

								case COLUMN:
									xmlParser.require(XmlPullParser.START_TAG, "", "Column");
									String columnString = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "Column");
									Log.d(TAG, "AA column " + columnString);
									// Reset before parsing, so non-numeric text, whose
									// NumberFormatException is swallowed, yields -1 even if an
									// earlier Column in the same button had set a number.
									column = -1;
									try {
										column = Integer.parseInt(columnString);
									} catch (NumberFormatException ignored) {

									}
									break;

								case ROW:
									xmlParser.require(XmlPullParser.START_TAG, "", "Row");
									String rowString = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "Row");
									Log.d(TAG, "AA Row " + rowString);
									row = -1;
									try {
										row = Integer.parseInt(rowString);
									} catch (NumberFormatException ignored) {

									}
									break;

								case SPACE_HOLDER:
									xmlParser.require(XmlPullParser.START_TAG, "", "IsSpaceHolder");
									String isSpaceHolderStr = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "IsSpaceHolder");
									Log.d(TAG, "AA IsSpaceHolder " + isSpaceHolderStr);
									isSpaceHolder = "yes".equalsIgnoreCase(isSpaceHolderStr);
									break;

								default:
									Log.d(TAG, "DDD eventName " + xmlParser.getName() + " and e type = " + event);
							}

							event = xmlParser.next();

						} else if(event == XmlPullParser.TEXT) {
							Log.d(TAG, "DDD TextElement " + xmlParser.getText());
							event = xmlParser.next();
						} else {
							event = xmlParser.next();
						}

					}
					Log.d(TAG, "fontColor 2 int " + fontColour);
					// The constructor takes the values by position, so this argument order must
					// match MessageButton's parameter order. Animation frames and the base64 icon
					// are attached afterwards.
					MessageButton newButton = new MessageButton(buttonId, pageidBelongsTo, backgroundColour, buttonText,
							positionInPage, priority, isInputRequired, buttonSize, linkedToPageId, fontColour, biconData, isConfirmationRequired, fontSize, outOfReachMessage, row, column, isSpaceHolder);

					newButton.addAnimationImages(animationImg1, animationImg2, animationImg3);
					newButton.addButtonIcon(iconBase64);

					tempButtonsHashMap.put(buttonId, newButton);

				}
				Log.d(TAG, "OUT OF INNER LOOP");
			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		// Runs after the catch, so a read failure partway still installs the buttons read so far.
		ServiceSMAP.getService().setButtons(tempButtonsHashMap);
		Log.d(TAG, "Finished parsing buttons");
	}

	/**
	 * Builds a TreeMap of ButtonsPage objects keyed by PageID from the pages element and hands it
	 * to the service. The sorted map iterates pages in ascending id order, and a repeated id
	 * replaces the earlier page. Each page starts with colour 0, id 0, empty logo and title, and
	 * no row-and-column layout.
	 */
	private static void parsePages(XmlPullParser xmlParser){
		Log.d(TAG, "parse pages - top");

		final int PAGE = 0;
		final int PAGEID = 1;
		final int BACKGROUNDCOLOUHR = 2;
		final int PAGE_LOGO = 3;
		final int TITLE = 4;
		final int IS_USING_ROWS_AND_COLUMNS = 5;

		TreeMap<Integer, ButtonsPage> tm = null;

		try {
			int event = xmlParser.getEventType();
			tm = new TreeMap<Integer, ButtonsPage>();

			while(!(xmlParser.getEventType() == XmlPullParser.END_TAG  && "pages".equals(xmlParser.getName()))){

				event = xmlParser.next();

				if(event == XmlPullParser.START_TAG && "page".equals(xmlParser.getName())){

					//page data
					int bgColour=0;
					int pageID=0;
					String logo="";
					String title="";
					boolean isUsingRowsAndColumns = false;

					// Runs from the page start tag to its end tag. Each field leaves the parser on
					// its end tag, and the next() after the switch moves on.
					while(!(xmlParser.getEventType() == XmlPullParser.END_TAG  && "page".equals(xmlParser.getName()))){

						if (event == XmlPullParser.START_TAG) {

							int tag = -1;
							switch (xmlParser.getName()) {
								case "page":
									tag = PAGE;
									break;
								case "PageID":
									tag = PAGEID;
									break;
								case "BackgroundColour":
									tag = BACKGROUNDCOLOUHR;
									break;
								case "Logo":
									tag = PAGE_LOGO;
									break;
								case "Title":
									tag = TITLE;
									break;
								case "IsUsingRowsAndColumns":
									tag = IS_USING_ROWS_AND_COLUMNS;
									break;
							}
							switch (tag) {
								case PAGE:
									Log.d(TAG, "AA <page> Tag ");
									//a new page has begun
									break;

								case PAGEID:

									xmlParser.require(XmlPullParser.START_TAG, "", "PageID");
									String pageidString = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "PageID");
									Log.d(TAG, "AA PageID " + pageidString);
									pageID = Integer.parseInt(pageidString);
									break;

								case BACKGROUNDCOLOUHR:
									xmlParser.require(XmlPullParser.START_TAG, "", "BackgroundColour");
									String colourString = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "BackgroundColour");
									Log.d(TAG, "AA BackgroundColor " + colourString);
									bgColour = Color.parseColor(colourString);
									break;

								case PAGE_LOGO:

									xmlParser.require(XmlPullParser.START_TAG, "", "Logo");
									logo = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "Logo");
									Log.d(TAG, "AA Logo " + logo);
									break;

								case TITLE:
									xmlParser.require(XmlPullParser.START_TAG, "", "Title");
									title = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "Title");
									Log.d(TAG, "AA Title " + title);
									break;
								case IS_USING_ROWS_AND_COLUMNS:
									xmlParser.require(XmlPullParser.START_TAG, "", "IsUsingRowsAndColumns");
									String rowsAndColumnsString = xmlParser.nextText();
									xmlParser.require(XmlPullParser.END_TAG, "", "IsUsingRowsAndColumns");
									Log.d(TAG, "AA IsUsingRowsAndColumns " + rowsAndColumnsString);
									// Only the text true, in any case, turns on row-and-column
									// layout.
									isUsingRowsAndColumns = "true".equalsIgnoreCase(rowsAndColumnsString);
									break;
								default:
									Log.d(TAG, "DDD eventName " + xmlParser.getName() + " and e type = " + event);

							}
							event = xmlParser.next();
						} else if (event == XmlPullParser.TEXT) {
							Log.d(TAG, "DDD TextElement " + xmlParser.getText());
							event = xmlParser.next();
						} else {
							event = xmlParser.next();
						}

					}
					ButtonsPage newPage = new ButtonsPage(title, pageID, bgColour, logo, isUsingRowsAndColumns);
					tm.put(pageID, newPage);

				}
				Log.d(TAG, "OUT OF INNER LOOP");
			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Finished parsing pages");
		// Runs after the catch, so a partly read table is still installed. tm is null only when
		// reading the first event throws.
		ServiceSMAP.getService().setPagesHashMap(tm);
	}

	/**
	 * Reads the children of the settings element into config keys up to the settings end tag, then
	 * reloads settings. Several keys differ from their tags: Settings goes to settingsPassword,
	 * KioskMode to kioskModePassword, SoftlinkUrl to softLinkUrl, OfflineMessage to
	 * offlineMessageConfig and OfflineMessageBackgroundColour to viewBackColor. The other settings
	 * keep their tag names as keys.
	 */
	private static void parseSettings(XmlPullParser xmlParser){


		try {
			// the event type read here is kept for the whole loop
			int event = xmlParser.getEventType();
			boolean customerLogoExists = false;
			// The exit test checks the parser's live state, and the next() at the bottom steps
			// past the end tag that each nextText leaves the parser on.
			while(!(xmlParser.getEventType() == XmlPullParser.END_TAG  && "settings".equals(xmlParser.getName()))){

				Log.d(TAG, "eventName " + xmlParser.getName() + " and e type = " + event);
				if(event == XmlPullParser.START_TAG){

					// Settings with a capital S is a child element; equals is case-sensitive, so
					// the settings wrapper never matches here.
					if("Settings".equals(xmlParser.getName())){

						String text = xmlParser.nextText();

						Log.d(TAG, "Setting password received");
						if (text != null) {
							DbUtil.getDbUtil().setConfig("settingsPassword", text);

						}

					}else if("KioskMode".equals(xmlParser.getName())){

						String text = xmlParser.nextText();
						Log.d(TAG, "KioskMode password received");
						if (text != null) {
							DbUtil.getDbUtil().setConfig("kioskModePassword", text);

						}
					} else if ("SecondsNoServiceAlert".equals(xmlParser.getName())) {

						String text = xmlParser.nextText();

						Log.d(TAG, "SecondsNoServiceAlert " + text);
						if (text != null) {
							DbUtil.getDbUtil().setConfig("SecondsNoServiceAlert", text);
						}
					} else if ("OffNetworkAlert".equals(xmlParser.getName())) {

						String text = xmlParser.nextText();

						Log.d(TAG, "OffNetworkAlert " + text);
						if (text != null) {
							DbUtil.getDbUtil().setConfig("OffNetworkAlert", text);
						}
					} else if ("MinutesAutoRetryOutbound".equals(xmlParser.getName())) {

						String text = xmlParser.nextText();

						Log.d(TAG, "MinutesAutoRetryOutbound " + text);
						if (text != null) {
							DbUtil.getDbUtil().setConfig("MinutesAutoRetryOutbound", text);
						}
					} else if ("DaysKeepMessages".equals(xmlParser.getName())) {

						String text = xmlParser.nextText();

						Log.d(TAG, "DaysKeepMessages " + text);
						if (text == null) {
							text = Integer.toString(SettingsFragment.DEFAULT_KEEP_MESSAGES_IN_DATABASE);
						}
						if (text != null) {

							// Converts the text with Util.toInt, passing the default keep-days
							// value as its second argument, then caps the result at 29. Text 45
							// stores 29 and text 10 stores 10.
							int override = Util.toInt(text, SettingsFragment.DEFAULT_KEEP_MESSAGES_IN_DATABASE);
							if(override > 29) {
								override = 29;
							}

							DbUtil.getDbUtil().setConfig("DaysKeepMessages", Integer.toString(override));
						}
					} else if ("AlertLength".equals(xmlParser.getName())) {

						String text = xmlParser.nextText();

						Log.d(TAG, "AlertLength " + text);
						if (text != null) {
							DbUtil.getDbUtil().setConfig("AlertLength", text);
						}
					} else if ("SecondsUnreadMessagesAlert".equals(xmlParser.getName())) {

						String text = xmlParser.nextText();

						Log.d(TAG, "SecondsUnreadMessagesAlert " + text);
						if (text != null) {
							DbUtil.getDbUtil().setConfig("SecondsUnreadMessagesAlert", text);
						}
					} else if ("SoftlinkUrl".equals(xmlParser.getName())) {

						String text = xmlParser.nextText();
						Log.d(TAG, "SoftlinkUrl " + text);
						if (text != null) {
							DbUtil.getDbUtil().setConfig("softLinkUrl", text);
						}
					} else if ("OfflineMessage".equals(xmlParser.getName())) {
						String text = xmlParser.nextText();
						Log.d(TAG, "OfflineMessage  " + text);
						if (text != null) {
							DbUtil.getDbUtil().setConfig("offlineMessageConfig", text);
						}
					} else if ("OfflineMessageBackgroundColour".equals(xmlParser.getName())) {
						String text = xmlParser.nextText();
						Log.d(TAG, "OfflineMessageBackgroundColour  " + text);
						if (text != null) {
							DbUtil.getDbUtil().setConfig("viewBackColor", text);
						}
					} else if ("CustomerLogo".equals(xmlParser.getName())) {
						customerLogoExists = true;
						String text = xmlParser.nextText();

						Log.d(TAG, "CustomerLogo " + text);
						// Compares the incoming logo name with the stored one. Only on a change is
						// the file at the old name's image path deleted, its path mapping cleared
						// and the new name saved. An unchanged name keeps the existing file and
						// mapping.
						String anotherstring = DbUtil.getDbUtil().getStringConfig("customerLogo");
						if (!anotherstring.equals(text)) {
							String pathO = DbUtil.getDbUtil().getImagePath(anotherstring);
							Log.d(TAG, "Deleting file: " + pathO);
							ServiceSMAP.getService().deleteFile(pathO);
							DbUtil.getDbUtil().setImagePath(anotherstring, "");
							if (text == null) {
								text = "";
							}
							DbUtil.getDbUtil().setConfig("customerLogo", text);
						}
					} else {
						if (xmlParser.getName() != null) {
							Log.d(TAG, "Not in switch " + xmlParser.getName());
						}
					}
				}
				xmlParser.next();

			}

			// A settings block with no CustomerLogo element is treated as a removal: the stored
			// logo's file and path mapping are cleared and the name is set to empty.
			if (!customerLogoExists) {
				String anotherstring = DbUtil.getDbUtil().getStringConfig("customerLogo");
				String pathO = DbUtil.getDbUtil().getImagePath(anotherstring);
				Log.d(TAG, "Deleting file: " + pathO);
				ServiceSMAP.getService().deleteFile(pathO);
				DbUtil.getDbUtil().setImagePath(anotherstring, "");
				DbUtil.getDbUtil().setConfig("customerLogo", "");
			}
		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		// Runs after the catch, so settings are reloaded even when reading stopped early.
		SettingsFragment.loadSettingsAfterLogin();
	}

	/**
	 * Reads every template element up to the templates end tag into a new list, hands it to
	 * DbUtil.setTemplates and then asks the service to update templates. Each template is read in
	 * a fixed order: Name, Message, then an optional Target and an optional QuickReply. Every
	 * parsed template is marked as coming from the server and as a quick reply.
	 */
	private static void parseTemplates(XmlPullParser xmlParser){

		Log.d(TAG, "parsing templates");

		ArrayList<Template> templateList = new ArrayList<Template>();

		try {
			int event = xmlParser.getEventType();
			// The exit test calls getName first. The loop therefore expects to start on a named
			// tag, such as the templates start tag that parseConfig dispatched.
			while(!(xmlParser.getName().equals("templates") && xmlParser.getEventType() == XmlPullParser.END_TAG)){

				if (event == XmlPullParser.START_TAG && xmlParser.getName().equals("template")) {

					Template newTemplate = new Template();

					// nextToken moves exactly one token, so the Name start tag must follow the
					// template start tag directly, with no whitespace between them, or require
					// throws.
					xmlParser.nextToken();
					xmlParser.require(XmlPullParser.START_TAG, "", "Name");
					String name = xmlParser.nextText();
					xmlParser.require(XmlPullParser.END_TAG, "", "Name");
					// nextTag skips whitespace, so Message may sit on its own line after Name.
					event = xmlParser.nextTag();
					xmlParser.require(XmlPullParser.START_TAG, "", "Message");
					String message = xmlParser.nextText();
					xmlParser.require(XmlPullParser.END_TAG, "", "Message");

					String target = null;
					event = xmlParser.nextTag();
					String tag = xmlParser.getName();
					// After Message, the next tag is Target, QuickReply or the template end tag.
					// Each optional element is consumed only when its name matches.
					if (tag.equals("Target")) {
						target = xmlParser.nextText();
						Log.d(TAG, "target: " + target + " and event type " + event);
						event = xmlParser.nextTag();

					}
					tag = xmlParser.getName();
					if (tag.equals("QuickReply")) {
						String quickReply = xmlParser.nextText();
						Log.d(TAG, "QuickReply " + quickReply);
						boolean replyBool = "Yes".equalsIgnoreCase(quickReply);

					}

					if (name != null && message != null) {

						newTemplate.setHeading(name);
						newTemplate.setContentText(message);
						if (target != null) {
							// A template with a target turns canSendTemplates on.
							// parseTargetUserTeam is called with true for its side effect of
							// requesting target users missing from the database.
							DbUtil.getDbUtil().setConfig("canSendTemplates", 1);
							newTemplate.setTargetStr(target);
							parseTargetUserTeam(target, true);
						}
						Log.d(TAG, "tem1 H " + name);
						Log.d(TAG, "tem1 C " + message);
						newTemplate.setFromServer(true);
						newTemplate.setQuickReply(true);
						templateList.add(newTemplate);

					} else {
						Log.e(TAG, "error parsing templates.  Null values");
					}

				}
				event = xmlParser.next();
			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

		// Runs after the catch, and setTemplates receives the list even when it is empty or was
		// cut short by a read error.
		DbUtil.getDbUtil().setTemplates(templateList);
		ServiceSMAP.getService().updateTemplates();
	}

	/**
	 * Starts at the parser's current event and loops until the userCloud end tag, parsing each
	 * message element with parseMessage and tagging it as a cloud message. The event type is
	 * checked before getName, so the null name of non-tag events, such as the document start, is
	 * never dereferenced.
	 */
	private static ArrayList<Message> parseCloudMessages(XmlPullParser xmlParser){

		ArrayList<Message> cloudMessages = new ArrayList<Message>();

		try {
			int event = xmlParser.getEventType();		//UserCloud

			while(true){

				if(event == XmlPullParser.START_TAG && xmlParser.getName().equals("message")){

					// parseMessage returns with the parser on the message end tag, so the next()
					// below continues with the following element.
					Message m = parseMessage(xmlParser);
					if (m != null) {
						cloudMessages.add(m);
						m.setInboxOutboxCloud(Message.CLOUD);
					} else {
						Log.i(TAG, "message was null! in xml parser");
					}

				}

				if(event == XmlPullParser.END_TAG && xmlParser.getName().equals("userCloud")){
					return cloudMessages;
				}

				event = xmlParser.next();
			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

		return cloudMessages;
	}

	/**
	 * Fills one Message from the parser's current position until the message end tag or the end of
	 * the document, setting fields from whichever child elements appear. Later elements can
	 * overwrite earlier ones: extraInfo's Date replaces the SmapSMS date, and a task replaces
	 * priority and text. The message is returned even if parsing fails partway, holding the fields
	 * set up to then.
	 */
	private static Message parseMessage(XmlPullParser xmlParser){

		final int FONT_TEXT = 0;
		final int FONT = 1;
		final int SOURCE_TAG = 2;
		final int SOURCE = 3;
		final int DEST = 4;
		final int EXTRA_INFO_TAG = 5;
		final int CLOUD_MESSAGE_ID = 6;
		final int TASK = 7;
		final int LOCATION = 8;


		Message newMessage = new Message();
		int event;

		try {
			event = xmlParser.getEventType();		//<SmapSMS>
			while(event != XmlPullParser.END_DOCUMENT){

				if(event == XmlPullParser.START_TAG){

					int pointer = -1;

					// Unknown element names leave pointer at -1 and fall to the default case.
					switch (xmlParser.getName()) {
						case "Content":
							pointer = FONT_TEXT;
							break;
						case "Attachment":
							pointer = FONT;
							break;
						case "SmapSMS":
							pointer = SOURCE_TAG;
							break;
						case "Source":
							pointer = SOURCE;
							break;
						case "DestinationUser":
							pointer = DEST;
							break;
						case "extraInfo":
							pointer = EXTRA_INFO_TAG;
							break;
						case "cloudMessageID":
							pointer = CLOUD_MESSAGE_ID;
							break;
						case "task":
							pointer = TASK;
							break;
						case "Location":
							pointer = LOCATION;
							break;
					}

					switch (pointer) {
						case SOURCE_TAG:
							// Priority and ServerMessageID are required integers on SmapSMS.
							// IsGroup is true only for the exact string 1.
							newMessage.setPriority(Integer.parseInt(xmlParser.getAttributeValue(null, "Priority")));
							newMessage.setServerMessageID(Integer.parseInt(xmlParser.getAttributeValue(null, "ServerMessageID")));
							newMessage.setIsGroup("1".equals(xmlParser.getAttributeValue(null, "IsGroup")));
							// Without a Date attribute the message takes the current time in
							// milliseconds as its timestamp.
							if (xmlParser.getAttributeValue(null, "Date") != null) {
								newMessage.setTimestamp(Long.parseLong(xmlParser.getAttributeValue(null, "Date")));
							} else {
								newMessage.setTimestamp(System.currentTimeMillis());
							}
							if (xmlParser.getAttributeValue(null, "DeviceMessageID") != null) {
								Log.i(TAG, "DevMessage ID is not null");
								newMessage.setDeviceMessageID(Long.parseLong(xmlParser.getAttributeValue(null, "DeviceMessageID")));
							}

							// Inline image data is base64-decoded and written to a private file
							// named from the current time. If the write fails, the partial file is
							// deleted and the image path is set to null.
							String image = xmlParser.getAttributeValue(null, "Image");
							if (image != null) {


								byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
								String filename = "image" + System.currentTimeMillis() + ".jpg";
								try (FileOutputStream outputStream = ServiceSMAP.getService().openFileOutput(filename, Context.MODE_PRIVATE)) {
									outputStream.write(decodedString);

								} catch (Exception e) {
									e.printStackTrace();
									ServiceSMAP.getService().deleteFile(filename);
									filename = null;
								}
								newMessage.setImagePath(filename);
							}

							String voice = xmlParser.getAttributeValue(null, "Voice");

							// Voice data follows the same pattern as the image, but its file has
							// no extension.
							if (voice != null) {
								byte[] decodedString = Base64.decode(voice, Base64.DEFAULT);
								String filename = "voice" + System.currentTimeMillis();
								try (FileOutputStream outputStream = ServiceSMAP.getService().openFileOutput(filename, Context.MODE_PRIVATE)) {
									outputStream.write(decodedString);

								} catch (Exception e) {
									e.printStackTrace();
									ServiceSMAP.getService().deleteFile(filename);
									filename = null;
								}
								newMessage.setAudioPath(filename);
							}



							break;
						case SOURCE:
							User source = new User();
							source.setFirstName(xmlParser.getAttributeValue(null, "FirstName"));
							source.setLastName(xmlParser.getAttributeValue(null, "SurName"));
							source.setUserID(Integer.parseInt(xmlParser.getAttributeValue(null, "userID")));
							newMessage.setSender(source);
							break;
						case DEST:
							newMessage.setSendee(CurrentUser.getCurrentInstance());
							break;
						case FONT_TEXT:
							// Steps into the content. Text is taken only if the next event is
							// TEXT, so an empty Content element leaves the text unset.
							event = xmlParser.next();	//the text
							if (event == XmlPullParser.TEXT) {
								newMessage.setText(xmlParser.getText());
							}
							break;
						case FONT:
							String attachmentPath = xmlParser.getAttributeValue(null, "fileName");
							Uri attachmentUri = Uri.fromFile(new File(attachmentPath));
							String type = Util.getMimeType(attachmentUri, AppContext.getAppContext());
							if (type == null) {
								type = "*/*";
							}
							String fileExtension = type.substring(type.lastIndexOf("/") + 1);

							attachmentPath = xmlParser.getAttributeValue(null, "fileData");

							if ("png".equalsIgnoreCase(fileExtension) || "jpeg".equalsIgnoreCase(fileExtension) || "tiff".equalsIgnoreCase(fileExtension)) {
								Log.d(TAG, "we have an image " + fileExtension);
								if (attachmentPath != null) {
									byte[] decodedString = Base64.decode(attachmentPath, Base64.DEFAULT);
									String filename = "image" + System.currentTimeMillis() + ".jpg";
									try (FileOutputStream outputStream = ServiceSMAP.getService().openFileOutput(filename, Context.MODE_PRIVATE)) {
										outputStream.write(decodedString);

									} catch (Exception e) {
										e.printStackTrace();
										ServiceSMAP.getService().deleteFile(filename);
										filename = null;
									}
									newMessage.setImagePath(filename);
								}
							} else {
								// Attachments keep the server's file name in private storage. A
								// failed write clears the attachment path.
								newMessage.setAttachmentPath(xmlParser.getAttributeValue(null, "fileName"));
								if (attachmentPath != null) {
									byte[] decodedString = Base64.decode(attachmentPath, Base64.DEFAULT);
									try (FileOutputStream outputStream = ServiceSMAP.getService().openFileOutput(newMessage.getAttachmentPath(), Context.MODE_PRIVATE)) {
										outputStream.write(decodedString);

									} catch (Exception e) {
										e.printStackTrace();
										newMessage.setAttachmentPath(null);
									}
								}
							}


							break;
						case EXTRA_INFO_TAG:
							// ackStatus and Date are required here, and this Date overrides any
							// SmapSMS Date.
							newMessage.setACKstatus(Integer.parseInt(xmlParser.getAttributeValue(null, "ackStatus")));
							newMessage.setTimestamp(Long.parseLong(xmlParser.getAttributeValue(null, "Date")));
							break;
						case CLOUD_MESSAGE_ID:
							event = xmlParser.next();
							if (event == XmlPullParser.TEXT) {
								// The cloudMessageID text must parse as an integer.
								newMessage.setCloudMessageID(Integer.parseInt(xmlParser.getText()));
							}
							break;
						case TASK:
							Task task = parseTask(xmlParser);
							if (task != null) {
								// A task marked -1 has no timestamp of its own and inherits the
								// message timestamp. It only gets a date from the message if
								// SmapSMS or extraInfo came before the task element. The task id
								// is set to the server message id.
								if (task.getTimestamp() == -1) {
									task.setTimestamp(newMessage.getTimestamp());
								}

								task.setTaskID(newMessage.getServerMessageID());
								newMessage.setPriority(task.getPriority());
								newMessage.setText(task.getMessage());
								newMessage.setTaskID(task.getTaskID());
								newMessage.setResponse(task.getStatus(), false);
								newMessage.setTask(task);
							}
							break;
						// lat and lng are applied only when both are present, but
						// reportingTimeoutInMinutes is required. This case has no break and falls
						// into default, which does nothing.
						case LOCATION:
							String xLoc = xmlParser.getAttributeValue(null, "lat");
							String yLoc = xmlParser.getAttributeValue(null, "lng");
							if (xLoc != null && yLoc != null) {
								newMessage.setDestLat(Double.parseDouble(xLoc));
								newMessage.setDestLng(Double.parseDouble(yLoc));
							}
							int reportDuration = Integer.parseInt(xmlParser.getAttributeValue(null, "reportingTimeoutInMinutes"));
							newMessage.setReportingTimeoutInMinutes(reportDuration);
						default:

							break;
					}

				}

				else {
					Log.i("XmlUtil", "EE564 " + xmlParser.getName());
				}

				// Returns as soon as the message end tag is the current event, leaving the parser
				// there for the caller.
				if(event == XmlPullParser.END_TAG && xmlParser.getName().equals("message")){

					return newMessage;
				}

				event = xmlParser.next();
			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

		return newMessage;
	}

	/**
	 * Clears stored teams, then reads each Team element up to the CustomTeamList end tag.
	 * parseTeam adds each valid team to the database as it goes. Teams missing a name or id are
	 * left out of the list.
	 */
	private static ArrayList<Team> parseTeamList(XmlPullParser xmlParser){

		ArrayList<Team> teamList = new ArrayList<Team>();

		try {
			DbUtil.getDbUtil().clearTeams();
			int event = xmlParser.getEventType();

			while(true){

				if(event == XmlPullParser.START_TAG && xmlParser.getName().equals("Team")){

					Team newTeam = parseTeam(xmlParser);
					if (newTeam != null) {
						teamList.add(newTeam);

					} else {
						Log.i(TAG, "Team was null! in xml parser");
					}

				}

				// The event type is compared before getName, so events without a name never reach
				// equals.
				if(event == XmlPullParser.END_TAG && xmlParser.getName().equals("CustomTeamList")){
					return teamList;
				}

				event = xmlParser.next();
			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

		return teamList;
	}

	/**
	 * Reads each contact element up to the customContactDetails end tag. dbAdd only decides
	 * whether stored contacts are cleared first. parseContact is always called with true, so valid
	 * contacts are added to the database either way, and invalid ones go into the list as null.
	 */
	private static ArrayList<User> parseContactList(XmlPullParser xmlParser, boolean dbAdd) {
		ArrayList<User> contactList = new ArrayList<>();
		Log.d(TAG, "Parsing contact list");
		try {
			if (dbAdd) {
				DbUtil.getDbUtil().clearContacts();
			}
			int event = xmlParser.getEventType();
			while(true){

				if(event == XmlPullParser.START_TAG && xmlParser.getName().equals("contact")){

					User newUser = parseContact(xmlParser, true);

					contactList.add(newUser);

				}

				if(event == XmlPullParser.END_TAG && xmlParser.getName().equals("customContactDetails")){
					return contactList;
				}

				event = xmlParser.next();
			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

		return contactList;
	}

	/**
	 * Sends the parsed contacts to the live contacts fragment when one exists, and otherwise to
	 * the static users holder.
	 */
	public static void parseContactList(String contactXml){
		Log.d(TAG, "contactXml 2 " + contactXml);
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(new StringReader(contactXml));
			if (ContactsFragment.getContactsFragment() != null) {
				ContactsFragment.getContactsFragment().setContactList(parseContactList(xmlParser, true));
			} else {
				ArrayList<User> contacts = parseContactList(xmlParser, true);
				ContactsFragment.setUsers(contacts);
			}

		}catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same routing as the contact version: a live fragment gets the teams directly, and otherwise
	 * they go to the static holder.
	 */
	public static void parseTeamList(String teamXml){

		XmlPullParser xmlParser = Xml.newPullParser();

		try {
			xmlParser.setInput(new StringReader(teamXml));
			if (ContactsFragment.getContactsFragment() != null) {
				ContactsFragment.getContactsFragment().setTeamList(parseTeamList(xmlParser));
			} else {
				ArrayList<Team> teams = parseTeamList(xmlParser);
				ContactsFragment.setTeams(teams);
			}
		}catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one contact from the attributes of the current start tag without moving the parser.
	 * Missing names, position and department become a single space. Status and userID are
	 * required, otherwise null is returned. When isRegularContact is true, the valid user is also
	 * added to the database.
	 */
	private static User parseContact(XmlPullParser xmlParser, boolean isRegularContact) {

		User newUser = new User();

		String userFirstName = xmlParser.getAttributeValue(null, "FirstName");
		String userSurName = xmlParser.getAttributeValue(null, "SurName");
		String currentStatus = xmlParser.getAttributeValue(null, "Status");
		String type = xmlParser.getAttributeValue(null, "Type");
		String department = xmlParser.getAttributeValue(null, "Department");
		String userID = xmlParser.getAttributeValue(null, "userID");
		String position = xmlParser.getAttributeValue(null, "Position");
		String isCloudReachable = xmlParser.getAttributeValue(null, "cloudReachable");
		String sipUsername = xmlParser.getAttributeValue(null, "sipUsername");
		String deviceType = xmlParser.getAttributeValue(null, "deviceType");
		String appType = xmlParser.getAttributeValue(null, "appType");
		String twoWayVoice = xmlParser.getAttributeValue(null, "TwoWayVoiceEnabled");
		String conferenceString = xmlParser.getAttributeValue(null, "sipConferenceUser");
		boolean isConference = Boolean.parseBoolean(conferenceString);

		if(userFirstName == null){
			userFirstName = " ";
		}

		if(userSurName == null){
			userSurName = " ";
		}

		if(position ==null){
			position = " ";
		}

		if(department ==null){
			department = " ";
		}


		if(currentStatus != null && userID != null){
			//There are no errors

			String sipExtension = null;
			// Keeps the SIP username as the extension unless TwoWayVoiceEnabled is exactly false
			// and Type is not 4. With the flag false and type 2 the extension is null, while type
			// 4 or an absent flag keeps it.
			if (twoWayVoice == null || type.equals("4") || !twoWayVoice.equals("false")) {
				sipExtension = sipUsername;
			}

			newUser.setFirstName(userFirstName);
			newUser.setLastName(userSurName);
			// Status, Type and userID must parse as integers. cloudReachable and sipConferenceUser
			// are true only for the text true in any case, as Boolean.parseBoolean reads them.
			newUser.setStatus(Integer.parseInt(currentStatus));
			newUser.setType(Integer.parseInt(type));
			newUser.setDepartment(department);
			newUser.setUserID(Integer.parseInt(userID));
			newUser.setPosition(position);
			newUser.setCloudReachable(Boolean.parseBoolean(isCloudReachable));
			newUser.setSipExt(sipExtension);
			newUser.setIsConferenceUser(isConference);
			newUser.setAppType(appType);
			newUser.setDeviceType(deviceType);

			Log.i("XmlUtil", "User name is : " + newUser.getFirstName() + " and status: " + newUser.getCurrentStatus() + " and conf: " + newUser.isConferenceUser());

			if(isRegularContact)
				DbUtil.getDbUtil().addContact(newUser);

		}else{

			Log.i("XML -- ", "error parsing contact.  Null attribute");
			newUser = null;
		}

		return newUser;

	}

	/**
	 * Reads TeamName and TeamID from the current start tag. With both present, the team is added
	 * to the database and returned, otherwise null. TeamID must parse as a long.
	 */
	private static Team parseTeam(XmlPullParser xmlParser) {

		Team newTeam = new Team();

		String teamName = xmlParser.getAttributeValue(null, "TeamName");
		String teamID = xmlParser.getAttributeValue(null, "TeamID");

		if (teamName != null && teamID != null) {
			//There are no errors

			newTeam.setId(Long.parseLong(teamID));
			newTeam.setName(teamName);
			DbUtil.getDbUtil().addTeam(newTeam);

		} else{
			Log.i("XML -- ", "error parsing team.  Null attribute");
			newTeam = null;
		}

		return newTeam;

	}

	/**
	 * Reads the login user element's attributes. An error attribute short-circuits everything, and
	 * its integer is returned. Otherwise the server, SIP, heartbeat and display settings are
	 * written to config. 101 is returned only when all seven required identity attributes are
	 * present; if any is missing the result is 0 and the identity keys are not written.
	 */
	private static int parseUser(XmlPullParser xmlParser){
		Log.i("XML -- ", "parseUser");

		int error = 0;
		String errorString = xmlParser.getAttributeValue(null, "error");

		if(errorString != null)	{
			//There is an error integer
			error = Integer.parseInt(errorString);
			Log.i("loginError -- ", "");
		} else {
			Log.i("XML -- ", "gettingUserAttributes");
			String userFirstName = xmlParser.getAttributeValue(null, "userFirstName");
			String userSurName = xmlParser.getAttributeValue(null, "userSurName");
			String currentStatus = xmlParser.getAttributeValue(null, "currentStatus");
			String pictureAllowed = xmlParser.getAttributeValue(null, "pictureAllowed");
			String department = xmlParser.getAttributeValue(null, "department");
			String userID = xmlParser.getAttributeValue(null, "userID");
			String position = xmlParser.getAttributeValue(null, "position");

			String tcpHeartbeat = xmlParser.getAttributeValue(null, "tcpHeartbeat");

			String sipUsername = xmlParser.getAttributeValue(null, "sipUsername");
			String sipPassword = xmlParser.getAttributeValue(null, "sipPassword");
			String sipPBX = xmlParser.getAttributeValue(null, "sipPBX");
			String sipPort = xmlParser.getAttributeValue(null, "sipPort");
			String sipPrefix = xmlParser.getAttributeValue(null, "sipPrefix");
			String conferenceMeetMe = xmlParser.getAttributeValue(null, "conferenceMeetmeNumber");


			String theGuiIP = xmlParser.getAttributeValue(null, "imessageFloatingIP");
			String isSimpleMode = xmlParser.getAttributeValue(null, "simpleMode");
			String autoPlayVoice = xmlParser.getAttributeValue(null, "autoPlayVoice");
			String smapVersion = xmlParser.getAttributeValue(null, "versionNumber");
			String buildTime = xmlParser.getAttributeValue(null, "builtTimestamp");
			String reportDuration = xmlParser.getAttributeValue(null, "reportDuration");

			// Stored unconditionally, so an absent attribute passes null to setConfig.
			DbUtil.getDbUtil().setConfig("theGuiIP", theGuiIP);

			// The six SIP keys are written together. They all come from the response when both
			// username and PBX are present, and otherwise all are blanked, so no SIP values from
			// an earlier login remain.
			if (sipUsername != null && sipPBX != null) {
				DbUtil.getDbUtil().getStringConfig("sipUsername");
				DbUtil.getDbUtil().setConfig("sipUsername", sipUsername);
				DbUtil.getDbUtil().setConfig("sipPassword", sipPassword);
				DbUtil.getDbUtil().setConfig("sipPBX", sipPBX);
				DbUtil.getDbUtil().setConfig("sipPort", sipPort);
				DbUtil.getDbUtil().setConfig("sipPrefix", sipPrefix);
				DbUtil.getDbUtil().setConfig("meetMe", conferenceMeetMe);
			} else {
				DbUtil.getDbUtil().setConfig("sipUsername", "");
				DbUtil.getDbUtil().setConfig("sipPassword", "");
				DbUtil.getDbUtil().setConfig("sipPBX", "");
				DbUtil.getDbUtil().setConfig("sipPort", "");
				DbUtil.getDbUtil().setConfig("sipPrefix", "");
				DbUtil.getDbUtil().setConfig("meetMe", "");
			}


			if (tcpHeartbeat != null) {
				// A heartbeat value sets the static keep-alive interval and turns two-way
				// heartbeat on. Its absence turns it off and leaves the interval unchanged.
				// Integer.valueOf throws on non-numeric text.
				ServiceSMAP.keepAliveInterval = Integer.valueOf(tcpHeartbeat);
				ServiceSMAP.setIsTwoWayHeartbeat(true);
			} else {
				ServiceSMAP.setIsTwoWayHeartbeat(false);
			}

			// simpleMode and autoPlayVoice default to the string false when absent. smapVersion
			// and reportDuration are written only when present, so earlier values survive.
			if (isSimpleMode != null) {
				DbUtil.getDbUtil().setConfig("simpleMode", isSimpleMode);
			} else {
				DbUtil.getDbUtil().setConfig("simpleMode", "false");
			}

			if(autoPlayVoice == null) {
				DbUtil.getDbUtil().setConfig("autoPlayVoice", "false");
			} else {
				DbUtil.getDbUtil().setConfig("autoPlayVoice", autoPlayVoice);
			}

			DbUtil.getDbUtil().setConfig("buildTime", buildTime);

			if (smapVersion != null) {
				DbUtil.getDbUtil().setConfig("smapVersion", smapVersion);
			}
			if (reportDuration != null) {
				DbUtil.getDbUtil().setConfig("reportDuration", reportDuration);
			}

			Log.i("XML -- ", "gotUserAttributes " + tcpHeartbeat);

			if(userFirstName != null && userSurName != null && currentStatus != null &&
					pictureAllowed != null && department != null && userID != null && position != null){
				//There are no errors
				Log.i("XML -- ", "setting user object");

				DbUtil.getDbUtil().setConfig("userID", userID);
				DbUtil.getDbUtil().setConfig("firstName", userFirstName);
				DbUtil.getDbUtil().setConfig("lastName", userSurName);
				DbUtil.getDbUtil().setConfig("position", position);
				DbUtil.getDbUtil().setConfig("department", department);

				// The identity keys are written before CurrentUser.getRefreshedInstance is called,
				// and currentStatus must parse as an integer.
				CurrentUser.getRefreshedInstance().setCurrentStatus(Integer.parseInt(currentStatus), true);

				Log.i("XML -- ", "finished setting user object");

				long UserID = Long.parseLong(userID);
				DbUtil.getDbUtil().createDefaultTemplates(UserID);
				error = 101;
			}

		}
		return error;
	}


	/**
	 * Sets the current user's status from the text of each statusResponse element. Event 4 is
	 * XmlPullParser.TEXT, so only text placed directly inside the tag is used:
	 * <statusResponse>3</statusResponse> sets status 3.
	 */
	public static void parseChangeStatus(String statusXml){
		Log.d(TAG, "parseChangeStatus");
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(new StringReader(statusXml));
			int event = xmlParser.getEventType();

			while(event!=XmlPullParser.END_DOCUMENT){

				if(event == XmlPullParser.START_TAG && xmlParser.getName().equals("statusResponse")){
					event = xmlParser.next();

					if(event == 4){

						int newStatus = Integer.parseInt(xmlParser.getText());

						CurrentUser cu = CurrentUser.getCurrentInstance();
						cu.setCurrentStatus(newStatus,true);

					}

				}

				event = xmlParser.next();
			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parses one incoming message and handles it in a fixed order. It auto-acknowledges the server
	 * id over TCP, sets ack status 2 and publishes event 202 with the text Alerted. It then marks
	 * the message as inbox, stores it and keeps the returned device id. The notification is
	 * skipped when the current user's status is 3, unless the message priority is 4.
	 */
	public static void parseNewMessage(String messageXml){
		Log.d(TAG, "parseNewMessage");
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(new StringReader(messageXml));

			Message newMessage = parseMessage(xmlParser);
			TCPConnectionManager.getTcpManager().sendMsg_AutoAck(newMessage.getServerMessageID());
			newMessage.setACKstatus(2);
			TCPConnectionManager.getTcpManager().sendMsg_publishEvent("202", "Alerted", false);
			newMessage.setInboxOutboxCloud(Message.INBOX);
			long miID = DbUtil.getDbUtil().addMessageToDatabase(newMessage);
			newMessage.setDeviceMessageID(miID);

			Log.i(TAG, "XmlUtil:  received new message");
			if (CurrentUser.getCurrentInstance().getCurrentStatus() == 3 && newMessage.getPriority() != 4) {
				return;
			} else {
				ServiceSMAP.getService().showMessageNotification(newMessage, true);
			}

		}catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the search result list from userDetails elements without storing them, since
	 * parseContact gets false; invalid entries appear as null. Results are dropped when no search
	 * screen instance exists.
	 */
	public static void parseSearchUserResponse(String usersXml){

		try{

			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(usersXml));

			int event = xmlParser.getEventType();

			ArrayList<User> searchUseList = new ArrayList<User>();

			while(event != XmlPullParser.END_DOCUMENT){

				if(event == XmlPullParser.START_TAG && xmlParser.getName().equals("userDetails")){

					User un = parseContact(xmlParser, false);
					searchUseList.add(un);

				}

				event = xmlParser.next();
			}

			if (SearchActivity.getSearchActivity() != null) {
				SearchActivity.getSearchActivity().setUserSearchList(searchUseList);
			} else {
				Log.i(TAG, "Receive search user response but view is NULL");
			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds Team objects directly instead of through parseTeam, so search results are never
	 * stored. TeamID must be a numeric long on every teamDetails element.
	 */
	public static void parseSearchTeamResponse(String teamXml){

		try{

			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(teamXml));

			int event = xmlParser.getEventType();

			ArrayList<Team> searchUseList = new ArrayList<Team>();

			while(event != XmlPullParser.END_DOCUMENT){

				if(event == XmlPullParser.START_TAG && xmlParser.getName().equals("teamDetails")){

					Team team = new Team();
					team.setName(xmlParser.getAttributeValue(null, "TeamName"));
					team.setId(Long.parseLong(xmlParser.getAttributeValue(null, "TeamID")));
					searchUseList.add(team);

				}

				event = xmlParser.next();
			}

			if (SearchActivity.getSearchActivity() != null) {
				SearchActivity.getSearchActivity().setTeamSearchList(searchUseList);
			} else {
				Log.i(TAG, "Receive search team response but view is NULL");
			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps only the last userResponse element's user. parseContact with true already calls
	 * addContact, and addContact is called again below for the same user. The view is reached
	 * through the live fragment, or through the static list when no equal user is already in it.
	 */
	public static void parseAddUserResponse(String userXml) {
		Log.d(TAG, "AC: " + userXml);

		try{

			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(userXml));

			int event = xmlParser.getEventType();

			User user = null;

			while(event != XmlPullParser.END_DOCUMENT){

				if(event == XmlPullParser.START_TAG && xmlParser.getName().equals("userResponse")){

					user = parseContact(xmlParser, true);

				}

				event = xmlParser.next();
			}

			if (user != null) {
				DbUtil.getDbUtil().addContact(user);
				if(ContactsFragment.getContactsFragment() != null){
					ContactsFragment.getContactsFragment().addUserToContactList(user);
				} else if (!ContactsFragment.getUsers().contains(user)) {
					ContactsFragment.getUsers().add(user);
				}
			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Keeps the last teamResponse's team, which parseTeam has already added to the database. The
	 * view is updated through the live fragment or the static team list, where an entry equal to
	 * it is not added again.
	 */
	public static void parseAddTeamResponse(String teamXml){

		try{

			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(teamXml));

			int event = xmlParser.getEventType();

			Team t = null;

			while(event != XmlPullParser.END_DOCUMENT){

				if(event == XmlPullParser.START_TAG && xmlParser.getName().equals("teamResponse")){

					t = parseTeam(xmlParser);
				}

				event = xmlParser.next();
			}

			if (t != null) {
				if(ContactsFragment.getContactsFragment()!= null){
					ContactsFragment.getContactsFragment().addTeamToContactList(t);

				} else if (!ContactsFragment.getTeams().contains(t)) {
					ContactsFragment.getTeams().add(t);
				}
			}

		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks the outbox message named by each SmapACK's DeviceMessageID with status 1. The device
	 * and read acknowledgement parsers below use 2 and 4 and also send a receipt back.
	 */
	public static void parseServerACK(String serverAckXml){
		try{

			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(serverAckXml));

			int event = xmlParser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT){

				if(event == XmlPullParser.START_TAG && xmlParser.getName().equals("SmapACK")){

					long devMessageID = Long.parseLong(xmlParser.getAttributeValue(null, "DeviceMessageID"));

					ServiceSMAP.getService().updateOutboxMessageWithStatus(devMessageID, 1);
				}
				event = xmlParser.next();
			}
		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Sets status 2 for each SmapACK, then confirms receipt to the server over TCP.
	 */
	public static void parseDeviceACK(String deviceAckXml){
		try{

			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(deviceAckXml));

			int event = xmlParser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT){

				if(event == XmlPullParser.START_TAG && xmlParser.getName().equals("SmapACK")){

					long devMessageID = Long.parseLong(xmlParser.getAttributeValue(null, "DeviceMessageID"));
					ServiceSMAP.getService().updateOutboxMessageWithStatus(devMessageID, 2);

					TCPConnectionManager.getTcpManager().sendMsg_RecivedDeviceAck(devMessageID);

				}
				event = xmlParser.next();
			}
		}catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets status 4 for each SmapACK and confirms the read receipt. This one catches every
	 * Exception, so a non-numeric id is printed rather than thrown, unlike the two parsers above.
	 */
	public static void parseDeviceReadACK(String deviceAckXml){
		Log.d(TAG, "Read ACK" + deviceAckXml);
		try{

			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(deviceAckXml));

			int event = xmlParser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT){

				if(event == XmlPullParser.START_TAG && xmlParser.getName().equals("SmapACK")){

					long devMessageID = Long.parseLong(xmlParser.getAttributeValue(null, "DeviceMessageID"));
					if (MainActivity.getInstance() != null) {
						xmlParser.getAttributeValue(null, "ackUserName");
					}
					ServiceSMAP.getService().updateOutboxMessageWithStatus(devMessageID, 4);
					TCPConnectionManager.getTcpManager().sendMsg_RecivedReadAck(devMessageID);

				}
				event = xmlParser.next();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Any error element anywhere in the response shows the error toast and returns without
	 * fetching. Otherwise the cloud is fetched again and the success toast is shown. Both paths
	 * call methods on MainActivity.getInstance directly.
	 */
	public static void parseCloudAdd(String error) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(error));
			int event = parser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT) {
				if(event == XmlPullParser.START_TAG && parser.getName().equals("error")) {
					MainActivity.getInstance().showToast(R.string.cloud_error);
					return;
				}
				event = parser.next();
			}

			TCPConnectionManager.getTcpManager().sendMsg_fetchCloud();
			MainActivity.getInstance().showToast(R.string.cloud_added);

		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a parser at the start of the document and reuses the private parser, which reads up
	 * to the userCloud end tag. The result is handed to the service as its cloud messages.
	 */
	public static void parseCloudMessages(String cloudMessage) {

		Log.i(TAG, "Cloud Fetch 2");
		try {
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(cloudMessage));
			ArrayList<Message> cloudMessages = parseCloudMessages(xmlParser);
			ServiceSMAP.getService().setCloudMessages(cloudMessages);
		} catch (XmlPullParserException e) {
			Log.i(TAG, "Cloud Fetch error");
			e.printStackTrace();
		}
	}

	/**
	 * Clears stored personal groups before parsing, so this response replaces them;
	 * parseAddNewPersonalGroups below does not clear. A non-empty result goes to the live fragment
	 * or the static holder. Every exception, including bad numbers, is caught and logged.
	 */
	public static void parsePersonalGroups(String group) {
		Log.i(TAG, "parsePersonalGroups " + group);
		DbUtil.getDbUtil().clearPersonalGroups();
		try {
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(group));
			ArrayList<Team> personalGroups = parsePersonalGroups(xmlParser);
			if (personalGroups.size() > 0) {
				if(ContactsFragment.getContactsFragment()!= null) {
					ContactsFragment.getContactsFragment().addPersonalGroups(personalGroups);

				} else {
					ContactsFragment.addPersonalGroupsStatic(personalGroups);
				}

			}
		} catch (Exception e) {
			Log.i(TAG, "parsing personal groups error " + e.getMessage());
		}
	}

	/**
	 * Reads Group elements up to the PersonalGroupsList end tag or the document end, storing each
	 * in the database. The GroupMembers start tag must be the very next event after the Group
	 * start tag; a group without it is neither returned nor stored. PersonalGroup objects go into
	 * a Team list, which compiles only because PersonalGroup is a Team.
	 */
	private static ArrayList<Team> parsePersonalGroups(XmlPullParser xmlParser) {
		ArrayList<Team> personalGroupList = new ArrayList<Team>();
		try {
			Log.d(TAG, "131 " + xmlParser.getName());
			int event = xmlParser.getEventType();

			// Also stops at END_DOCUMENT, so a response without a closing PersonalGroupsList tag
			// still ends the loop.
			while(!((event == XmlPullParser.END_TAG && "PersonalGroupsList".equals(xmlParser.getName()))) && event != XmlPullParser.END_DOCUMENT){
				if(event == XmlPullParser.START_TAG && xmlParser.getName().equals("Group")) {
					Log.i(TAG, "Found tag Group");

					PersonalGroup pg = new PersonalGroup();
					// GroupID must be numeric, or Long.parseLong throws.
					Long groupId = Long.parseLong(xmlParser.getAttributeValue(null, "GroupID"));
					String groupName = xmlParser.getAttributeValue(null, "GroupName");

					pg.setId(groupId);
					pg.setName(groupName);
					Log.i(TAG, "Group:  name " + groupName);
					Log.i(TAG, "Group: id " + groupId);

					event = xmlParser.next();
					if (xmlParser.getName().equals("GroupMembers")) {
						Log.i(TAG, "Found tag GroupMembers");
						Log.i(TAG, "TagTag " + xmlParser.getName());
						// parseGroupMembers leaves the parser on the GroupMembers end tag, so the
						// next() below moves past it.
						pg.setGroupMembers(parseGroupMembers(xmlParser));

						personalGroupList.add(pg);
						DbUtil.getDbUtil().addPersonalGroup(pg);
					}
				}
				event = xmlParser.next();
			}
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		return personalGroupList;
	}

	/**
	 * Collects contact and teamDetails elements up to the GroupMembers end tag. Members are parsed
	 * with the storing variants, so each valid contact and team is also added to the contacts and
	 * teams tables, and invalid ones appear as null. User and Team both go into a Row list, so
	 * both must be Row types.
	 */
	private static ArrayList<Row> parseGroupMembers(XmlPullParser xmlParser) {
		ArrayList<Row> groupMembers = new ArrayList<>();
		try {
			int event = xmlParser.getEventType();
			while (!((event == XmlPullParser.END_TAG && xmlParser.getName().equals("GroupMembers")))) {
				//found a user or a team in the group
				if (event == XmlPullParser.START_TAG && xmlParser.getName().equals("contact")) {
					User u = parseContact(xmlParser, true);

					groupMembers.add(u);
				} else if (event == XmlPullParser.START_TAG && xmlParser.getName().equals("teamDetails")) {
					Team t = parseTeam(xmlParser);

					groupMembers.add(t);
				}
				event = xmlParser.next();
			}
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		return groupMembers;

	}



	/**
	 * Unlike parsePersonalGroups(String), this does not clear stored groups first, so the parsed
	 * groups are added alongside the existing ones.
	 */
	public static void parseAddNewPersonalGroups(String group) {
		Log.i(TAG, group);
		try {
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(group));
			ArrayList<Team> personalGroups = parsePersonalGroups(xmlParser);
			if (personalGroups.size() > 0) {
				if(ContactsFragment.getContactsFragment() != null){
					ContactsFragment.getContactsFragment().addPersonalGroups(personalGroups);
				} else {
					ContactsFragment.addPersonalGroupsStatic(personalGroups);
				}
			}
		} catch (Exception e) {
			Log.i(TAG, "parsing add new personal group error " + e.getMessage());
		}
	}

	/**
	 * Unlike the add path, groups are applied only when the contacts fragment is alive. With no
	 * fragment they are not handed anywhere, though parsePersonalGroups has already stored each
	 * one in the database.
	 */
	public static void parseUpdatePersonalGroups(String group) {
		Log.d("XmlUtil", "parseUpdatePersonalGroups : " + group);
		try {
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(group));
			ArrayList<Team> personalGroups = parsePersonalGroups(xmlParser);
			if (personalGroups.size() > 0) {
				Log.d("XmlUtil", "parseUpdatePersonalGroups - 1");
				if(ContactsFragment.getContactsFragment()!= null){
					ContactsFragment.getContactsFragment().updatePersonalGroups(personalGroups);

				} else {
					Log.d("XmlUtil", "contact fragment is null");
				}
			} else {
				Log.d("XmlUtil", "parseUpdatePersonalGroups - 2");
			}
		} catch (Exception e) {
			Log.i(TAG, "parseUpdatePersonalGroups error ");
			e.printStackTrace();
		}
	}

	/**
	 * Shows a generic message for each Message element, passing its integer type and content text
	 * with the given activity, but only while MainActivity has an instance. Any exception ends
	 * parsing and is logged.
	 */
	public static void parseGenericMessage(String messageStr, MainActivity activity) {

		try {
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(messageStr));
			int event = xmlParser.getEventType();

			while(event != XmlPullParser.END_DOCUMENT){

				switch(event){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if(xmlParser.getName().equals("Message")) {
							int type = Integer.parseInt(xmlParser.getAttributeValue(null, "type"));
							String content = xmlParser.getAttributeValue(null, "content");
							if (MainActivity.getInstance() != null) {
								MainActivity.getInstance().showGenericMessage(type, content, activity);
							}

						}
						break;
					case XmlPullParser.TEXT:
						break;
					case XmlPullParser.END_TAG:
						break;
				}

				event = xmlParser.next();
			}
		} catch (Exception e) {
			Log.i(TAG, "parsing generic message error " + e.getMessage());
		}
	}

	/**
	 * Finds the customContactDetails element and reads its contacts with dbAdd false, so stored
	 * contacts are not cleared first. The contacts are then pushed as updates to the live fragment
	 * or the static users.
	 */
	public static void parseStatusChange(String statusXml) {
		try {
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(statusXml));
			int event = xmlParser.getEventType();

			while(event != XmlPullParser.END_DOCUMENT){

				switch(event){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if(xmlParser.getName().equals("customContactDetails")) {


							final ArrayList<User> contacts = parseContactList(xmlParser, false);

							if(ContactsFragment.getContactsFragment()!= null){

								ContactsFragment.getContactsFragment().updateUsers(contacts);
							} else {
								ContactsFragment.updateUsersStatic(contacts);
							}
							break;
						}
						break;
					case XmlPullParser.TEXT:

						break;
					case XmlPullParser.END_TAG:
						break;
				}

				event = xmlParser.next();
			}
		} catch (Exception e) {
			Log.i(TAG, "parsing single contact status error " + e.getMessage());
		}
	}

	/**
	 * Saves the raw config XML under configData before parsing, then hands the config element to
	 * the private parser. hasPages is assigned only after that parser returns, so an exception
	 * escaping it, which the catch-all here absorbs, yields false.
	 */
	public static boolean parseConfig(final String configXml)
	{
		boolean hasPages = false;
		try {
			DbUtil.getDbUtil().setConfig("configData", configXml);
			Log.d(TAG, " in parse config 1");
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(configXml));
			int event = xmlParser.getEventType();

			while(event != XmlPullParser.END_DOCUMENT){
				switch(event){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if(xmlParser.getName().equals("config")) {
							Log.d(TAG, "in parse 3");
							hasPages = parseConfig(xmlParser);
							break;


						}
						break;
					case XmlPullParser.TEXT:

						break;
					case XmlPullParser.END_TAG:

						break;
				}

				event = xmlParser.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "parsing config error " + e.getMessage());
		}
		return hasPages;
	}

	/**
	 * Saves each image element's base64 text to a private file and broadcasts the image name and
	 * path. The file keeps the extension from the image name, so logo.png becomes image plus the
	 * current milliseconds plus .png. The text must be the event right after the image start tag,
	 * and images with empty text are broadcast without a path.
	 */
	public static void parseImages(final String data) {
		try {
			Log.d(TAG, " in parse images " + data);
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(data));
			int event = xmlParser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_TAG:
						final String tagName = xmlParser.getName();

						Log.d(TAG, "ATEST in while top tagName: " + tagName);

						if ("image".equals(tagName)) {
							String imageName = xmlParser.getAttributeValue(null, "name");
							Log.d(TAG, "imageName: " + imageName);

							event = xmlParser.next();

							if (xmlParser.getEventType() == XmlPullParser.TEXT) {
								Log.d(TAG, "ATEST we have an image so saving it");

								Intent intent = new Intent();
								intent.setAction("com.solletia.IMAGE_DOWNLOADED");
								intent.putExtra("ImageName", imageName);

								String base64 = xmlParser.getText();

								if (base64 != null && !base64.isEmpty()) {
									String ext = imageName.substring(imageName.lastIndexOf("."));

									byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);

									String filename = "image" + System.currentTimeMillis() + ext;
									try (FileOutputStream outputStream = ServiceSMAP.getService().openFileOutput(filename, Context.MODE_PRIVATE)) {
										outputStream.write(decodedString);

									} catch (Exception e) {
										e.printStackTrace();
										ServiceSMAP.getService().deleteFile(filename);
										filename = null;
									}
									// The name-to-path mapping is stored even when the write
									// failed, in which case the path is null.
									DbUtil.getDbUtil().setImagePath(imageName, filename);
									intent.putExtra("ImagePath", filename);
								}

								Log.d(TAG, "ATEST finished getting image");

								// The page is updated before the broadcast goes out.
								ServiceSMAP.getService().updatePage();

								Log.d(TAG, "Sending image downloaded broadcast");
								LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);

							} else {
								Log.e(TAG, "ATEST No image found for " + imageName);
							}

						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}

				event = xmlParser.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "parsing images error " + e.getMessage());
		}
	}

	/**
	 * Returns the sipId attribute of the last sipCall element, or null when none is present or
	 * parsing fails before one.
	 */
	public static String parseVoipPushResponse(String response) {
		String sipId = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(response));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("sipCall")) {
							sipId = parser.getAttributeValue(null, "sipId");
							Log.d(TAG, "The sipId is " + sipId);
						}
						break;
				}
				event = parser.next();
			}

		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

		return sipId;
	}

	/**
	 * Collects the display names of Text elements that fall under a given manufacturer and type.
	 * The current manufacturer and type come from the latest List elements titled Choose a
	 * Manufacturer and Choose a Model, in document order rather than by nesting. A Text is kept
	 * only when both match the arguments exactly, and the entry Estates Id is always excluded.
	 */
	public static ArrayList<String> getModels(String response, String manufacturer, String type) {
		Log.d(TAG, "getModels");
		ArrayList<String> models = new ArrayList<>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(response));
			int event = parser.getEventType();
			String title = "";
			String mTitle = "";
			String t = "";
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("List")) {
							title = parser.getAttributeValue(null, "title");
							if (title.equals("Choose a Manufacturer")) {
								mTitle = parser.getAttributeValue(null, "displayName");
							} else if (title.equals("Choose a Model")) {
								t = parser.getAttributeValue(null, "displayName");
							}
						} else if (parser.getName().equals("Text")) {
							// mTitle and t start empty, so Text elements before the first matching
							// lists are skipped unless the arguments are empty too.
							if (mTitle.equals(manufacturer) && t.equals(type)) {
								final String displayName = parser.getAttributeValue(null, "displayName");

								if (!"Estates Id".equals(displayName)) {
									models.add(displayName);
								}
							}
						}

						break;
				}
				event = parser.next();
			}

		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

		return models;
	}

	/**
	 * Returns the display names of Choose a Model lists that follow a Choose a Manufacturer list
	 * whose display name equals the type argument. The remembered manufacturer name changes only
	 * at the next manufacturer list.
	 */
	public static ArrayList<String> getManufacturersForType(String response, String type) {
		Log.d(TAG, "getManufacturersForType");
		ArrayList<String> models = new ArrayList<>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(response));
			int event = parser.getEventType();
			String title = "";
			String mTitle = "";
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("List")) {
							title = parser.getAttributeValue(null, "title");
							if (title.equals("Choose a Manufacturer")) {
								Log.d(TAG, parser.getAttributeValue(null, "displayName"));
								mTitle = parser.getAttributeValue(null, "displayName");
							} else if (title.equals("Choose a Model")) {
								if (mTitle.equals(type)) {
									Log.d(TAG, parser.getAttributeValue(null, "displayName"));
									models.add(parser.getAttributeValue(null, "displayName"));
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						Log.d(TAG, "tag end");
						break;
				}
				event = parser.next();
			}

		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

		return models;
	}

	/**
	 * Returns the display name of every List titled Choose a Manufacturer, in document order,
	 * duplicates included.
	 */
	public static ArrayList<String> getAssetTypes(String typeXml) {
		Log.d(TAG, "getAssetTypes");
		ArrayList<String> types = new ArrayList<>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(typeXml));
			int event = parser.getEventType();
			String title;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("List")) {
							title = parser.getAttributeValue(null, "title");
							if (title.equals("Choose a Manufacturer")) {
								Log.d(TAG, parser.getAttributeValue(null, "displayName"));
								types.add(parser.getAttributeValue(null, "displayName"));
							}
						}
						break;
				}
				event = parser.next();
			}

		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

		return types;
	}

	/**
	 * Builds an AssetRegistry from a data-fetch response. TaskData supplies canRegisterAsset,
	 * which reads as false when absent, a required numeric deviceFetchID and an optional response
	 * code. The last Asset element names the asset, and every Code element adds a barcode. Display
	 * names of List and Text elements are gathered in document order into titles.
	 */
	public static AssetRegistry parseAsset(String assetXml) {

		AssetRegistry assetRegistry = new AssetRegistry();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(assetXml));
			int event = parser.getEventType();
			ArrayList<String> titles = new ArrayList<>();
			ArrayList<String> barcodes = new ArrayList<>();
			String assetName = "";
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("TaskData")) {
							boolean canRegisterAsset;
							canRegisterAsset = Boolean.parseBoolean(parser.getAttributeValue(null, "canRegisterAsset"));

							int deviceFetchID = Integer.parseInt(parser.getAttributeValue(null, "deviceFetchID"));
							String responseCode = parser.getAttributeValue(null, "responseCode");
							if (responseCode != null) {
								assetRegistry.setResponseCode(Integer.parseInt(responseCode));
							}
							assetRegistry.setCanRegisterAsset(canRegisterAsset);
							assetRegistry.setDeviceFetchID(deviceFetchID);
						}
						if (parser.getName().equals("Asset")) {
							assetName = parser.getAttributeValue(null, "assetName");
							Log.d("XXXXX", "assetName " + assetName);
						}

						if (parser.getName().equals("Code")) {
							final String barcode = parser.getAttributeValue(null, "barcode");
							barcodes.add(barcode);
							Log.d(TAG, "barcode: " + barcode);
						}

						if (parser.getName().equals("List")) {
							final String displayName = parser.getAttributeValue(null, "displayName");
							titles.add(displayName);
						}

						if (parser.getName().equals("Text")) {
							titles.add(parser.getAttributeValue(null, "displayName"));
						}
						break;
				}
				event = parser.next();
			}

			assetRegistry.setAssetName(assetName);

			// Titles are read by position. With titles a, b, c, d, e, f the type is b, the
			// manufacturer d, the model e and the estate id f, so at least six titles are needed
			// whenever any exist. Barcodes are set only in this branch.
			if (titles.isEmpty()) {
				Log.d(TAG, "something got fucked");
			} else {

				assetRegistry.setTypeTitle(titles.get(1));
				assetRegistry.setManufacturerTitle(titles.get(3));
				assetRegistry.setModelTitle(titles.get(4));
				assetRegistry.setEstateID(titles.get(5));
				assetRegistry.setBarcodes(barcodes);

			}

		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}


		return assetRegistry;
	}

	/**
	 * For each SmapACK, reads the server message id, acknowledging user id and timestamp, all
	 * three required as longs, along with the acknowledging user's name. It confirms receipt over
	 * TCP, then records the response on the stored message. Any exception is caught and printed.
	 */
	public static void parseMessageStatusChange(String response) {
		Log.d(TAG, "NurseCall Group Message" + response);
		try {
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(response));
			int event = xmlParser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {

				if (event == XmlPullParser.START_TAG && xmlParser.getName().equals("SmapACK")) {

					long messageId = Long.parseLong(xmlParser.getAttributeValue(null, "ServerMessageID"));
					long ackUserId = Long.parseLong(xmlParser.getAttributeValue(null, "ackUserId"));
					String ackUserName = xmlParser.getAttributeValue(null, "ackUserName");
					long timestamp = Long.parseLong(xmlParser.getAttributeValue(null, "timestamp"));
					Status.getStatusFromString(xmlParser.getAttributeValue(null, "LiveboardStatus"));

					TCPConnectionManager.getTcpManager().sendMsg_ReceivedMessageResponseStatusAck(messageId);
					DbUtil.getDbUtil().setMessageResponse(messageId, true, 0, timestamp, ackUserId, ackUserName, true);
				}
				event = xmlParser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a Task from the parser, which must be on an element named task; otherwise null is
	 * returned without moving it. It steps through events up to the task end tag. A Task child
	 * gives type, status, priority and timestamp, a Message child gives the text, and each Code
	 * child adds its barcode; a Barcode child is stepped into but not stored.
	 */
	public static Task parseTask(XmlPullParser xmlParser){
		Task task = null;

		try {
			Log.d(TAG, "Parsing Task");
			if ("task".equals(xmlParser.getName())) {
				task = new Task();
				while (!("task".equals(xmlParser.getName())
						&& xmlParser.getEventType() == XmlPullParser.END_TAG)) {

					// Text and other nameless events have a null name, so they skip the switch.
					if (xmlParser.getName() != null) {

						int tag = -1;
						switch (xmlParser.getName()) {
							case "Task":
								tag = 0;
								break;
							case "Message":
								tag = 1;
								break;
							case "Code":
								tag = 2;
								break;
							case "Barcode":
								tag = 3;
								break;
						}
						switch (tag) {

							case 0:
								if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
									task.setType(Integer.parseInt(xmlParser.getAttributeValue(null, "type")));
									task.setStatusString(xmlParser.getAttributeValue(null, "status"));
									task.setPriority(Integer.parseInt(xmlParser.getAttributeValue(null, "priority")));
									if (xmlParser.getAttributeValue(null, "timestamp") != null) {
										// Timestamps are parsed only on API 26 and above, where
										// java.time is available. On older devices the task keeps
										// whatever timestamp a new Task starts with.
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
											String timestamp = xmlParser.getAttributeValue(null, "timestamp");
											// The pattern yyyy-MM-dd HH:mm:ss.SS is exactly 22
											// characters, so longer strings are cut to two
											// fraction digits. Shorter ones mark the timestamp -1,
											// which parseMessage replaces with the message time.
											// The parsed value is read as UTC and stored in epoch
											// seconds.
											if (timestamp.length() >= 22) {
												timestamp = timestamp.substring(0, 22);
												LocalDateTime localDateTime = LocalDateTime.parse(timestamp, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SS"));
												task.setTimestamp(localDateTime.toEpochSecond(ZoneOffset.UTC));
											} else {
												task.setTimestamp(-1);
											}
										}
									}
								}
								break;
							case 1:
								if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
									xmlParser.next();
									if (xmlParser.getEventType() == XmlPullParser.TEXT) {
										task.setMessage(xmlParser.getText());
									}
								}
								break;
							case 2:
								if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
									String barcode = xmlParser.getAttributeValue(null, "barcode");
									Log.d("BARCODE", barcode);
									task.setBarcode(barcode);
									task.addBarcodeToList(barcode);
								}
								break;
							case 3:
								if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
									xmlParser.next();
									xmlParser.getEventType();
								}
								break;
							default:
								break;
						}
					}
					// Advances once per pass, so the loop ends on the task end tag that the
					// caller's loop then steps past.
					xmlParser.next();
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.i(TAG, "in catch XML 1");
		} catch (IOException e) {
			e.printStackTrace();
			Log.i(TAG, "in catch XML 2");
		}
		return task;


	}

	/**
	 * Replaces & first, so the ampersands in entities produced by the later replacements are not
	 * escaped again: a<b&c becomes a&lt;b&amp;c. None of the patterns contains a regex
	 * metacharacter, so replaceAll acts as a literal replace here.
	 */
	public static String escapeXMLChars(String xmlData) {
		return xmlData.replaceAll("&", "&amp;")
				.replaceAll("'", "&apos;")
				.replaceAll("\"", "&quot;")
				.replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;");
	}


	/**
	 * Reverses the five entities in this order, so &lt;b&gt; becomes <b>.
	 */
	public static String unescapeXMLChars(String xmlData) {
		return xmlData.replaceAll("&amp;", "&")
				.replaceAll("&apos;", "'")
				.replaceAll("&quot;", "\"")
				.replaceAll("&lt;", "<")
				.replaceAll("&gt;", ">");
	}




	/**
	 * Expects the intent's data extra to be JSON holding a DataFetchResponse object whose data
	 * string is the asset XML handed to parseAsset. On a JSON error, the empty AssetRegistry
	 * created up front is returned.
	 */
	public static AssetRegistry parseDataFetchResponse(Intent intent) {
		Log.d(TAG, "parseDataFetchResponse");
		String dataString = intent.getStringExtra("data");
		JSONObject dataObject;
		AssetRegistry assetRegistry = new AssetRegistry();
		try {
			dataObject = new JSONObject(dataString);

			JSONObject object = dataObject.getJSONObject("DataFetchResponse");
			String fetchResponse = object.getString("data");
			assetRegistry = XmlUtil.parseAsset(fetchResponse);

			Log.d(TAG, assetRegistry.getEstateID() + " " + assetRegistry.getManufacturerTitle() + assetRegistry.getModelTitle() +  assetRegistry.getTypeTitle());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return assetRegistry;
	}


}
