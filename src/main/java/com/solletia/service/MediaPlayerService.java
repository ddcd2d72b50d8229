/*
 * Started and bound Android service that plays alert tones and vibration. A start intent carrying
 * "priority" reads the alert length into SettingsFragment.alertLoopsTime, picks a bundled clip
 * from priority and that loop count, plays it in the foreground and stops the service when the
 * clip ends. Without that extra, the service stops at once. Bound clients get the service object
 * through MediaPlayerBinder and call playPriorityTone, playFile or stopPlayingAudio directly.
 * Playback state lives in one MediaPlayer, one vibrator, the audio manager and the saved music
 * volume userVolume. Every new playback first goes through releaseCurrentMediaPlayer.
 */
package com.solletia.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.solletia.appearcrew.R;
import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.mmessanger.SettingsFragment;
import com.solletia.util.DbUtil;

import java.io.FileInputStream;
import java.io.IOException;

public class MediaPlayerService extends Service {

    /**
     * One binder is created per service and returned on every bind, so all clients reach the same
     * instance in-process.
     */
    private MediaPlayerBinder mBinder = new MediaPlayerBinder();

    /**
     * Notification id given to startForeground; stopForeground(true) in onBind and onRebind
     * removes that notification again.
     */
    static final int myID = 3433;
    private static final String TAG = "MEDIA_PLAYER";

    /**
     * Current player, null when nothing is loaded; only releaseCurrentMediaPlayer stops, releases
     * and nulls it.
     */
    private MediaPlayer mp;
    private Vibrator vib;
    private AudioManager am;
    /**
     * Music-stream volume saved before an alert changes it; null until setVolumeToCurrentVolume or
     * restoreVolume first reads the stream, and kept afterwards.
     */
    private Integer userVolume = null;


    public MediaPlayerService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A tone still playing is cut off. If one was stopped mid-play, its saved volume is
            // written back; otherwise the current level becomes the new userVolume, which
            // setVolumePreMessage reads next.
            boolean stoppedPlaying = releaseCurrentMediaPlayer();

            if (stoppedPlaying)
                restoreVolume();
            else
                setVolumeToCurrentVolume();

            // Priority defaults to 0, which has no clip unless alwaysEmergency is set. In that
            // case mp stays null and the service stops right after, and onDestroy then cancels any
            // vibration just started.
            if (intent.hasExtra("priority")) {
                int priority = intent.getIntExtra("priority", 0);
                long[] vibrationPattern = intent.getLongArrayExtra("vibrate_pattern");
                // false marks a message alert, so a continuous length is capped at 16 loops; the
                // default listener ends the service when the clip finishes.
                playPriorityTone(priority, vibrationPattern, false, getDefaultOnCompletionListener(priority));
                // Entered after playback starts, and also when no clip was chosen, just before
                // stopSelf below.
                startForeground(myID, ServiceSMAP.getForegroundServiceNotification(this, getString(R.string.cloud)));
                if (mp == null)
                    stopSelf();
            } else
                stopSelf();
        }
        // If the process is killed, the system does not recreate the service to replay an old
        // alert.
        return START_NOT_STICKY;
    }

    public class MediaPlayerBinder extends Binder {
        /**
         * Public, so that ServiceSMAP reaches the service through the binder.
         */
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Stopping service 'MediaPlayerService'");

        // Same release and volume step as onStartCommand, so a tone cut short by destruction still
        // gets its saved volume back.
        boolean stoppedPlaying = releaseCurrentMediaPlayer();

        if (stoppedPlaying)
            restoreVolume();
        else
            setVolumeToCurrentVolume();

        if (vib != null) {
            vib.cancel();
        }

        // The manager and vibrator are fetched again from getSystemService by the next playback or
        // volume call.
        vib = null;
        am = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The notification is dropped (true) when a client binds; the client connection now holds
        // the service.
        stopForeground(true);
        return mBinder;
    }


    @Override
    public void onRebind(Intent intent) {
        stopForeground(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // false means later binds go through onBind rather than onRebind.
        return false;
    }


    /**
     * Stops tone and vibration and always writes userVolume back, even with nothing playing;
     * returns true only if a tone was actually stopped mid-play.
     */
    public boolean stopPlayingAudio() {
        boolean stoppedPlaying = releaseCurrentMediaPlayer();

        if (vib != null) {
            vib.cancel();
        }
        restoreVolume();
        return stoppedPlaying;
    }

    public void playPriorityTone(int priority, long[] vibrationPattern, boolean isRadioPriority, MediaPlayer.OnCompletionListener onCompletionListener) {
        // Must run first: getSoundIDForMessagePriority chooses the clip from the loop count this
        // stores.
        extractAlertLoopsTime(isRadioPriority);

        int soundId = getSoundIDForMessagePriority(priority);

        // With no clip (-1) the player is left untouched, but a vibration pattern below still
        // runs.
        if (soundId != -1) {
            releaseCurrentMediaPlayer();

            mp = createNewMediaPlayer(soundId);

            // Runs after createNewMediaPlayer, which sets am on Lollipop and later. It also reads
            // userVolume, which onStartCommand fills before calling here.
            setVolumePreMessage(priority);

            if (onCompletionListener != null)
                mp.setOnCompletionListener(onCompletionListener);

            mp.start();
        }

        if (vibrationPattern != null && vibrationPattern.length > 0) {
            try {
                vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Repeat index -1 plays the pattern once.
                vib.vibrate(vibrationPattern, -1);
            } catch (Exception e) {
            	/*never let this fail the un-failable*/
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays a file from the app's private files directory through ServiceSMAP's service context,
     * with no volume change. An IOException reaches the caller with the old player already
     * released, so mp stays null.
     */
    public void playFile(String filePath, long[] vibrationPattern, MediaPlayer.OnCompletionListener onCompletionListener) throws IOException {

        releaseCurrentMediaPlayer();

        mp = createNewMediaPlayer(filePath);

        if (onCompletionListener != null)
            mp.setOnCompletionListener(onCompletionListener);

        mp.start();

        if (vibrationPattern != null && vibrationPattern.length > 0) {
            try {
                vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vib.vibrate(vibrationPattern, -1);
            } catch (Exception e) {
            	/*never let this fail the un-failable*/
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores how many 8 second units an alert lasts. The source is the server config "AlertLength"
     * when useServerSettings is on (the default), else the local "alertLength" preference, which
     * must already hold a number.
     */
    private void extractAlertLoopsTime(boolean isRadioPriority) {
        SharedPreferences settings = AppContext.getInstance().getAppTypeSharedPreferences();
        boolean useServerSettings = settings.getBoolean("useServerSettings", true);

        String strAlertLength;
        if (useServerSettings)
            strAlertLength = DbUtil.getDbUtil().getStringConfig("AlertLength");
        else
            strAlertLength = settings.getString("alertLength", "");

        if (strAlertLength.isEmpty())
            SettingsFragment.alertLoopsTime = 1; //1 loop no repeats
        else {
            if (useServerSettings) { //server values are text, map them to loop counts
                // Example: "1 Minute" lowercases to "1 minute" and becomes "8"; an unknown text
                // such as "45 seconds" falls to default and becomes "1".
                switch (strAlertLength.toLowerCase()) {
                    case "32 seconds":
                        strAlertLength = "4"; //32/8
                        break;
                    case "16 seconds":
                        strAlertLength = "2"; //16/8
                        break;
                    case "8 seconds":
                    default:
                        strAlertLength = "1"; //8/8
                        break;
                    case "1 minute":
                        strAlertLength = "8"; //60/8
                        break;
                    case "2 minutes":
                        strAlertLength = "16"; //120/8
                        break;
                    case "continuous":
                    case "continues":
                        strAlertLength = "-1"; //continuous
                        break;
                }
            }

            try {
                // A local value that is not an integer, such as "abc", ends up as 1 loop.
                SettingsFragment.alertLoopsTime = Integer.parseInt(strAlertLength);
                Log.i(TAG, "Settings: Number of loops - " + strAlertLength);
            } catch (NumberFormatException ex) {
                SettingsFragment.alertLoopsTime = 1; //1 loop no repeats
            }
        }
        if (!isRadioPriority && SettingsFragment.alertLoopsTime == -1) //if we have -1 (continuous for messages) and it's not radio priority, set 2 minutes
        {
            Log.w(TAG, "we have -1 (continuous for message alert) setting alert to 2 minutes");
            SettingsFragment.alertLoopsTime = 16;
        }
    }

    /**
     * Emergency is priority 1, or any priority when alwaysEmergency is on. It raises the music
     * stream to at least 60% of its maximum. Other priorities keep the volume unless nightMode
     * mutes the stream to 0. Flag 0 sets the level without showing volume UI.
     */
    private void setVolumePreMessage(int priority) {
        SharedPreferences settings = AppContext.getInstance().getAppTypeSharedPreferences();
        Boolean alwaysEmergency = settings.getBoolean("alwaysEmergency", false);

        if (priority == 1 || alwaysEmergency) {
            Log.d(TAG, "about to play emergency volume");

            Log.d(TAG, "User volume is: " + userVolume);

            Log.d(TAG, "Setting Stream volume to Max");
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The cast truncates: max 15 gives 9, so a saved volume of 10 goes to 15 and one of 7
            // goes to 9.
            int _60 = (int) (max * 0.6d);
            if (userVolume > _60)
                am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
            else
                am.setStreamVolume(AudioManager.STREAM_MUSIC, _60, 0); //60%
        } else {
            Log.d(TAG, "about to play normal message");
            Log.d(TAG, "keeping normal volume");

            if (DbUtil.getDbUtil().getBoolConfig("nightMode"))
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    /**
     * After a clip ends, the saved volume is restored when the level was raised (granted priority
     * 1 or alwaysEmergency) or muted (nightMode). Otherwise the current level becomes the new
     * saved value.
     */
    private void setVolumePostMessage(int priority, boolean grant) {
        SharedPreferences settings = AppContext.getInstance().getAppTypeSharedPreferences();
        Boolean alwaysEmergency = settings.getBoolean("alwaysEmergency", false);

        if ((grant && priority == 1) || alwaysEmergency || DbUtil.getDbUtil().getBoolConfig("nightMode"))
            restoreVolume();
        else
            setVolumeToCurrentVolume();
    }

    /**
     * Writes back the value it just read, so the stream level stays the same; the effect is
     * refreshing am and userVolume.
     */
    public void setVolumeToCurrentVolume() {
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        userVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "Current volume is: " + userVolume);

        Log.d(TAG, "Setting User and Stream volume to: " + userVolume);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, userVolume, 0);
    }

    /**
     * With nothing saved yet, it reads the current level first, so the write changes nothing.
     */
    public void restoreVolume() {
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (userVolume == null)
            userVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "User volume is: " + userVolume);

        Log.d(TAG, "Restoring Stream volume to: " + userVolume);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, userVolume, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private MediaPlayer createNewMediaPlayer(Integer soundId) {
        MediaPlayer mp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            AudioAttributes aa = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            int sessionId = am.generateAudioSessionId();
            mp = MediaPlayer.create(getApplicationContext(), soundId, aa, sessionId);
        } else {
            mp = MediaPlayer.create(getApplicationContext(), soundId);

            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        return mp;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private MediaPlayer createNewMediaPlayer(String filePath) throws IOException {
        MediaPlayer mp = new MediaPlayer();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes aa = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            mp.setAudioAttributes(aa);
        } else
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // The stream is closed once prepare has run, since setDataSource only needs the descriptor
        // during the call. On IOException the half-built player is released before rethrowing, so
        // it does not leak.
        try (FileInputStream fis = ServiceSMAP.getService().openFileInput(filePath)) {
            mp.setDataSource(fis.getFD());
            mp.prepare();
        } catch (IOException e) {
            mp.release();
            throw e;
        }

        return mp;
    }


    /**
     * Returns true only if a tone was playing and got stopped; callers use this to choose between
     * restoring and re-reading the volume. Vibration is cancelled even when there is no player.
     */
    private boolean releaseCurrentMediaPlayer() {
        boolean stoppedPlaying = false;
        if (mp != null) {
            try {
                if (mp.isPlaying()) {
                    mp.stop();
                    stoppedPlaying = true;
                }
            } catch (IllegalStateException e) {
                // player in an invalid state, treat as not playing
            }
            try {
                mp.setLooping(false);
            } catch (IllegalStateException e) {
                // ignored, the player is released below anyway
            }

            // Reset then release frees the native player; nulling it lets later calls see that
            // nothing is loaded.
            mp.reset();
            mp.release();
            mp = null;
        }
        if (vib != null) {
            vib.cancel();
        }

        return stoppedPlaying;
    }

    /**
     * Returns a raw clip id for priority and SettingsFragment.alertLoopsTime, or -1 for a priority
     * outside 1 to 4. alwaysEmergency forces the emergency set. Example: priority 2 with 8 loops
     * gives high60, while -1 (continuous radio) matches no branch and gives high8.
     */
    private static int getSoundIDForMessagePriority(int priority) {
        SharedPreferences settings = AppContext.getInstance().getAppTypeSharedPreferences();
        Boolean alwaysEmergency = settings.getBoolean("alwaysEmergency", false);

        if (alwaysEmergency)
            priority = 1;

        int soundID = -1;

        // priorities 1 -> 4 map to emergency, high, normal and low; unknown loop counts fall back to the 8 second sound
        switch (priority) {
            case 1:
                if (SettingsFragment.alertLoopsTime == 1)
                    soundID = R.raw.emergency8;
                else if (SettingsFragment.alertLoopsTime == 2)
                    soundID = R.raw.emergency16;
                else if (SettingsFragment.alertLoopsTime == 4)
                    soundID = R.raw.emergency32;
                else if (SettingsFragment.alertLoopsTime == 8)
                    soundID = R.raw.emergency60;
                else if (SettingsFragment.alertLoopsTime == 16)
                    soundID = R.raw.emergency120;
                else
                    soundID = R.raw.emergency8;
                break;
            case 2:
                if (SettingsFragment.alertLoopsTime == 1)
                    soundID = R.raw.high8;
                else if (SettingsFragment.alertLoopsTime == 2)
                    soundID = R.raw.high16;
                else if (SettingsFragment.alertLoopsTime == 4)
                    soundID = R.raw.high32;
                else if (SettingsFragment.alertLoopsTime == 8)
                    soundID = R.raw.high60;
                else if (SettingsFragment.alertLoopsTime == 16)
                    soundID = R.raw.high120;
                else
                    soundID = R.raw.high8;
                break;
            case 3:
                if (SettingsFragment.alertLoopsTime == 1)
                    soundID = R.raw.normal8;
                else if (SettingsFragment.alertLoopsTime == 2)
                    soundID = R.raw.normal16;
                else if (SettingsFragment.alertLoopsTime == 4)
                    soundID = R.raw.normal32;
                else if (SettingsFragment.alertLoopsTime == 8)
                    soundID = R.raw.normal60;
                else if (SettingsFragment.alertLoopsTime == 16)
                    soundID = R.raw.normal120;
                else
                    soundID = R.raw.normal8;
                break;
            case 4:
                if (SettingsFragment.alertLoopsTime == 1)
                    soundID = R.raw.low8;
                else if (SettingsFragment.alertLoopsTime == 2)
                    soundID = R.raw.low16;
                else if (SettingsFragment.alertLoopsTime == 4)
                    soundID = R.raw.low32;
                else if (SettingsFragment.alertLoopsTime == 8)
                    soundID = R.raw.low60;
                else if (SettingsFragment.alertLoopsTime == 16)
                    soundID = R.raw.low120;
                else
                    soundID = R.raw.low8;
                break;
            default: {
                // -1 tells playPriorityTone to skip sound and only vibrate.
                soundID = -1;//priority none!
                break;
            }
        }
        return soundID;
    }

    /**
     * Used for tones started by onStartCommand. When the clip ends it releases the player, applies
     * the post-message volume rule with grant true, and stops the service; onDestroy then runs its
     * own release and volume step.
     */
    private MediaPlayer.OnCompletionListener getDefaultOnCompletionListener(final int priority) {
        return new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer arg0) {
                releaseCurrentMediaPlayer();

                setVolumePostMessage(priority, true);

                // A client still bound keeps the service alive until it unbinds.
                stopSelf();
            }
        };
    }
}
