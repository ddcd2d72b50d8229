/*
 * Edits a message template's heading, text, quick-reply flag and optional recorded audio, then
 * returns it to the caller as the activity result. The audio area is rebuilt in place: recordAudio
 * shows a hold-to-record button, stopRecording fills the review view from addRecordingView, and
 * its save button moves the take into audioInBytes and shows the plain player from addPlayerView.
 * Both views play through playMp3, which shares one MediaPlayer field with the UpdateSongTime
 * poller, onPause and the stop buttons, each of which releases it and sets it to null. saveClicked
 * copies the fields into the template, inserting it into the database only when it is new.
 */
package com.solletia.mmessanger;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solletia.model.Template;
import com.solletia.util.DbUtil;
import com.solletia.util.ExtAudioRecorder;
import com.solletia.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditTemplateActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_ASK_MIC_PERMISSIONS = 386;
    /**
     * Null until saveClicked for a new template; set in onCreate when an existing template arrives
     * in the extras.
     */
    Template template;

    private static final String TAG = "EditTemplateActivity";

    /**
     * Audio kept with the template and written back on save; null means no audio.
     */
    private byte[] audioInBytes;



    /**
     * Latest take, held apart from audioInBytes until the review view's save button is pressed.
     */
    private byte[] audioInBytesRecording;
    private MediaPlayer mediaPlayer1;
    SeekBar seekbar;
    private ExtAudioRecorder extAudioRecorder;
    File tempWav;
    /**
     * True from a long press that started recording until the finger lifts, so only that release
     * stops the recorder.
     */
    private boolean isLongClick;

    private ImageButton playButton;

    /**
     * Playback position and clip length in milliseconds, used as the seek bar's progress and
     * maximum.
     */
    double startTime = 0;
    double finalTime = 0;

    Handler myHandler = new Handler();

    TextView templateHeading;
    TextView templateContent;
    Switch quickReply;


    /**
     * Moves the seek bar to the player's position every 100 ms and reposts itself only while a
     * player exists, so the loop ends on the first tick after the player is released and nulled.
     * For a 3000 ms clip the bar's maximum is 3000 and it gets about 30 updates.
     */
    private Runnable UpdateSongTime = new Runnable() {


        public void run() {

            if (mediaPlayer1 != null) {
                startTime = mediaPlayer1.getCurrentPosition();

                seekbar.setProgress((int) startTime);
                myHandler.postDelayed(this, 100);
            }



        }

    };





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.etit_template_layout);
        if (AppContext.SECURE_FLAG_ENABLED)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);

        templateHeading = findViewById(R.id.templateHeadingTV);
        templateContent = findViewById(R.id.templateTextTV);
        quickReply = findViewById(R.id.quickReplyEditTemplate);

        final Bundle sourceBundle = getIntent().getExtras();

        // Extras are present only when an existing template is passed in; otherwise the template
        // stays null and saveClicked treats it as new.
        if (sourceBundle != null) {
            //then we are editing an existing template
            template = sourceBundle.getParcelable("template");
            templateHeading.setText(template.getHeading());
            templateContent.setText(template.getContentText());
            quickReply.setChecked(template.isQuickReply());
             audioInBytes =template.getAudioInBytes();
            // The player view is shown only when the template already has audio; otherwise the
            // audio area stays empty until recording starts.
            if(audioInBytes!=null)
            {
                addPlayerView();
            }
        } else {
            actionBar.setTitle(R.string.new_template);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.template, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        if (id == R.id.action_settings) {
            return true;
        }
        // The home item finishes the activity but still falls through to the superclass handler.
        if(id==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void saveClicked(MenuItem item) {
        Log.i(TAG, "saved clicked");
        boolean isNew = false;
        if (template == null) {
            isNew = true;
        }
        // The intent only carries the template back to the caller; it is passed to setResult and
        // never started.
        Intent data = new Intent(this, EditTemplateActivity.class);

        if (isNew) {
            Log.i(TAG, "it's a new template");
            template = new Template();
        }
        template.setHeading(String.valueOf(templateHeading.getText()));
        template.setContentText(String.valueOf(templateContent.getText()));
        template.setQuickReply(quickReply.isChecked());
        // Whatever audioInBytes holds now is saved, so a take that was recorded but never
        // confirmed with the save button is not included.
        template.setAudioInBytes(audioInBytes);
        // Only a new template is inserted, and the ID the database returns is stored on it; an
        // edited template is sent back without a database write here.
        if(isNew) {
            template.setTemplateID(DbUtil.getDbUtil().addTemplate(template));
        }
        data.putExtra("template", template);
        // -1 is the value of RESULT_OK.
        setResult(-1, data);
        finish();

    }

    private void recordAudio() {
        hideKeyboard();

        int w = 220;
        int h = 220;
        final RelativeLayout linearLayout = findViewById(R.id.linear_layout_audio);
        linearLayout.removeAllViews();

        // From here audioInBytes stays null unless the review view's save button is pressed, so
        // cancelling the new take leaves the template with no audio.
        if (audioInBytes != null) {
            //then we already have a recording, let's delete it
            //of course the user can always cancel the new recording before choosing to save it
            MainActivity.getInstance().showToast(R.string.deleting_old_recording);
            audioInBytes = null;
        }

        ImageButton bigButton = new ImageButton(this);
        bigButton.setImageResource(R.drawable.micbig);
        bigButton.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
        bigButton.setAdjustViewBounds(true);
        bigButton.setBackgroundResource(R.drawable.round_button);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bigButton.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        bigButton.setLayoutParams(params);

        bigButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity.getInstance().showToast(R.string.hold_to_record);
            }
        });

        // Recording starts only once the microphone permission is held; on API 23 and above
        // without it, the permission is requested and the user must long-press again.
        bigButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                //set permission if necessary
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_ASK_MIC_PERMISSIONS);
                    }
                    else {
                        startRecording();
                        MainActivity.getInstance().showToast(R.string.recording_started);
                        isLongClick = true;
                    }
                } else {
                    startRecording();
                    MainActivity.getInstance().showToast(R.string.recording_started);
                    isLongClick = true;
                }

                return true;
            }
        });
        bigButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                v.onTouchEvent(event);
                // Only a release that follows a recording long press stops the recorder; a plain
                // tap shows the hold-to-record hint instead.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isLongClick) {
                        //then we were in the middle of a recording
                        stopRecording();
                        MainActivity.getInstance().showToast(R.string.recording_finished);
                        isLongClick = false;
                    }
                }
                // Returning false lets the view's normal click and long-click handling go on.
                return false;
            }
        });
        linearLayout.addView(bigButton);
    }

    private void startRecording() {
        // The null check keeps a second long press from creating a second recorder while one is
        // running.
        if (extAudioRecorder == null) {
            extAudioRecorder = ExtAudioRecorder.getInstanse(false);

            tempWav = new File(getFilesDir(), "ab3d32");

            extAudioRecorder.setOutputFile(tempWav.getAbsolutePath());

            extAudioRecorder.prepare();
            // start runs on its own thread, and stopRecording later stops it from the UI thread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    extAudioRecorder.start();
                }
            }, "AudioRecorder Thread");
            t.start();
        }
    }

    private void stopRecording() {
        extAudioRecorder.stop();
        extAudioRecorder.reset();
        extAudioRecorder.release();
        // Nulling the field lets the next startRecording create a fresh recorder.
        extAudioRecorder = null;
        // The file is read into memory before it is deleted, so the review view plays from the
        // bytes rather than the file.
        audioInBytesRecording = Util.convertFileToByteArray(tempWav);
        addRecordingView();
        tempWav.delete();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MIC_PERMISSIONS: {
                // A granted permission does not start recording by itself.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //We don't automatically start recording
                } else {
                    Toast toast = Toast.makeText(this, R.string.permission_denied_audio, Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private void addRecordingView() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final RelativeLayout linearLayout = findViewById(R.id.linear_layout_audio);
        linearLayout.removeAllViews();
        linearLayout.addView(li.inflate(R.layout.audio_recorder_layout, null));
        playButton = findViewById(R.id.btnPlay);

        ImageButton cancelButton = findViewById(R.id.btnCancel);
        ImageButton saveButton = findViewById(R.id.btnSave);
        seekbar = findViewById(R.id.seekBar1);
        seekbar.setClickable(false);

        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG, "we got a click play/stop");
                if (mediaPlayer1 == null) {
                    playMp3(audioInBytesRecording);
                } else {
                    mediaPlayer1.stop();
                    mediaPlayer1.release();
                    mediaPlayer1 = null;
                    seekbar.setProgress(0);
                    playButton.setImageResource(R.drawable.ic_action_play);
                }
            }
        });

        // Cancel only releases playback and empties the audio area; audioInBytes is left as
        // recordAudio set it.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG, "we got a click cancel button");
                if (mediaPlayer1 != null) {
                    mediaPlayer1.release();
                    mediaPlayer1 = null;
                }
                linearLayout.removeAllViews();
            }
        });
        // The review view is swapped for the plain player, which plays the same bytes through
        // audioInBytes.
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //keep the new recording as the template's audio
                audioInBytes = audioInBytesRecording;
                addPlayerView();
            }
        });
        hideKeyboard();
    }

    private void addPlayerView() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final RelativeLayout linearLayout = findViewById(R.id.linear_layout_audio);
        linearLayout.removeAllViews();
        linearLayout.addView(li.inflate(R.layout.audio_player_layout, null));
        playButton = findViewById(R.id.btnPlay);

        seekbar = findViewById(R.id.seekBar1);
        seekbar.setClickable(false);

        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG,"audio play/stop pressed");
                if (mediaPlayer1 == null) {
                    playMp3(audioInBytes);
                } else {
                    mediaPlayer1.stop();
                    mediaPlayer1.release();
                    mediaPlayer1 = null;
                    seekbar.setProgress(0);
                    playButton.setImageResource(R.drawable.ic_action_play);
                }
            }
        });
    }

    /**
     * The bytes go to a temporary cache file because MediaPlayer is given a file descriptor here.
     * Closing the stream and deleting the file right after setDataSource is acceptable because the
     * player keeps its own reference to the source. Playback state then drives the UI: the
     * completion listener and the stop buttons reset the seek bar and icon, and UpdateSongTime
     * polls the position.
     */
    private void playMp3(byte[] mp3SoundByteArray) {
        try {
            // create temp file that will hold byte array
            Log.i(TAG, "length of array is " + mp3SoundByteArray.length);
            File tempMp3 = File.createTempFile("kurchina", "wav", getCacheDir());
            tempMp3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(mp3SoundByteArray);
            fos.close();
            mediaPlayer1 = new MediaPlayer();

            FileInputStream fis = new FileInputStream(tempMp3);
            try {
                mediaPlayer1.setDataSource(fis.getFD());
            } finally {
                fis.close();
                tempMp3.delete();
            }

            mediaPlayer1.prepare();
            mediaPlayer1.start();
            playButton.setImageResource(R.drawable.ic_action_stop);
            // On completion the player is released and nulled, which also ends the UpdateSongTime
            // loop on its next tick.
            mediaPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    mediaPlayer1 = null;
                    seekbar.setProgress(0);
                    playButton.setImageResource(R.drawable.ic_action_play);
                }
            });

            finalTime = mediaPlayer1.getDuration();
            startTime = mediaPlayer1.getCurrentPosition();

            seekbar.setProgress((int) startTime);

            myHandler.postDelayed(UpdateSongTime, 100);

            // The maximum is set after the first progress value, and both are in milliseconds from
            // the player.
            seekbar.setMax((int) finalTime);

        } catch (IOException ex) {
            // Any player created before the failure is released, so the next play press starts
            // over.
            if (mediaPlayer1 != null) {
                mediaPlayer1.release();
                mediaPlayer1 = null;
            }
            String s = ex.toString();
            ex.printStackTrace();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard from the window of the currently focused view.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void newRecording(MenuItem item){
        recordAudio();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause stops playback when the activity leaves the foreground;
        // UpdateSongTime then sees null and stops reposting.
        if (mediaPlayer1 != null) {
            mediaPlayer1.release();
            mediaPlayer1 = null;
        }
    }
}
