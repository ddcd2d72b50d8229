package com.solletia.model;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.solletia.appearcrew.R;
import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.MainActivity;
import com.solletia.mmessanger.MessagesFragment;
import com.solletia.mmessanger.NewMessageActivity;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.mmessanger.SettingsFragment;
import com.solletia.mmessanger.TabActivity;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;
import com.solletia.util.XmlUtil;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Messages sort by priority and time through compareTo, and travel between components as a
 * Parcelable.
 */
public class Message implements Comparable<Message>, Parcelable {

	private static final String TAG = "Message";
	
	private int messageType;
	/**
	 * Stays -1 until a last-updated time is set.
	 */
	private long timestampLastUpdated = -1;
	
	private int priority;
	//the previous priority of this message
	private Integer previousPriority;

	//status shown for response messages in the conversation layout
	private int ACKstatus;

	private int numberOfAKs;

	private long deviceMessageID;
	private int serverMessageID;
	private int cloudMessageID;

	private String text;
	private User sendee;
	private User sender;

	//long timestamp
	private long timestamp;
	
	private int inboxOutboxCloud;
	/**
	 * -1 means no response yet; see hasResponded.
	 */
	private int response = -1;
	private String assetDataXML;

	private boolean responseConfirmed = false;

	private boolean read = false;

	/**
	 * These constants are compared both with inboxOutboxCloud and with messageType; RESPONSE is
	 * only ever matched against messageType.
	 */
	public static final int INBOX = 0;
	public static final int OUTBOX = 1;
	public static final int CLOUD = 2;
	public static final int RESPONSE = 3;

	private String sipExt = "";
	private String imagePath;
    private String audioPath;
	//team this message should be sent to
	private Team teamToSend;
	
	private boolean isAudioPlaying = false;

	private boolean isGroup = false;

	private long userIDResponded;
	private String usernameResponded;
	private String attachmentPath; //location on device of attchment relating to this message

	/**
	 * taskID and the destination coordinates start at -1 until set.
	 */
	private long taskID = -1;
	private Task task = null;
	private Asset asset = null;
	private double destLat = -1;
	private double destLng = -1;

	/**Maximum duration timeout to perform a task. A value of -1 infers that there is no
	 * timeout defined for this message, and the value from the app's configuration is used.
	 */
	private int reportingTimeoutInMinutes = -1;

	/**Epoch time in milliseconds at which the timeout for the task ends.*/
	private long reportingEndTimestamp;

	/**Response status to publish with the response of this message*/
	private Pair<String, String> responseStatus;

	/**
	 * A new message starts with no acknowledgements counted.
	 */
	public Message(){
		this.numberOfAKs = 0;
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them, so any field added, removed
	 * or reordered there must change here too. Only this subset travels through a Parcel; read,
	 * responseConfirmed, task, asset, the reporting values and the rest come back at their
	 * defaults.
	 */
	private Message(Parcel parcel) {
		this.messageType = parcel.readInt();
		this.timestampLastUpdated = parcel.readLong();
		this.priority = parcel.readInt();
		this.deviceMessageID = parcel.readLong();
		this.text = parcel.readString();
		this.sendee = parcel.readParcelable(User.class.getClassLoader());
		this.sender = parcel.readParcelable(User.class.getClassLoader());
		this.timestamp = parcel.readLong();
		this.inboxOutboxCloud = parcel.readInt();
		this.serverMessageID = parcel.readInt();
		this.imagePath = parcel.readString();
		this.teamToSend = parcel.readParcelable(Team.class.getClassLoader());
		this.audioPath = parcel.readString();
		this.numberOfAKs = parcel.readInt();
		this.cloudMessageID = parcel.readInt();
		this.response = parcel.readInt();
		this.attachmentPath = parcel.readString();
		this.sipExt = parcel.readString();
	}
	
	public String getText(boolean escapeChars){ 
		// A null text returns "". Escaping is applied only when asked; otherwise the text is
		// unescaped.
		if(text != null){
			if(escapeChars){
				return XmlUtil.escapeXMLChars(text);
			}else
				return XmlUtil.unescapeXMLChars(text);

		}else
			return "";
	}

	/**
	 * Returns the unescaped form.
	 */
	public String getText(){
		return this.getText(false);
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public User getSender() {
		return sender;
	}
	
	public void setSender(User sender) {
		this.sender = sender;
	}
	public User getSendee() {
		return sendee;
	}
	public void setSendee(User sendee) {
		this.sendee = sendee;
	}
	public int getPriority(){
		return priority; 
	}

	public void setPriority(int prio){  
		// The outgoing priority is kept only if it is non-zero. The first set from the default 0
		// therefore leaves previousPriority null.
		if(priority != 0)
			setPreviousPriority(priority);
		this.priority = prio; 
	}

	public void setPreviousPriority(int previous){ previousPriority = previous; }
	public Integer getPreviousPriority(){ return previousPriority; }

	public int getServerMessageID() {
		return serverMessageID;
	}
	
	public void setServerMessageID(int serverMessageID) {
		this.serverMessageID = serverMessageID;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	
	/**
	 * Returns true if this message has a response (i.e. has the response been
	 * accepted/denied set?). Note: this will return true even if the response
	 * has not been sent to the server! To check whether the response has been
	 * received by server, use {@link #isResponseConfirmed()}
	 */
	public boolean hasResponded(){
		// The default of -1 means no response, so any code of 0 or above counts as responded.
		return response > -1;
	}
	
	
	public int getResponse() {
		return response;
	}
	
	/**Response to this SMessage, as an accepted, declined, etc. status
	 * @param response The response as a status code
	 * @param sendResponse true to store and send the response, false to only set it locally
	 */
	public void setResponse(int response, boolean sendResponse) {

		Log.i(TAG, "set message as response");

		// With sendResponse false the code is only set on this object; nothing goes to the
		// database or the server.
		if(!sendResponse)
			this.response = response;
		else {
			//a response cannot be sent while logged in offline
			ServiceSMAP.LoginState loginState = ServiceSMAP.getLoginState();

			// When logged in offline, nothing is stored or sent and this.response stays unchanged;
			// only the toast is shown, posted to the UI thread.
			boolean responseConfirmedByServer = loginState != ServiceSMAP.LoginState.LOGGED_IN_OFFLINE;
			boolean oldServer = false;
			
			if(!responseConfirmedByServer){
				//app is in offline mode, so have not received confirmation that message was sent

				MainActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MainActivity.getInstance(), 
								R.string.response_while_offline, 
								Toast.LENGTH_LONG).show();
					}
				});
			}else{
				User user = CurrentUser.getCurrentInstance();

				String smapVersion = DbUtil.getDbUtil().getStringConfig("smapVersion");
				// A missing smapVersion config selects the older server path. There every response
				// is stored at once and marked confirmed; otherwise only codes 2 and above are
				// stored, and they stay unconfirmed.
				if (smapVersion == null) {
					//response is set locally, pending server confirmation
					oldServer = true;
					responseConfirmedByServer = true;
				}else
					//only responses with a status code of 2 or above are stored straight away
					responseConfirmedByServer = response >= 2;

				if (responseConfirmedByServer) {
					DbUtil.getDbUtil().setMessageResponse(getServerMessageID(), true,
							response, System.currentTimeMillis(), user.getUserID(), user.getDisplayName(), oldServer);

					// For codes below 2 on the newer path this line is skipped, so the local
					// response stays as it was, but the reporting end time and the status below
					// are still applied.
					this.response = response;
					// Confirmed is true only on the older-server path; on the newer path it is
					// reset to false until the server confirms.
					setResponseConfirmed(oldServer);
				}

				//set the reporting end time, if reportDuration > 0
				int reportDuration = getReportingTimeoutInMinutes();

				if(reportDuration == -1){
					//if message reportDuration == -1, this means that the task did not specify a reportDuration
					//and the value specified in the Settings of the app should be used
					reportDuration = DbUtil.getDbUtil().getIntConfig("reportDuration");
				}

				// A duration of zero or less, from the message or from the config, leaves the end
				// timestamp untouched.
				if (reportDuration > 0) {
					// The window counts from the message timestamp, not from now. For example,
					// timestamp 1,000,000 ms and 30 minutes give 1,000,000 + 1,800,000 = 2,800,000
					// ms.
					long expiryTimestamp = getTimestamp() + TimeUnit.MINUTES.toMillis(reportDuration);
					setReportingEndTimestamp(expiryTimestamp);
					AppContext.getInstance().startLocationReporting(this);
				}

				// A set responseStatus overrides the status text derived from the code. A null
				// status sends no SmapACK.
				String status = Status.getStatusStrFromStatus(response);

				if(responseStatus != null)
					status = responseStatus.second;

				if(status != null){
					sendMessageResponseStatus(status, null);
				}

				// When a responseStatus is set, it is sent twice: as the SmapACK status above and
				// again as a published event.
				Pair<String, String> responseStatus = getResponseStatus();
				if(responseStatus != null) {
					TCPConnectionManager.getTcpManager().sendMsg_publishEvent(
							responseStatus.first, responseStatus.second, true);
				}
			}
		}
	}
	
	/**Sets whether this Message's response has been confirmed by the server
	 * @param responseConfirmed
	 */
	public void setResponseConfirmed(boolean responseConfirmed){
		this.responseConfirmed = responseConfirmed;
	}
	
	/**Returns true if this Message has received a response confirmation from the server
	 * (whatever the response may be -- positive or negative). If the message has been
	 * responded to but has not received a response confirmation from the server, then
	 * method will return false.
	 */
	public boolean isResponseConfirmed(){
		return responseConfirmed;
	}
	
	public void setUserIDResponded(long userID){
		this.userIDResponded = userID;
	}
	
	/**Returns the ID of the user who responded to this message*/
	public long getUserIDResponded(){
		return userIDResponded;
	}
	
	public void setUsernameResponded(String username){
		this.usernameResponded = username;
	}
	
	/**Returns the name of the user who responded to this message*/
	public String getUsernameResponded(){
		return usernameResponded;
	}
	
	/**Returns the ID of this message that is kept on the device's database.
	 * Note: This is distinct from <tt>getServerMessageID()</tt>*/
	public long getDeviceMessageID() {
		return deviceMessageID;
	}
	
	/**Sets the ID of this message that is kept on the device's database.
	 * Note: This is distinct from <tt>setServerMessageID()</tt>*/
	public void setDeviceMessageID(long deviceMessageID) {
		this.deviceMessageID = deviceMessageID;
	}
	
	/**Returns whether this Message is <tt>INBOX</tt>, <tt>OUTBOX</tt> or <tt>CLOUD</tt>*/
	public int getInboxOutboxCloud() {
		return inboxOutboxCloud;
	}
	
	/**Sets whether the message is an inbox, outbox, or cloud message*/
	public void setInboxOutboxCloud(int msgType) {
		this.inboxOutboxCloud = msgType;
	}

	public int getACKstatus() {
		return ACKstatus;
	}

	public void setACKstatus(int ACKstatus) {
		this.ACKstatus = ACKstatus;
	}
	
	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
	
	public Team getTeamToSend() {
		return teamToSend;
	}
	
	public void setTeamToSend(Team teamToSend) {
		this.teamToSend = teamToSend;
	}
	
	public int getCloudMessageID() {
		return cloudMessageID;
	}
	
	public void setCloudMessageID(int cloudMessageID) {
		this.cloudMessageID = cloudMessageID;
	}
	
	public int getNumberOfAKs() {
		return numberOfAKs;
	}
	
	public void setNumberOfAKs(int numberOfAKs) {
		this.numberOfAKs = numberOfAKs;
	}
	
	@Override
	public int compareTo(Message another) {
		int result = compareToForLiteApps(another);
		
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		//Check for nullity and class
		if ((o == null) || (!(o instanceof Message))) {
			return false;
		} else {
			//Safe to compare now 
			if (this.inboxOutboxCloud == Message.CLOUD 
					&& ((Message) o).inboxOutboxCloud == Message.CLOUD){

				// Two CLOUD messages match if either the cloud ID or the device ID matches; in
				// every other case only the device ID is compared.
				boolean result = (this.cloudMessageID == ((Message) o).cloudMessageID
						||this.deviceMessageID == ((Message) o).deviceMessageID);
				Log.i(TAG, "in both cloud");
				return result;
			}else
			
			return (this.deviceMessageID == ((Message) o).deviceMessageID);
		}
	}
	
	/**
	 * Ordering rules: priority 4 sorts first, newest first among them. Otherwise the lower
	 * priority number sorts first, and equal priorities sort newest first.
	 */
	private int compareToForLiteApps(Message another){
		//we need to check if either message is an alert (priority 4)
		//if yes --> alert with latest timestamp wins
		//if no --> which has higher priority
		//if same --> latest timestamp wins (in descending order, because display is in reverse order)
		if(priority == 4 && another.priority == 4){
			// Equal timestamps compare as equal.
			return Long.compare(another.timestamp, timestamp);
		}
		
		if(priority == 4){ //this message is alert, latest message wins
			return -1;
		}else if(another.priority == 4)
			return 1;
		
		if(this.priority == another.priority){
			return Long.compare(another.timestamp, this.timestamp);
		}else if(this.priority < another.priority)
			return - 1;
		else if(this.priority > another.priority)
			return 1;
		else if(this.priority == another.priority){
			if(another.priority == 0)
				return this.timestamp > another.timestamp ?  - 1 :  1;
			else
				return this.timestamp >= another.timestamp ?  1 :  - 1;
		}else
			return 1;
	}

	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor field for field, or every later value
		// is read into the wrong field.
		dest.writeInt(this.messageType);
		dest.writeLong(this.timestampLastUpdated);
		dest.writeInt(this.priority);
		dest.writeLong(this.deviceMessageID);
		dest.writeString(this.text);
		dest.writeParcelable(sendee, 0);
		dest.writeParcelable(sender, 0);
		dest.writeLong(this.timestamp);
		dest.writeInt(this.inboxOutboxCloud);
		dest.writeInt(this.serverMessageID);
		dest.writeString(this.imagePath);
		dest.writeParcelable(teamToSend, 0);
		dest.writeString(this.audioPath);
		dest.writeInt(this.numberOfAKs);
		dest.writeInt(this.cloudMessageID);
		dest.writeInt(this.response);
		dest.writeString(this.attachmentPath);
		dest.writeString(this.sipExt);
	}

	public static final Parcelable.Creator<Message> CREATOR =
			new Parcelable.Creator<Message>()
			{
	  	public Message createFromParcel(Parcel in)
	  	{
	    	return new Message(in);
	  	}

	  	public Message[] newArray(int size)
	  	{
	    	return new Message[size];
	  	}
	};
	
	public boolean isRead() {
		Log.d(TAG, "is Read return " + read + " ABABAB");
		return this.read;
	}

	public void setRead(boolean read, boolean updateDb, boolean sendRead){
		this.read = read;

		Log.i(TAG, "set message as read");

		//send read status to server
		if(this.messageType != Message.RESPONSE) {
			if (sendRead) {
				TCPConnectionManager.getTcpManager().sendMsg_read(serverMessageID);
			}

			if(updateDb)
				DbUtil.getDbUtil().setMessageAsRead(this.deviceMessageID, true);
		}else
			if(updateDb)
				DbUtil.getDbUtil().setMessageAsRead(this.deviceMessageID, false);
	}
	
	public void refreshGUI(){
		if(SettingsFragment.CONVERSATION_LAYOUT){
			// In conversation layout, non-response messages are shown with status 4 and response
			// messages with their own ACKstatus.
			if(MessagesFragment.getMessagesFragment() != null 
					&& this.messageType != Message.RESPONSE)
				MessagesFragment.getMessagesFragment().updateMessageWithStatus(this.deviceMessageID, 4);
			else if(MessagesFragment.getMessagesFragment() != null 
					&& this.messageType == Message.RESPONSE)
				MessagesFragment.getMessagesFragment().updateMessageWithStatus(this.deviceMessageID, this.ACKstatus);
		}
		
		if (MainActivity.getInstance() != null){
		  	MainActivity.getInstance().runOnUiThread(new Runnable() {
						
				@Override
				public void run() {
				}
			});
			
			
		}
	}
	
	public long getTimestampLastUpdated() {
		return timestampLastUpdated;
	}
	
	public void setTimestampLastUpdated(long timestampLastUpdated) {
		this.timestampLastUpdated = timestampLastUpdated;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getAudioPath() {
		return audioPath;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public void resend(){
		Log.i(TAG, "resend");
		// Runs on the shared thread pool. doInBackground returns null, so onPostExecute always
		// receives null.
		AsyncTask<Void, Void, Boolean> newMessageTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				resendMessage();

				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				Log.d(TAG, "finished resending message in background");
			}

		};
		newMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * The copy gets no IDs, timestamp or response, so it is sent as a new outbox message. Its
	 * priority is set from 0, so previousPriority stays null.
	 */
	private void resendMessage(){
		//create a second message with the same input to be sent
		Message newMessage = new Message();
		newMessage.setInboxOutboxCloud(Message.OUTBOX);
		newMessage.setPriority(this.getPriority());
		newMessage.setText(getText(false));
		newMessage.setSendee(this.getSendee());
		newMessage.setSender(this.getSender());
		newMessage.setTeamToSend(this.getTeamToSend());
		newMessage.setMessageType(this.getMessageType());
		newMessage.setAudioPath(this.audioPath);
		newMessage.setImagePath(this.getImagePath());
		newMessage.setAttachmentPath(this.getAttachmentPath());

		//send meesage

		ArrayList<Row> sendees = new ArrayList<>();

		// The type is compared with INBOX (0). Any other type goes to the team, and type 0 goes to
		// the sendee.
		if(getMessageType() != Message.INBOX){
			sendees.add(newMessage.getTeamToSend());
		}else
			sendees.add(newMessage.getSendee());

		TCPConnectionManager.getTcpManager().sendMsg_messageToUsers(sendees, newMessage, null);

	}

	public void nak(){
		//user pressed decline

		ServiceSMAP.LoginState loginState = ServiceSMAP.getLoginState();

		if(loginState == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE){
			// The toast is created on the calling thread here, not posted through runOnUiThread as
			// in setResponse.
			Toast.makeText(MainActivity.getInstance(),
					R.string.response_while_offline,
					Toast.LENGTH_LONG).show();
		}else {

			// Unlike setResponse, this stores code 3 by device ID, using the current time and
			// the current user.
			User user = CurrentUser.getCurrentInstance();
			DbUtil.getDbUtil().setMessageResponse(deviceMessageID, false, 3, System.currentTimeMillis(), user.getUserID(), user.getDisplayName(), true);

			response = 3;

			String text = "Decline - " + getText(false);
			sendMessageWithText(text);
		}
	}

	//this one is only for texts, doesn't work with media attachments!
	private void sendMessageWithText(final String text){

		Log.i(TAG, "sendMessageWithText");

		// Runs on the shared thread pool so the network send stays off the calling thread.
		AsyncTask<Void, Void, Boolean> sendAckNakTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				//create a reply message to the sender of this message
				Message newMessage = new Message();
				newMessage.setInboxOutboxCloud(Message.OUTBOX);
				// Replies are sent at priority 4, the alert level, so they sort above other
				// messages.
				newMessage.setPriority(4);
				newMessage.setText(text);
				// Sender and sendee are swapped so the reply goes back to the original sender.
				newMessage.setSendee(getSender());
				newMessage.setSender(getSendee());
				newMessage.setMessageType(getMessageType());

				//send meesage
				ArrayList<Row> sendees = new ArrayList<Row>();

				sendees.add(newMessage.getSendee());

				TCPConnectionManager.getTcpManager().sendMsg_messageToUsers(sendees, newMessage, null);

				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				Log.d(TAG, "finished sending accept/decline in background");
			}

		};
		sendAckNakTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	
	public void sendMessageResponseStatus(String status, String taskData){
		// A null taskData yields an empty data element.
		String td = "";
		if(taskData != null)
			td = taskData;
		
		// status and td are inserted as given, without escaping.
		String response = "<SmapACK ServerMessageID=\""+serverMessageID+"\" LiveboardStatus=\"" +status+
				"\" KeepInRemoveStoreAndForward=\"" +String.valueOf(true)+
				"\" ForwardStatusToTeamMembers=\"" +String.valueOf(false)+
				"\"><data>"+
				td+"</data></SmapACK>";
		
		// A task with a positive ID replaces any given taskData with an empty TaskData element.
		if(task != null && task.getTaskID() > 0)
			response = "<SmapACK ServerMessageID=\""+serverMessageID+"\" LiveboardStatus=\"" +status+
				"\" KeepInRemoveStoreAndForward=\"" +String.valueOf(true)+
				"\" ForwardStatusToTeamMembers=\"" +String.valueOf(false)+
				"\"><data><TaskData></TaskData>"+
				"</data></SmapACK>";
		
		
		Log.d(TAG, "Sending Response message: " + response);
		
		TCPConnectionManager.getTcpManager().sendMessageResponseStatus(response);		
	}

	public String getAttachmentPath() {
		return attachmentPath;
	}

	public void setAttachmentPath(String attachmentPath) {
		this.attachmentPath = attachmentPath;
	}
	
	
	public void forward(){
		// MainActivity must have an instance, since it supplies the context and starts the
		// activity.
		Intent newMessageIntent = new Intent(MainActivity.getInstance(), NewMessageActivity.class);
		
			// "from" is the sender for inbox messages and the sendee otherwise.
			if(getInboxOutboxCloud() == Message.INBOX)
				newMessageIntent.putExtra("from", sender);
			else
				newMessageIntent.putExtra("from", sendee);

			newMessageIntent.putExtra("date", Util.getDate(timestamp));
			newMessageIntent.putExtra("textContent", text);
			newMessageIntent.putExtra("audioPath", audioPath);
			newMessageIntent.putExtra("imagePath", imagePath);
			newMessageIntent.putExtra("attachmentPath", attachmentPath);
			
			MainActivity.getInstance().startActivity(newMessageIntent);
		
	}
	
	public String getSipExt() {
		return sipExt;
	}
	
	public void setSipExt(String sipExt) {
		this.sipExt = sipExt;
	}
	
	public void setIsAudioPlaying(boolean isPlaying, boolean updateDb, boolean updateTabActivity){
		this.isAudioPlaying = isPlaying;

		Log.i(TAG, "set message audio playing");
		
		// Stored in the database as 1 for playing and 0 for not.
		if(updateDb)
			DbUtil.getDbUtil().setMessageAudioPlaying(deviceMessageID, isPlaying ? 1 : 0);
		
		if(updateTabActivity && TabActivity.getTabActivity() != null)
			TabActivity.getTabActivity().setIsMessageAudioPlaying(this, isPlaying);
	}
	
	public boolean isAudioPlaying(){
		return isAudioPlaying;
	}

	public void setIsGroup(boolean isGroup){
		this.isGroup = isGroup;
	}
	
	public boolean isGroup(){
		return isGroup;
	}
	
	public long getTaskID() {
		return taskID;
	}
	
	public void setTaskID(long id) {
		this.taskID = id;
	}
	
	public Task getTask() {
		return task;
	}
	
	public void setTask(Task task) {
		this.task = task;
	}
	
	public Asset getAsset() {
		return asset;
	}
	
	public void setAsset(Asset asset) {
		this.asset = asset;
	}
	
	public String getAssetDataXML() {
		return assetDataXML;
	}
	
	public void setAssetDataXML(String assetDataXML) {
		this.assetDataXML = assetDataXML;
	}

	public double getDestLat(){
		return this.destLat;
	}

	public void setDestLat(double lat){
		this.destLat = lat;
	}

	public double getDestLng(){
		return this.destLng;
	}

	public void setDestLng(double lng){
		this.destLng = lng;
	}

	public void setReportingTimeoutInMinutes(int minutes) {
		this.reportingTimeoutInMinutes = minutes;
	}

	/**Returns the timeout value for performing and reporting status of this message's task
	 * in minutes, or -1 if the task has no timeout set.*/
	public int getReportingTimeoutInMinutes() {
		return reportingTimeoutInMinutes;
	}

	/**Returns the time in epoch time (ms) at which the window for performing this task ends.*/
	public long getReportingEndTimestamp() {
		return reportingEndTimestamp;
	}

	public void setReportingEndTimestamp(long timestamp) {
		reportingEndTimestamp = timestamp;
		// Every set also writes the value to the database under deviceMessageID.
		DbUtil.getDbUtil().setMessageReportingEndTimestamp(deviceMessageID, reportingEndTimestamp);
	}

	/**Returns the Response Status of this message, or null if none has been set.*/
	public Pair<String, String> getResponseStatus(){

		return this.responseStatus;
	}

	public void setResponseStatus(Pair<String, String> status){
		this.responseStatus = status;
	}

	/**
	 * Sends the fixed statuses "Paused" or "Resumed" with no task data.
	 */
	public void sendTaskOnHoldStatusString(boolean isOnHold){
		if(isOnHold)
			sendMessageResponseStatus("Paused", null);
		else
			sendMessageResponseStatus("Resumed", null);
	}
}
