package com.solletia.mmessanger.sip;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.R;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

public class SipCallActivity extends AppCompatActivity implements android.view.View.OnClickListener {
	private static SipCallActivity sipCallActivity;
	private TextView sipUserNameTv;

	private long sessionId;
	private FrameLayout frameDailPad;

	private Button decline;
	private String displayName;
	private boolean isOutgoingCall;

	private PowerManager.WakeLock wakeLock;
	private static final String TAG = "SipCallActivity";

	public SipCallActivity() {
		Log.d(TAG, "Sip call constructor");
	}


	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent); // Update with the new intent   
		setupActivity();
	}

	/**
	 * Setup activity from the current intent
	 */
	private void setupActivity() {
		sipCallActivity = this;

		if(AppContext.SECURE_FLAG_ENABLED) {
			getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE); // prevent taking screenshots
		}
		getWindow().addFlags(
				LayoutParams.FLAG_DISMISS_KEYGUARD |
				LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				LayoutParams.FLAG_TURN_SCREEN_ON |
				LayoutParams.FLAG_KEEP_SCREEN_ON);

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
			wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
			wakeLock.setReferenceCounted(false);
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}




		sipUserNameTv = (TextView) findViewById(R.id.tvSipUserName);

		Bundle b = getIntent().getExtras();
		//no call data given but a call is active, so update the screen with the actual call data
		if(b==null && (((AppContext) getApplicationContext()).getCurrentSession().getSessionState() || ServiceSMAP.getService().isPhoneRinging())){
			Log.d(TAG, "We already in a call");
			sipUserNameTv.setText(ServiceSMAP.getService().getActiveSipName());
			sessionId = ServiceSMAP.getService().getActiveSipSessionId();	
			isOutgoingCall = ServiceSMAP.getService().isActiveCallOutgoing();
			setTitle(ServiceSMAP.getService().getActiveCallTitle());
			if(ServiceSMAP.getService().isCallAnswered()){//active call
				loadFunctionsButton();
				return;
			}

		}else{
			if(ServiceSMAP.getService()!=null) ServiceSMAP.getService().resetTimestamps();
			isOutgoingCall = false;
			if(b!=null){
				String sip_extension = b.getString("SIP_EXTENSION");
				String sip_user_name_str = b.getString("SIP_USER_NAME");
				sessionId = b.getLong("sessionId");
				ServiceSMAP.getService().setActiveSipSessionId(sessionId);
				isOutgoingCall = b.getBoolean("SIP_OUTGOING", false);
				ServiceSMAP.getService().setActiveCallOutgoing(isOutgoingCall);
				if (!isOutgoingCall) {
					sip_extension = Util.getExtFomSipURI(sip_extension);
				} else {
					sip_extension = Util.removePrefix(sip_extension);
				}

				String displayNum = sip_user_name_str;

				if (sip_user_name_str == null || sip_user_name_str.isEmpty()) {
					displayNum = DbUtil.getDbUtil().getDisplayNameForSipExt(sip_extension);
				}

				if (!displayNum.isEmpty()) {
					sip_extension = displayNum;
				}

				displayName = sip_extension;
				if (isOutgoingCall) {
					sip_extension = getString(R.string.calling_x,sip_extension);
				}
				Log.d(TAG, "Calling: " + sip_extension);
				sipUserNameTv.setText(sip_extension);
				ServiceSMAP.getService().setActiveSipName(sip_extension);
				// Load functions button if call answered
				if(ServiceSMAP.getService().isCallAnswered()){//active call
					loadFunctionsButton();
					return;
				}
			}else{
				Log.d(TAG, "closing sip call activity ?");
				finish();
			}

		}

		if (isOutgoingCall) {
			Button accept = (Button)findViewById(R.id.bSipAccept);
			decline = (Button)findViewById(R.id.bSipDecline);
			accept.setVisibility(View.INVISIBLE);
			decline.setText(getString(R.string.str_hangup));
			setTitle(getString(R.string.outgoing_title));
			ServiceSMAP.getService().setActiveCallTitle(getString(R.string.outgoing_title));
			try{
				getSupportActionBar().setIcon(android.R.drawable.sym_call_outgoing);
			}catch(Exception e){
				Log.e(TAG, "error while changing activity icon to outgoing call");
			}
		} else{
			ServiceSMAP.getService().setActiveCallTitle(getString(R.string.title_activity_incoming_call));
		}

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sip_call_activity);
		setupActivity();





	}

	public static SipCallActivity getSipCallActivity(){
		return sipCallActivity;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick");
		switch (v.getId()) {
		case R.id.bSipAccept: {
			Log.d(TAG, "accept clicked");
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... voids) {
					boolean lLocalSuc = (((AppContext) getApplicationContext()).answerSessionCall(sessionId) == 0);
					return lLocalSuc;

				}

				@Override
				protected void onPostExecute(Boolean result) {
					Log.d(TAG, "finished sending TCP message in background - result " + result);

					if((result)){
						loadFunctionsButton();
					}else{
						hangupPressed();
						Log.e(TAG, "failed to answer with code "  );
					}
				}
			};


			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		}
		case R.id.bSipDecline:	{
			Log.d(TAG, "decline clicked: outgoingCall" + isOutgoingCall);
			if(isOutgoingCall)
				hangupPressed();
			else
				((AppContext) getApplicationContext()).rejectCall(sessionId);
			finish();
			break;
		}case R.id.button_ongoing_dial:
		{
			Log.d(TAG, "dial pad clicked");
			dialPadClicked();
			break;
		}

		default:
			Log.d(TAG, "Unknown click");
		}
	}
	private void dialPadClicked() {
		try{
			Fragment callFunctionsFragment = NumpadFragment.newInstance(1);
			FragmentManager fragmentManager = getSupportFragmentManager();
			frameDailPad =
					(FrameLayout)findViewById(R.id.dail_pad_frame);
			frameDailPad.setVisibility(View.VISIBLE);
			fragmentManager.beginTransaction()
			.add(R.id.dail_pad_frame, callFunctionsFragment).commit();
		} catch (Exception e){
			Log.e(TAG, "error loading func pad ");
			e.printStackTrace();
		}
	}	

	private void loadFunctionsButton() {	
		Log.d(TAG, "loadFunctionsButton");
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				ServiceSMAP.getService().setCallAnswered(true);
				ServiceSMAP.getService().setActiveCallTitle(getString(R.string.title_active_call));
				return null;
			};
		};

		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		findViewById(R.id.bSipAccept).setVisibility(View.GONE);
		findViewById(R.id.bSipDecline).setVisibility(View.GONE);
		setTitle(R.string.title_active_call);
		try{
			getSupportActionBar().setIcon(android.R.drawable.sym_action_call);
		} catch (Exception e) {
			Log.e(TAG, "error while changing activity icon to in call");
		}

		try{
			Fragment callFunctionsFragment = new OngoingCallFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction()
			.add(R.id.ongoing_call_pad_frame, callFunctionsFragment).commit();
		}
		catch (Exception e){
			Log.e(TAG, "error loading func pad ");
			e.printStackTrace();
		}
	}

	public void hangupPressed() {
		Log.d(TAG, "Hangup pressed.  Outgoing call " + isOutgoingCall );
		((AppContext)getApplicationContext()).hangup(isOutgoingCall);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void callAccepted(long sessionId, String n, String displayNumber) {
		Log.d(TAG, "callAccepted DisplayName :" + displayNumber );
		this.sessionId = sessionId;
		sipUserNameTv.setText(displayName);
		ServiceSMAP.getService().setActiveSipName(displayName);	
		loadFunctionsButton();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

	}

	public void hideNumberPadFrame() {
		frameDailPad.setVisibility(View.INVISIBLE);
	}

}
