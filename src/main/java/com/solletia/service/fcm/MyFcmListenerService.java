package com.solletia.service.fcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.model.CurrentUser;
import com.solletia.service.MediaPlayerService;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;

import java.util.Map;

/**
 * Handles FCM data messages. A notification is posted and MediaPlayerService started only when the
 * payload has mpriority and the user is not logged out.
 */
public class MyFcmListenerService extends FirebaseMessagingService{
	public static final String TAG = "Firebase notif";

	/**
	 * Called when message is received. Displays a notification with the message contents.
	 * Might show an alert view if it is an proper alert mmessage and the user is logged in
	 *
	 *
	 * @param message Remote message from the firebase, with all the details of the notification
	 */

	@SuppressLint("LongLogTag")
	@Override
	public void onMessageReceived(RemoteMessage message) {
		Log.d(TAG, "onMessageReceived");
		parseMessage(message.getFrom(), message.getData());
	}

	/**
	 * Parse the user mmessage data set and see if it requires sending a notification or an alert view
	 */
	@SuppressLint("LongLogTag")
	private void parseMessage(String from, Map data) {

		Log.d(TAG, "parsing message ");
		//If nil data received, don't process it
		if (data == null || data.isEmpty()) {
			// Empty or missing data stops processing before the foreground service restart below.
			return;
		}
		//If user has logged out, don't process the notification
		if(ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_OUT){
			// This check runs before the service restart, so a logged-out user causes no side
			// effects at all.
			return;
		}

		//Check for foreground service status and if inactive, attempt restart
		AppContext.getInstance().autoStartForegroundServiceIfRequired();


		String message = (String)data.get("message");//Get message text
		String mpriority = (String) data.get("mpriority");

		//Check if it is a prealert mmessage or a normal mmessage
		String preAlert = (String) data.get("prealert");
		// Pre-alert handling does not depend on mpriority. A pre-alert payload without mpriority
		// only triggers respondToPreAlert.
		if ("true".equals(preAlert)) {
			String timestamp = (String) data.get("timestamp");
			Log.d(TAG, "we have prealert and the timestamp is " + timestamp);
			AppContext.getInstance().respondToPreAlert();
		}
		if (mpriority != null) {
			// mpriority must be a decimal integer string. Any other value makes parseInt throw out
			// of this method.
			int priority = Integer.parseInt(mpriority); //Get the priority of the mmessage
			Boolean alwaysSetEmergency = AppContext.getInstance().getAppTypeSharedPreferences().getBoolean("alwaysEmergency", false);
			if (alwaysSetEmergency) // if user sends messages with emergency status enabled, set alert type to emergency
				priority = 1;

			// The alwaysEmergency override runs first. With it set, even priority 4 becomes 1 and
			// is dropped while the status is 3.
			if (CurrentUser.getCurrentInstance().getCurrentStatus() == 3 && priority!=4)
				return; //dont perform media alert if we are in private mode, unless it is a get preview mmessage
//	        	TODO: if current status is 3, we shouldn't be able to receive messages except from supervisor
			sendNotification(message,priority);

			Intent mediaPlayerServiceActivation = new Intent(this,MediaPlayerService.class);

			//Vibrate pattern for high priority
			long[] pattern=  {0, 500, 500, 500, 500, 500, 500, 500, 500};

			//Pattern for before vibrating in night mode. The mMode is off to start with and then cycles from on to off etc.
			long[] preVibratePatternNightMode = {
					0 ,
					500, 500,
					500, 500,
					500, 500,
					500, 500,
					0,
					500, 500,
					500, 500,
					500, 500,
					500, 500,
			};

			//check if device mode is set to night and then set the vibrate pattern
			if((DbUtil.getDbUtil().getBoolConfig("nightMode") == true))
			{
				// In night mode the priority extra is added only for priority 1. Other priorities
				// reach the service with just the vibrate pattern.
				pattern = preVibratePatternNightMode;
				if(priority == 1)
				{
					mediaPlayerServiceActivation.putExtra("priority",priority);
				}
				mediaPlayerServiceActivation.putExtra("vibrate_pattern",pattern);			}
			else {
				mediaPlayerServiceActivation.putExtra("priority",priority);
				mediaPlayerServiceActivation.putExtra("vibrate_pattern", pattern);
			}
			this.startService(mediaPlayerServiceActivation); //Start the media player service
			Log.i(TAG, "Received: " + data.toString());
		}
	}

	/**
	 * Create a new notification and display it to the user as a notification
	 *
	 * @param message Mmessage string contents
	 * @param mPriority Priority type of the message
	 */
	@SuppressLint("LongLogTag")
	private void sendNotification(String message, int mPriority) {
		Log.d(TAG, "sendNotif " + message+ " p " + mPriority);

		PowerManager pmw = (PowerManager) getSystemService(Context.POWER_SERVICE);

		Log.i(TAG, "screen on................................." + pmw.isInteractive());

		if (!pmw.isInteractive()) {
			// Both locks are acquired with a timeout, so they release themselves after waitForWake
			// (10 s) without an explicit release. They are taken only while the screen is not
			// interactive.
			PowerManager.WakeLock wl = pmw.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Appear Crew:MyLock");
			final long waitForWake = 10000;
			wl.acquire(waitForWake);

			PowerManager.WakeLock wl_cpu = pmw.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Appear Crew:MyCpuLock");
			wl_cpu.acquire(waitForWake);
		}
		// This runs before the notification is built, so the channel is registered before the
		// notification that uses it is posted.
		ServiceSMAP.registerNotificationChannel(this);
		Notification notif = ServiceSMAP.buildNotification(
				ServiceSMAP.configureBaseNotificationBuilder(this, mPriority)
						.setContentTitle("New Message")
						.setContentText(message)
						.setContentIntent(ServiceSMAP.generateNotificationContentIntent(this)),
				true);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed notificationID means each new message replaces the previous notification
		// instead of stacking.
		mNotificationManager.notify(ServiceSMAP.notificationID, notif);
	}

	/**
	 * Store the new device token and send the device info to the server if logged in
	 *
	 * @param refreshedToken New device ID returned from the firebase
	 */
	@SuppressLint("LongLogTag")
	@Override
	public void onNewToken(String refreshedToken) {
		Log.d(TAG, "Refreshed token: " + refreshedToken);
		// The token is stored even when logged out so it is available later. It is only sent to
		// the server while logged in.
		DbUtil.getDbUtil().setConfig("CloudIDFirebase", refreshedToken);
		if (ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN)
			TCPConnectionManager.getTcpManager().sendMsg_deviceInfo();

	}
}
