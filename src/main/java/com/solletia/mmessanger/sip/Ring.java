/*
 * Plays the audio cues of a SIP call from one shared instance: DTMF key tones through a
 * ToneGenerator, the device's default ringtone (or vibration when the "nightMode" config flag is
 * set) for incoming calls, and a looping raw resource as ringback on the voice-call stream. Each
 * player is created on start and released and nulled on stop, so the next start builds a fresh
 * one. stop() ends all three together.
 */
package com.solletia.mmessanger.sip;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.provider.Settings;

import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.R;
import com.solletia.util.DbUtil;

import java.io.IOException;

public class Ring implements MediaPlayer.OnPreparedListener{

	private static final int TONE_RELATIVE_VOLUME = 70;
	private static Ring single;
	private ToneGenerator mDTMFPlayer;
	protected Ringtone mRingtonePlayer; //Generic ringtone player
	private MediaPlayer mediaPlayer;
	private Vibrator vib;
	private Context mContext;

	private Ring(Context context){
		mContext = context;
	}

	/**
	 * The context passed on the first call is kept; contexts passed later are ignored.
	 */
	public static Ring getInstance(Context context){
		if(single==null){
			single = new Ring(context);
		}
		return single;
	}

	public boolean stop(){
		boolean lError = true;

		do{
			stopRingBackTone();
			stopRingTone();
			stopDTMF();
		}while (false);	
		// Returns true whatever happened in the stop calls.
		return lError;
	}


	/**
	 * Values 0 to 9 play the matching digit, 10 plays star, 11 plays pound, and any other value
	 * plays nothing.
	 */
	public void startDTMF(int toneChar) {
		if (mDTMFPlayer == null) {
			try {
				mDTMFPlayer = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME);
			} catch (RuntimeException e) {
				mDTMFPlayer = null;
			}
		}

		if (mDTMFPlayer != null) {
			synchronized (mDTMFPlayer) {
				switch (toneChar) {
				case 0:
					mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_0);
					break;
				case 1:
					mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_1);
					break;
				case 2:
					mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_2);
					break;
				case 3:
					mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_3);
					break;
				case 4:
					mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_4);
					break;
				case 5:
					mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_5);
					break;
				case 6:
					mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_6);
					break;
				case 7:
					mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_7);
					break;
				case 8:
					mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_8);
					break;
				case 9:
					mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_9);
					break;
				case 10:
					mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_S);
					break;
				case 11:
					mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_P);
					break;
				default:
					// Reject
					break;
				}
			}
		}
	}

	public void stopDTMF() {
		if (mDTMFPlayer != null) {
			synchronized (mDTMFPlayer) {
				mDTMFPlayer.stopTone();
				mDTMFPlayer.release();
				mDTMFPlayer = null;
			}
		}
	}


	/**
	 * Counts ringtone start requests; stopRingTone stops playback only when the count falls to
	 * zero or below. Example: two starts make it 2, the first stop leaves 1 so ringing continues,
	 * and the second stop reaches 0 and stops it.
	 */
	int ringRef = 0;
	public void startRingTone(){
		if(DbUtil.getDbUtil().getBoolConfig("nightMode")){
			vib = (Vibrator) AppContext.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);  
			long[] pattern = {600, 600, 600, 600}; // OFF/ON/OFF/ON...
			// Repeat index 1 keeps the pattern looping until stopRingTone cancels it.
			vib.vibrate(pattern, 1);
		} else {
			// A ringtone already playing is not restarted; only the request is counted.
			if(mRingtonePlayer!=null && mRingtonePlayer.isPlaying()){
				ringRef++;
				return;
			} else if(mRingtonePlayer == null && mContext!=null){
				try{
			    mRingtonePlayer = RingtoneManager.getRingtone(mContext, Settings.System.DEFAULT_RINGTONE_URI);
				} catch (Exception e){
					e.printStackTrace();
					return;
				}
			    
			}
			if(mRingtonePlayer!=null){
			synchronized (mRingtonePlayer) {
				ringRef++;
				mRingtonePlayer.play();

			}
			}
		}
	}

	

	public void stopRingTone(){
		if(mRingtonePlayer!=null){
			synchronized (mRingtonePlayer) {
				if(--ringRef<=0){
					mRingtonePlayer.stop();
					mRingtonePlayer = null;
				}
				
			}

		}
		// Vibration is cancelled on every stopRingTone call, whatever ringRef holds.
		if(vib!=null){
			vib.cancel();
			vib = null;
		}
	}

	public void startRingBackTone() {
		AudioManager audioManager = (AudioManager) AppContext.getAppContext().getSystemService(Context.AUDIO_SERVICE);

		// Puts audio into in-call mode on the earpiece before ringback starts.
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		audioManager.setSpeakerphoneOn(false);
		try {
			if(mediaPlayer==null){
				mediaPlayer = new MediaPlayer();
			}
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			AssetFileDescriptor descriptor = AppContext.getAppContext().getResources().openRawResourceFd(R.raw.ring);
			if(descriptor==null){
				return;
			}
			// Offset and length limit playback to this resource's bytes inside the descriptor.
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();

			mediaPlayer.setLooping(true);
			// prepare() blocks until ready, so start() can follow directly.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mediaPlayer.start();
	}

	/**
	 * Releasing and nulling the player makes the next startRingBackTone create a new one.
	 */
	public void stopRingBackTone(){
		if(mediaPlayer!=null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

}
