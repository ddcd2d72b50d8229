/*
 * Composes and sends one outgoing message to users or teams, with text, an optional picture, a
 * voice clip, one file attachment and an optional call-back or conference invitation line.
 * onCreate fills the form from intent extras: either a preset recipient, or a forwarded message
 * whose image, audio and attachment are loaded from the given paths. Recipient tokens in the
 * auto-complete field feed the static recipientSet through onTokenAdded and onTokenRemoved. The
 * attachment dialog starts the camera, gallery, file picker, template screen or in-place recorder,
 * and onActivityResult or stopRecording put the results into selectedImageBM, audioInBytes and
 * attachmentsInBytes. sendPressed writes those buffers to private files, builds a Message, hands
 * it to TCPConnectionManager on a pool thread and then finishes the activity.
 */
package com.solletia.mmessanger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.solletia.model.AlphabetListAdapter;
import com.solletia.model.Message;
import com.solletia.model.MyMultiAutoCompleteTextView;
import com.solletia.model.Row;
import com.solletia.model.Team;
import com.solletia.model.Template;
import com.solletia.model.User;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.ArrayAdapterWithIcon;
import com.solletia.util.DbUtil;
import com.solletia.util.ExtAudioRecorder;
import com.solletia.util.Util;
import com.tokenautocomplete.TokenCompleteTextView.TokenListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as the click listener for the send, add-contact, thumbnail, full-screen image, priority
 * and attachment-icon views, all dispatched by view id in onClick. It is also the token listener
 * of the recipient field, so adding or removing a chip keeps recipientSet in step.
 */
public class NewMessageActivity extends AppCompatActivity implements OnClickListener, TokenListener
{
	private static final String TAG = "NewMessage";
	
	//Image Taking constants
	static final int REQ_CODE_PICK_IMAGE = 100, REQ_CODE_TAKE_IMAGE = 101, CAPTURE_PICTURE = 2;
	/**
	 * Set by createImageFile to "file:" followed by the absolute path of the new camera file.
	 */
	String mCurrentPhotoPath;
	
	//Priority Constants 
	static final int LOW=0, NORMAL = 1, HIGH = 2, MAXIMUM = 3;
	
	//messageType constants
	static final int TEMPLATE=0, RECORD = 1, PICTURES=3;
	
	/**
	 * Request code whose result in onActivityResult is read as an audio file and shown in the
	 * player view.
	 */
	static final int REQ_CODE_RECORDING = 102;
	
	/**
	 * The direct recipient from the "userId" extra. When it is a conference user, sendPressed
	 * builds the conference invitation from it, and callPressed places the call to it.
	 */
	private User userToSend;
	private Team teamToSend;
	private Uri picUri;
	/**
	 * Full-size picture to send. It is filled by the AQuery callback or by a background decode,
	 * and sendPressed scales it, writes it as JPEG and recycles it after sending.
	 */
	private Bitmap selectedImageBM;
	private Template template;
	/**
	 * Set only when a long press actually started recording, so that a later finger-up calls
	 * stopRecording just in that case.
	 */
	private boolean isLongClick;
	/**
	 * audioInBytes is the clip that will be sent. audioInBytesRecording holds a fresh recording
	 * under preview until its Save button copies it into audioInBytes.
	 */
	private byte[] audioInBytes;
	private byte[] audioInBytesRecording;
	/**
	 * Raw bytes of the file attachment, described by the type (MIME) and ext fields.
	 */
	private byte[] attachmentsInBytes;
	/**
	 * Static list of User and Team recipients. It is replaced with an empty list in every
	 * onCreate, kept in step by the token callbacks, and read by sendPressed and its background
	 * task.
	 */
	private static ArrayList<Row> recipientSet;
	private EditText messageTextBox;
	private ExtAudioRecorder extAudioRecorder;
	private MediaPlayer mediaPlayer1;
	/**
	 * Playback position and duration in milliseconds, used as the seek bar's progress and maximum.
	 */
	double startTime = 0;
    double finalTime = 0;
     
    Handler myHandler = new Handler();
    private String outputFile = null;
 
    /**
     * Recorder output file. stopRecording reads it into audioInBytesRecording and then deletes it.
     */
    File tempWav;
    SeekBar seekbar;
    private ImageButton playButton;
    /**
     * File extension used in the stored attachment's name. It is set from the picked path or MIME
     * subtype, and overwritten by openAttachments2.
     */
    private String ext;
    private CheckBox requestCallBackCheckBox;
    /**
     * True once a call-back was requested or the recipient is a conference user. sendPressed
     * prepends the call-back text only when this is true and the check box is also ticked.
     */
    private boolean isRequestingCallBack;
    /**
     * Own SIP username, loaded by requestCallBack and used in the call-back text for regular users
     * and teams.
     */
    private String sipExt;
    private ProgressBar bar;
    
    /**
     * Moves the seek bar to the player's position and reposts itself every 100 ms. The loop stops
     * by itself once mediaPlayer1 is set to null by completion, the stop button or onPause.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
     	   if (mediaPlayer1 != null)
     	   {
     		   startTime = mediaPlayer1.getCurrentPosition();
                seekbar.setProgress((int)startTime);
                myHandler.postDelayed(this, 100);
     	   }
        }
     };
     
     /**
      * Priority value put into the Message, from 1 (maximum) to 4 (low). It starts at 3, the value
      * of the NORMAL choice.
      */
     private int priority;
     private ImageView imgvPriority; 
     private Button btnPriority; 
     private MyMultiAutoCompleteTextView mactv;

     /**
      * Kept from onPrepareOptionsMenu so that callPressed can disable and re-enable its first
      * item.
      */
     private Menu menu;
     
     /**
      * The most recently created instance, returned by getNewMessageActivity. It is overwritten by
      * every onCreate.
      */
     private static NewMessageActivity newMessageActivity;
     
     private String type;
     
     /**
      * Request codes for the content picker. REQ_CODE_PICK_IMAGE_NEW returns a picture and
      * REQ_CODE_PICK_PDF returns any file.
      */
     private static final int REQ_CODE_PICK_IMAGE_NEW = 104;
     
     private static final int REQ_CODE_PICK_PDF = 103;
     
     /**
      * PDF (4) and SIP (5) are row positions in the attachment dialog, not request codes.
      */
     private static final int PDF = 4;
     
     private static final int SIP = 5;
     
     /**
      * Permission request codes matched in onRequestPermissionsResult. Each request asks for
      * exactly one permission.
      */
     static final int REQUEST_CODE_ASK_STORAGE_PERMISSIONS = 477;
     private static final int REQUEST_CODE_ASK_CAMERA_PERMISSIONS = 563;
     private static final int REQUEST_CODE_ASK_MIC_PERMISSIONS = 475;
     /**
      * Side in pixels of the square thumbnail shown after a picture is picked or taken.
      */
     private static final int THUMBSIZE = 64;
     /**
      * Shared ACTION_GET_CONTENT intent for both picture and file picking. Each dialog choice
      * resets its type before launching, because the intent keeps whatever type the previous
      * choice set.
      */
     private Intent mRequestFileIntent;
     private ParcelFileDescriptor mInputPFD;
     
  /**
   * Builds the form: applies the secure flag, reads the intent extras (a preset recipient or a
   * forwarded message), creates the recipient token field, sets the default priority, prepares the
   * picker intent and locks rotation on newer platforms.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.activity_new_message);

	  // FLAG_SECURE keeps the window out of screenshots and screen recordings.
	  if (AppContext.SECURE_FLAG_ENABLED)
	   {
		//prevent screen shots and disable screen recording
		    getWindow().setFlags(LayoutParams.FLAG_SECURE,LayoutParams.FLAG_SECURE);
	   }
	  
	  newMessageActivity = this;
	  if (getSupportActionBar() != null)
		  getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	  
	  // Starts each new screen with an empty recipient list, before any token is added below.
	  recipientSet = new ArrayList<Row>();
	  messageTextBox = (EditText) findViewById(R.id.boxMessage);
      messageTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() 
      {
          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
          {
              // Only the keyboard's send action is handled. Returning true consumes it, and any
              // other action returns false so the default handling runs.
              if (actionId == EditorInfo.IME_ACTION_SEND) 
              {
         	  	 // The keyboard send action runs sendPressed on the UI thread, as the send
         	  	 // button does.
         	  	 runOnUiThread(new Runnable() 
                 {
                        @Override
                        public void run() 
                        {
                       	 sendPressed(v);
                        }
                    } );
         	
         		 hideKeyboard();
         		 return true;
              }
              
              return false;
          }
      });
      
      bar=(ProgressBar)findViewById(R.id.progressBar);
	  
      // Extras: "userId" (User) or "teamObject" (Team) name the recipient. When both are missing,
      // "from", "date", "textContent", "imagePath", "audioPath" and "attachmentPath" describe a
      // message being forwarded.
      Bundle bundle = getIntent().getExtras();
      if (bundle != null)
      {
    	  userToSend = bundle.getParcelable("userId");
    	  teamToSend = bundle.getParcelable("teamObject");
    		  
    	  //no recipient given: forwarded message
    	  if (userToSend == null && teamToSend ==null)
    	  {
    		  User from =  bundle.getParcelable("from");
    		  if (from != null)
    		  {
    			  // The forwarded text starts with the forwarding_message_x line, filled with the
    			  // sender's first name, last name and the "date" extra, followed by the original
    			  // text.
    			  String message = "" + getString(R.string.forwarding_message_x,from.getFirstName(),from.getLastName(),bundle.getString("date"));
    			  message += bundle.getString("textContent");
    			  final String imagePath = bundle.getString("imagePath");
    			  String audioPath = bundle.getString("audioPath");
    			  String attachmentPath = bundle.getString("attachmentPath");
    			  
    			  if (imagePath != null)
    			  {
    				  // A one-element array, so that the anonymous task can assign its result to a
    				  // captured final variable.
    				  final byte[][] imgBytes = new byte[][]{null};
    				  // Shows the progress bar, reads the image bytes on a pool thread, and then
    				  // on the UI thread loads the image file into the thumbnail view.
    				  new AsyncTask<Void, Void, Boolean>() //load images in the background
    					{
    						@Override
    						protected void onPreExecute()
    						{
    							bar.setVisibility(View.VISIBLE);
    						}
    						
    						@Override
    						protected Boolean doInBackground(Void... params)
    						{
    							if (imagePath != null)
    								imgBytes[0] = Util.getBytesFromFile(imagePath,ServiceSMAP.getService());
    							return null;
    						}

    						@Override
    						protected void onPostExecute(Boolean result)
    						{
    							Log.d(TAG,"finished lodaing message attachment and images in background");
    							runOnUiThread(new Runnable()
    					    	{
    					    	   public void run() 
    					    	    {
    					    		   if (imagePath != null)
    								   {
    							          ImageView attachment = (ImageView)findViewById(R.id.newMessageImageView);
    							          attachment.setOnClickListener(NewMessageActivity.this);
    							          
    						    		  AQuery aq;
         									aq = new AQuery(NewMessageActivity.this);
    							        	Log.i("NEW-MESSAGE", "File path: "+imagePath);
    							           File temp = new File(imagePath);
										try {

											// AQuery loads the file with memory caching off and a
											// target width of 300. The callback keeps the decoded
											// bitmap in selectedImageBM, which is what sendPressed
											// later stores and sends.
											aq.id(attachment).image(temp, false, 300, new BitmapAjaxCallback() {

												@Override
												public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
													selectedImageBM = bm;
													iv.setVisibility(View.VISIBLE);
													iv.setImageBitmap(bm);
												}

											});
										} catch (Exception e1) {
											MainActivity.getInstance().showToast("Error getting data from file");
										}
										// The full-screen view starts from the thumbnail's drawing
										// cache. Tapping the thumbnail replaces it with
										// selectedImageBM in onClick.
										final ImageView adhoc = (ImageView)findViewById(R.id.newMessageImageViewFullScreen);
    							          adhoc.setImageBitmap(attachment.getDrawingCache());
    							          attachment.setVisibility(View.VISIBLE);
    							          adhoc.setOnClickListener(NewMessageActivity.this);
    								   }
    								   else
    								   {
    									   MainActivity.getInstance().showToast(R.string.error_accessing_device_storage);
    									   Log.i(TAG, "Selected file path is NULL.  Breaking out");
    								   }
    					    	    }
    					    	});
    							
    							bar.setVisibility(View.GONE);
    						}
    						
    					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    			  }
    			  
    			  // The attachment is read on the UI thread. ext is whatever follows the last dot,
    			  // so "/dir/report.pdf" gives "pdf", while a path with no dot gives the whole
    			  // path, since lastIndexOf returns -1.
    			  if (attachmentPath != null)
    			  {
    				  ImageView attachment = (ImageView)findViewById(R.id.newAttachmentImageView);
    		          attachment.setVisibility(View.VISIBLE);
    				  
    				  attachmentsInBytes = Util.getBytesFromFile(attachmentPath,ServiceSMAP.getService());
    				  type = Util.getMimeType(Uri.fromFile(new File(attachmentPath)),this);
    				  ext = attachmentPath.substring(attachmentPath.lastIndexOf(".")+1);
    				  if (type == null)
    					  type = "*/*";
    			  }
    			  
    			  // A forwarded voice clip becomes the message's audio and gets a play/stop
    			  // player.
    			  if (audioPath != null)
    			  {
    				  audioInBytes = Util.getBytesFromFile(audioPath,ServiceSMAP.getService());
    				  addPlayerView();
    			  }
    			  
    			  messageTextBox.setText(message);
    		  }
    		  
    	  }
    	  else
    	  {
    		  // With a preset recipient, the cursor goes straight to the text box.
    		  messageTextBox.requestFocus();
    	  }
    	  
    	  LinearLayout requestCallBackLayout = (LinearLayout)findViewById(R.id.requestCallBackLayout);
    	  // For a conference user, the box is ticked and hidden and isRequestingCallBack is set,
    	  // so every send carries the conference invitation. The label names the user's display
    	  // name.
    	  if (userToSend != null && userToSend.isConferenceUser())
    	  {
    		  requestCallBackCheckBox = (CheckBox)findViewById(R.id.checkBoxRequestCallBack);
    		  requestCallBackCheckBox.setVisibility(View.INVISIBLE);
    		  isRequestingCallBack = true;
    		  requestCallBackCheckBox.setChecked(true);
    		  TextView textViewRequestCallBack = (TextView)findViewById(R.id.textViewRequestCallBack);
    		  textViewRequestCallBack.setText(getString(R.string.invite_conf) + " " + userToSend.getDisplayName());
    	  }
    	  else
    	  {
    		  // Otherwise the call-back row stays hidden until requestCallBack shows it.
    		  requestCallBackLayout.setVisibility(View.INVISIBLE);
    	  }
      }
      
      
      ImageButton btnSend = (ImageButton)findViewById(R.id.btnSend);
      btnSend.setOnClickListener(this);
      ImageButton btnAddNewContact = (ImageButton)findViewById(R.id.btn_add_new_contact);
      btnAddNewContact.setOnClickListener(this);
      
      LinearLayout layout = (LinearLayout)findViewById(R.id.linear_layout_new_message);
      // The token field is created in code and appended to the layout. Suggestions start after one
      // typed character, duplicate tokens are refused, and the to_prefix string is shown before
      // the chips.
      mactv = new MyMultiAutoCompleteTextView( this);

      AlphabetListAdapter alphaAdapter = new AlphabetListAdapter();
      alphaAdapter.setRows(new ArrayList<Row>());
      mactv.setAdapter(alphaAdapter);
      mactv.setThreshold(1);
      mactv.allowDuplicates(false);
      mactv.setPrefix(getResources().getString(R.string.to_prefix));
      
      // The listener is attached before the preset recipient tokens are added.
      mactv.setTokenListener(this);
      
      if (userToSend != null)
		   mactv.addObject(userToSend);
      if (teamToSend != null)
    	   mactv.addObject(teamToSend);
      
      layout.addView(mactv);
      // 3 matches the NORMAL entry of the priority dialog.
      priority = 3;
      imgvPriority = (ImageView)findViewById(R.id.imageViewPriority);
      btnPriority = (Button)findViewById(R.id.btnPriority);
      btnPriority.setOnClickListener(this);
      
      mRequestFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
      mRequestFileIntent.setType("*/*");
      
      // Only picUri survives a recreation, through onSaveInstanceState. Every other piece of form
      // state lives in fields that a rotation would reset, and onCreate would also empty
      // recipientSet.
      if (Build.VERSION.SDK_INT > 21) {
          blockRotation();
      }
  }
  
  /***
   * Locks the orientation to the current display rotation.
   */
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void blockRotation() {
      // Maps the display's current rotation to the matching fixed orientation, for example
      // ROTATION_90 to landscape and ROTATION_270 to reverse landscape. Any other value leaves the
      // requested orientation unchanged.
      int rotation = getWindowManager().getDefaultDisplay().getRotation();
      switch (rotation) {
          case Surface.ROTATION_0:
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
              break;
          case Surface.ROTATION_90:
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
              break;
          case Surface.ROTATION_180:
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
              break;
          case Surface.ROTATION_270:
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
              break;
      }
  }
  
  /***
   * Adds a voice recording to the vew.
   */
  
  @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
  private void addPlayerView(){
	  
	  // Replaces whatever the audio area shows with the player layout. The play button reads
	  // audioInBytes at click time, so a clip replaced later (by a template or a saved recording)
	  // is the one that plays.
	  LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	  
      RelativeLayout layout = (RelativeLayout)findViewById(R.id.linear_layout_audio);
      layout.removeAllViews();
      layout.addView(inflater.inflate(R.layout.audio_player_layout, null));
      
      playButton = (ImageButton)findViewById(R.id.btnPlay);
      seekbar = (SeekBar)findViewById(R.id.seekBar1);
      seekbar.setClickable(false);
      playButton.setOnClickListener( new OnClickListener()
	  {

		@Override
		public void onClick(View v) 
		{
			Log.i(TAG,"we got a click AAAAA");
		    // The same button toggles. With no player it starts one; otherwise it stops and
		    // releases the player, rewinds the seek bar and restores the play icon.
		    if(mediaPlayer1 == null)
		    {
		    	playMp3(audioInBytes);
		    }
		    else
		    {
		    	mediaPlayer1.stop();
		    	mediaPlayer1.release();
		    	mediaPlayer1 = null;
		    	seekbar.setProgress(0);
		    	playButton.setImageResource(R.drawable.ic_action_play);
		    }
		}
		  
	  });
      
  }
  
  /***
   * Adds a voice recording to the vew.
   */
  @SuppressLint("NewApi") 
  private void addRecordingView(){
	  // Shows a preview of audioInBytesRecording with play, cancel and save. Cancel releases any
	  // player and empties the audio area without touching audioInBytes. Save copies the recording
	  // into audioInBytes and switches to the plain player view.
	  LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	  final RelativeLayout ll = (RelativeLayout)findViewById(R.id.linear_layout_audio);
      ll.removeAllViews();
      ll.addView(inflater.inflate(R.layout.audio_recorder_layout, null));
      
      playButton = (ImageButton)findViewById(R.id.btnPlay);
      ImageButton btnCancel = (ImageButton)findViewById(R.id.btnCancel);
      ImageButton btnSave = (ImageButton)findViewById(R.id.btnSave);
      seekbar = (SeekBar)findViewById(R.id.seekBar1);
      seekbar.setClickable(false);
      playButton.setOnClickListener( new OnClickListener()
	  {

		@Override
		public void onClick(View v) 
		{
			Log.i(TAG,"we got a click AAAAA");
		    if(mediaPlayer1 == null)
		    {
		    	playMp3(audioInBytesRecording);
		    }
		    else
		    {
		    	mediaPlayer1.stop();
		    	mediaPlayer1.release();
		    	mediaPlayer1 = null;
		    	seekbar.setProgress(0);
		    	playButton.setImageResource(R.drawable.ic_action_play);
		    }
		}
		  
	  });
      
      btnCancel.setOnClickListener( new OnClickListener()
	  {

		@Override
		public void onClick(View v) 
		{
			Log.i(TAG,"we got a click AAAAA");
			if(mediaPlayer1 != null){
				mediaPlayer1.release();
				mediaPlayer1 = null;
				
			}
			ll.removeAllViews();
			
		}
		  
	  });
      
      btnSave.setOnClickListener( new OnClickListener()
	  {

		@Override
		public void onClick(View v) 
		{
			Log.i(TAG,"we got a click AAAAA");
			audioInBytes = audioInBytesRecording;
			addPlayerView();
			
		}
		  
	  });
      hideKeyboard();
  }
  
  /**
   * Plays a clip by writing it to a temporary file in the cache dir and handing the open
   * descriptor to a new MediaPlayer. prepare runs synchronously on the calling thread, and the
   * seek bar is sized to the clip's duration.
   */
  @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
private void playMp3(byte[] mp3SoundByteArray) {
      try {
 
          Log.i(TAG,"length of array is " + mp3SoundByteArray.length);
          File tempMp3 = File.createTempFile("tmpclip", "wav", getCacheDir());
          tempMp3.deleteOnExit();
          FileOutputStream fos = new FileOutputStream(tempMp3);
          fos.write(mp3SoundByteArray);
          fos.close();
          mediaPlayer1 = new MediaPlayer();
          FileInputStream fis = new FileInputStream(tempMp3);
          try {
              // setDataSource takes its own reference to the descriptor, so the stream is closed
              // and the temporary file deleted right after it, before prepare.
              mediaPlayer1.setDataSource(fis.getFD());
          } finally {
              fis.close();
              tempMp3.delete();
          }

          mediaPlayer1.prepare();
          mediaPlayer1.start();
          playButton.setImageResource(R.drawable.ic_action_stop);
          // On completion the player is released and set to null, which also ends the
          // UpdateSongTime loop and lets the next tap create a fresh player.
          mediaPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
          {
			
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
                mp.release();
                mediaPlayer1 = null;
                seekbar.setProgress(0);
                playButton.setImageResource(R.drawable.ic_action_play);
			}
		});
          //set up seekbar
          finalTime = mediaPlayer1.getDuration();
          startTime = mediaPlayer1.getCurrentPosition();
  		   seekbar.setProgress((int)startTime);
  	   
          // The first position update runs 100 ms from now. For a 4500 ms clip the bar's maximum
          // is 4500 and its progress moves in steps of about 100.
          myHandler.postDelayed(UpdateSongTime,100);
          seekbar.setMax((int)finalTime);
          
      } catch (IOException ex) {
          // On a write or load failure the half-built player is released, so that mediaPlayer1 is
          // null again and the next tap retries.
          if (mediaPlayer1 != null) {
              mediaPlayer1.release();
              mediaPlayer1 = null;
          }
          String s = ex.toString();
          ex.printStackTrace();
      }
  }
  
  /**
   * Returns the last created instance, which may already be finished or null.
   */
  public static NewMessageActivity getNewMessageActivity()
	{
		return newMessageActivity;
	}
	
  /***
   * ON CREATE MENU
   */
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message, menu);
        // Inflates the message menu. onPrepareOptionsMenu then removes the call item from it.
        return true;
    }
    
    /***
     * ON OPTIONS ITEMS CLICKED
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        // The action-bar up arrow closes the screen without sending.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    
    /***
     * ON PREPARE OPTIONS MENU
     */
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    { 
    // Stores the menu for callPressed and removes the call item every time the menu is prepared.
    menu.findItem(R.id.callMenu);

    this.menu = menu;
    
    menu.removeItem(R.id.callMenu);
    
      return super.onPrepareOptionsMenu(menu);
   } 
 
    /**
     * Dispatches clicks by view id. The thumbnail opens the full-screen view with selectedImageBM,
     * a tap on the full-screen view hides it, and the attachment icon opens the attachment in an
     * external viewer.
     */
    @Override
    public void onClick(View v)
    {
    	Log.i(TAG,"we got on click");
    	switch (v.getId())
        {
	    	case R.id.btnSend:
	    	{
	    		sendPressed(v);
	    		break;
	    	}
	    	case R.id.btn_add_new_contact:
	    	{
	    		addNewContactPressed();
	    		break;
	    	}
	    	case R.id.newMessageImageView:
	    	{
	    		ImageView imageView = (ImageView)findViewById(R.id.newMessageImageViewFullScreen);
		        	imageView.setImageBitmap(selectedImageBM);
		        	imageView.setVisibility(View.VISIBLE);
		        	hideKeyboard();
		        break;
	    	}
	    	case R.id.newMessageImageViewFullScreen:
	    	{
	    		v.setVisibility(View.GONE);
		        break;
	    	}
	    	case R.id.btnPriority:
	    	{
	    		showPrioritySelectionsWithIcons();
		        break;
	    	}
	    	case R.id.newAttachmentImageView:
	    	{
	    		Log.d(TAG, "we have a click on attachment"  );
		        openAttachments2(attachmentsInBytes, type);     
		        break;
	    	}
        }
    }

	/**
	 * Clears CreateModifyGroupActivity's static member list before opening ContactsAddActivity.
	 */
	private void addNewContactPressed() {
		Log.i(TAG, "Add new contact clicked");
		CreateModifyGroupActivity.groupMembersMembersArrayList = null;
		Intent newContactIntent = new Intent (this,ContactsAddActivity.class); 
		startActivity(newContactIntent);
	}
    
	/**
	 * Does nothing but show a toast when there are no recipients. Otherwise it disables the
	 * pressed view against a second send, builds the text, stores each media buffer in a private
	 * file, and sends on a pool thread before finishing. v is null-checked because callers may
	 * pass no view.
	 */
	public void sendPressed(View v)
	{
		Log.d(TAG, "sendPressed"); 

		if (recipientSet.size() == 0)
		{
			MainActivity.getInstance().showToast(R.string.please_add_users);
		}
		else
		{
			if (v != null)
				v.setEnabled(false);
			String textContent = messageTextBox.getText().toString();
			//prepend info about request for call back.
			if (isRequestingCallBack && requestCallBackCheckBox.isChecked())
			{
				String cloudNumber = DbUtil.getDbUtil().getMeetMeNumber();
				if (userToSend != null && userToSend.isConferenceUser())
				{
					textContent = getString(R.string.confrence_invite) + " " + cloudNumber +"-"+ userToSend.getSipExt() + ". (" + userToSend.getDisplayName() + ") " + textContent;
				}
				else
				{
					if (recipientSet.size() > 1)
						textContent = getString(R.string.request_call_back_msg) + " " + cloudNumber + "-"+ sipExt + ". (" + getString(R.string.str_confrence) + ") " + textContent;
					else
						if (recipientSet.get(0) instanceof Team)
						{
							textContent = getString(R.string.request_call_back_msg) + " " + cloudNumber + "-" + sipExt+ ". (" + getString(R.string.str_confrence) + ") " + textContent;
						}
						else
							textContent = getString(R.string.request_call_back_msg) + " " + sipExt + ". " + textContent;
				}
			}
			
			final Message mes = new Message();
			mes.setPriority(priority);
			mes.setText(textContent);
			// Marks the message as outgoing.
			mes.setInboxOutboxCloud(Message.OUTBOX);
			
			 //store the image
			   if(selectedImageBM != null){
					String file_name = "image" + System.currentTimeMillis();
					// Files go into the service's private files dir under a millisecond-stamped
					// name. On any failure the partial file is deleted and the path set to null,
					// so the message carries no image.
					try(FileOutputStream out = ServiceSMAP.getService().openFileOutput(file_name, Context.MODE_PRIVATE)){
						
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						Bitmap workingBitmap = null;

						if ( selectedImageBM.getHeight() > 3000 || selectedImageBM.getWidth() > 3000)
						{
							workingBitmap = Bitmap.createScaledBitmap(selectedImageBM, (int) (selectedImageBM.getWidth() * 0.4), (int) (selectedImageBM.getHeight() * 0.4), true);
						}
						else if ( selectedImageBM.getHeight() > 2000 || selectedImageBM.getWidth() > 2000)
						{
							workingBitmap = Bitmap.createScaledBitmap(selectedImageBM, (int) (selectedImageBM.getWidth() * 0.5), (int) (selectedImageBM.getHeight() * 0.5), true);
						}
						else if ( selectedImageBM.getHeight() > 1000 || selectedImageBM.getWidth() > 1000)
						{
							workingBitmap = Bitmap.createScaledBitmap(selectedImageBM, (int) (selectedImageBM.getWidth() * 0.7), (int) (selectedImageBM.getHeight() * 0.7), true);
						}
						else 
						{
							workingBitmap = Bitmap.createScaledBitmap(selectedImageBM, (int) (selectedImageBM.getWidth() * 0.8), (int) (selectedImageBM.getHeight() * 0.8), true);
						}

						workingBitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
						//write the bytes in file
						out.write(bos.toByteArray());
					}
					catch(Exception e)
					{
						e.printStackTrace();
						ServiceSMAP.getService().deleteFile(file_name);
						file_name = null;
					}
					
					//save file name in the message
					mes.setImagePath(file_name);
				}
				
				//store the audio
				if(audioInBytes != null){
					// The voice clip is written unchanged, with the same delete-and-null handling
					// on failure.
					String file_name = "voice" + System.currentTimeMillis();
					try(FileOutputStream out = ServiceSMAP.getService().openFileOutput(file_name, Context.MODE_PRIVATE)){
						
					    out.write(audioInBytes);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						ServiceSMAP.getService().deleteFile(file_name);
						file_name = null;
					}
					//save file name in the message
					mes.setAudioPath(file_name);
				}
				
				//Store attachment
				if (attachmentsInBytes != null)
				{
					// The extension comes from the ext field, which is set when a file is picked or
					// forwarded, and overwritten whenever the attachment is opened for viewing.
					String file_name = "attach" + System.currentTimeMillis()+"."+this.ext;
					// With ext "pdf" the name is "attach<millis>.pdf". A failed write leaves the
					// message with a null attachment path.
					try(FileOutputStream out = ServiceSMAP.getService().openFileOutput(file_name, Context.MODE_PRIVATE)){
						
					    out.write(attachmentsInBytes);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						ServiceSMAP.getService().deleteFile(file_name);
						file_name = null;
					}
					//save file name in the message
					mes.setAttachmentPath(file_name);
				}
				
			// onPostExecute runs after doInBackground, so the bitmap is recycled only after the
			// send call returns. By then its JPEG copy has already been written.
			new AsyncTask<Void, Void, Boolean>() //send the message in the background
			{
				@Override
				protected void onPreExecute()
				{
					bar.setVisibility(View.VISIBLE);
					
				}
				
				@Override
				protected Boolean doInBackground(Void... params)
				{
					// Checked again on the pool thread. sendMsg_messageToUsers receives the whole
					// recipient list, the message and null as its third argument.
					if (recipientSet.size() > 0)
					{
						TCPConnectionManager.getTcpManager().sendMsg_messageToUsers(recipientSet,mes,null);
					}
					return null;

				}

				@Override
				protected void onPostExecute(Boolean result)
				{
					Log.d(TAG,"finished sending message in background");
					bar.setVisibility(View.GONE);
					if (selectedImageBM != null)
						selectedImageBM.recycle();
					finish();
				}
				
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/***
	 * Attachments clicked, show relevant list dialogs
	 */
	public void addAttachmentClicked(MenuItem item)
	{
		// Entry point for the attachment menu item. It only opens the choice dialog.
		Log.i(TAG, "Attachment clicked.  show list dialog");
		showAttachmentsSelectionsWithIcons();
	}
	
	/**
	 * Builds parallel arrays of labels and icon resource ids, with -1 where an entry has no icon.
	 * The dialog row chosen is matched against the position constants TEMPLATE to SIP.
	 */
	private void showAttachmentsSelectionsWithIcons()
	{
		String[] choices = getResources().getStringArray(R.array.attachments_array);
		TypedArray icons = getResources().obtainTypedArray(R.array.attachments_array_icons);
		Integer[] iconsInt = new Integer[icons.length()];
		for (int i=0;i<icons.length();i++)
		{
			iconsInt[i] = icons.getResourceId(i, -1);
		}
		icons.recycle();
		
		  ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(this, choices, iconsInt);

		  AlertDialog.Builder builder = new AlertDialog.Builder(this);

		  builder.setTitle(R.string.choose_attachment)
			       .setAdapter(adapter, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) 
				           {
				               switch (which)
				               {
					               	case TEMPLATE:
					            	{
					            		Log.i(TAG, "Template clicked");
					            		selectTemplate();
					            		break;
					            	}
					            	case RECORD:
					            	{
					            		Log.i(TAG, "Record clicked");
					            		
					            			recordAudio();
					            		
					            		break;
					            	}
					            	case CAPTURE_PICTURE:
					            	{
					            		Log.i(TAG, "capture picture clicked");
					            			capturePicture();
					            		break;
					            	}
					            	case PICTURES:
					            	{
					            		// Picture choice: the shared intent is narrowed to images
					            		// and marked openable before the picker starts.
					            		mRequestFileIntent.setType("image/*");
					            	    mRequestFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
					            		selectPhotoFromGalleryNew();
					            		Log.i(TAG, "select picture clicked");
					            		break;
					            	}
					            	case PDF:
					            	{
					            		mRequestFileIntent.setType("*/*");
							            mRequestFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
					            		selectFileToAttach();
					            		Log.i(TAG, "select attachment clicked");
					            		break;
					            	}
					            	case SIP:
					            	{
					            		requestCallBack();
					            		Log.i(TAG, "request call back clicked");
					            		break;
					            	}
					            }
				           }
				       })
				   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		             {
		                 public void onClick(DialogInterface dialog, int id)
		                 {
		                     dialog.dismiss();
		                 }
		              }
		        )
			       .show();
		  
				  icons.recycle(); 
	}
	
	/**
	 * Marks the message as a call-back request, loads the own SIP username from config into
	 * sipExt, and shows the call-back row ticked. If the user unticks it, sendPressed skips the
	 * prefix.
	 */
	private void requestCallBack()
	{
		
		isRequestingCallBack = true;
		sipExt = DbUtil.getDbUtil().getStringConfig("sipUsername");
		LinearLayout requestCallBackLayout = (LinearLayout)findViewById(R.id.requestCallBackLayout);
		requestCallBackLayout.setVisibility(View.VISIBLE);
		requestCallBackCheckBox = (CheckBox)findViewById(R.id.checkBoxRequestCallBack);
		requestCallBackCheckBox.setChecked(true);
	}
	
	/***
	 * select template
	 */
	private void selectTemplate()
	{
		// Opens the template screen without waiting for a result. setTemplate is the method that
		// applies a chosen template here.
		Intent templateIntent = new Intent(this, TemplateAddActivity.class);
		startActivity(templateIntent);
	}
	
	/***
	 * Record an audio clip
	 */
	private void recordAudio()
	{
		// Replaces the audio area with a 220x220 pixel round microphone button and drops any
		// existing clip. A tap only shows the hold_to_record hint; a long press starts recording,
		// and lifting the finger after that stops it.
		hideKeyboard();
		final RelativeLayout ll = (RelativeLayout)findViewById(R.id.linear_layout_audio);
		ll.removeAllViews();
		
		if (audioInBytes != null)
	    {
			MainActivity.getInstance().showToast(R.string.deleting_old_recording);
			audioInBytes = null;
	    }
		
		ImageButton recordingButton = new ImageButton(this);
		recordingButton.setImageResource(R.drawable.micbig);
		recordingButton.setLayoutParams(new RelativeLayout.LayoutParams(220,220));
		recordingButton.setAdjustViewBounds(true);
		recordingButton.setBackgroundResource(R.drawable.round_button);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recordingButton.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		recordingButton.setLayoutParams(params); 
		recordingButton.setOnClickListener( new OnClickListener()
		  {

			@Override
			public void onClick(View v) 
			{
				MainActivity.getInstance().showToast(R.string.hold_to_record);
			}
			  
		  });
		
		recordingButton.setOnLongClickListener( new OnLongClickListener()
		  {

			@RequiresApi(api = Build.VERSION_CODES.KITKAT)
			@Override
			public boolean onLongClick(View v) 
			{
				// On API 23 and up, a missing microphone permission is requested and nothing is
				// recorded. The user has to long-press again after granting it.
				if (Build.VERSION.SDK_INT >= 23) {
					if (NewMessageActivity.this.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
							!= PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_ASK_MIC_PERMISSIONS);
					} else {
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
		
		recordingButton.setOnTouchListener(new View.OnTouchListener()
		  {

			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
			    // The event is passed to the button's own onTouchEvent first, so that tap and
			    // long-press detection still run; returning false leaves the event unconsumed.
			    v.onTouchEvent(event);
			    
			    // ACTION_UP ends the recording only when a long press started one.
			    if (event.getAction() == MotionEvent.ACTION_UP)
			    {
			    	if (isLongClick)
			    	{
			    		stopRecording();
			    	    MainActivity.getInstance().showToast(R.string.recording_finished);
			    	    isLongClick = false;
			    	}
			        
			    }
			    
				return false;
			}
			  
		  });
		
		ll.addView(recordingButton);

	}
	
	/**
	 * Creates a recorder only when none is active, so repeated long presses cannot start a second
	 * one. It prepares output to a fixed file in the app's files dir, and the blocking start call
	 * runs on its own thread.
	 */
	private void startRecording()
	{
		Log.d(TAG, "startRecording");
        if (extAudioRecorder == null)
        {
				Log.d(TAG, "startRecording recorder not null");
				extAudioRecorder = ExtAudioRecorder.getInstanse(false);
				Log.d(TAG, "startRecording recorder got instance");
				tempWav = new File(NewMessageActivity.this.getFilesDir(), "ab3d32");
				extAudioRecorder.setOutputFile(tempWav.getAbsolutePath());
				extAudioRecorder.prepare();
				Log.d(TAG, "startRecording created file");
				new Thread(new Runnable() {
				     public void run() 
				     {
				         extAudioRecorder.start();
				     }
				}, "AudioRecorder Thread").start();
			} 
        
        Log.d(TAG, "startRecording - end");
        

	}
	
	
	/**
	 * The recorder is stopped, reset, released and set to null, so the next startRecording builds
	 * a new one. The file is read into audioInBytesRecording before it is deleted, and the preview
	 * is shown with those bytes.
	 */
	private void stopRecording()
	{
		extAudioRecorder.stop();
		extAudioRecorder.reset();
		extAudioRecorder.release();
		extAudioRecorder = null;
		
		audioInBytesRecording = Util.convertFileToByteArray(tempWav);
		

		addRecordingView();
		
		 tempWav.delete();
		
	}
	
	/***
	 * capture picture
	 */
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	private void capturePicture()
	{
		// On API 23 and up, without camera permission, only the permission request is made and no
		// camera opens. API 21 and 22 use the output-file path with errors shown as a toast. Older
		// versions launch the camera without an output file and only when some activity can handle
		// it.
		if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_CAMERA_PERMISSIONS);
			} else {
				dispatchTakePictureIntent();
			}
		} else if (Build.VERSION.SDK_INT >= 21){
			try
			{
				dispatchTakePictureIntent();
			} 
			catch(Exception e)
			{
				MainActivity.getInstance().showToast("1 "+e.getMessage());
			}
		} else {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if(isAvailable(getApplicationContext(), takePictureIntent)){
				startActivityForResult(takePictureIntent, REQ_CODE_TAKE_IMAGE);
			}
		}
	}

	/**
	 * Starts the camera only if some activity resolves the intent and the target file could be
	 * created. The file's uri goes out as EXTRA_OUTPUT and is kept in picUri, which the
	 * REQ_CODE_TAKE_IMAGE result decodes.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) 
		{
			// Create the File where the photo should go
			photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				// Error occurred while creating the File
				Log.i(TAG,ex.getMessage());
			}
			// Continue only if the File was successfully created
			if (photoFile != null)
			{
				picUri = Uri.fromFile(photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
				startActivityForResult(takePictureIntent, REQ_CODE_TAKE_IMAGE);
			}
		}

	}


	/**
	 * Each request asked for one permission, so grantResults[0] is its answer. A denial shows a
	 * toast; a granted camera permission goes on to ask for storage read access if that is
	 * missing. Nothing is relaunched after a grant.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_MIC_PERMISSIONS: {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, R.string.permission_denied_audio, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case REQUEST_CODE_ASK_CAMERA_PERMISSIONS: {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, R.string.permission_denied_camera, Toast.LENGTH_SHORT).show();
				} else {
					if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_STORAGE_PERMISSIONS);
					}
				}
				break;
			}
			case REQUEST_CODE_ASK_STORAGE_PERMISSIONS: {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, R.string.permission_denied_storage, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Camera output file created by dispatchTakePictureIntent.
	 */
	File photoFile = null;
    /**
     * Creates an empty file in the public Pictures dir, named "JPEG_" plus a yyyyMMdd_HHmmss stamp
     * plus "_", with random digits from createTempFile and ".jpg" at the end.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

	
	/***
	 * select photo from gallery
	 */
	private void selectPhotoFromGallery()
	{
		// Starts a gallery pick for images when an activity can handle ACTION_PICK. The result
		// arrives as REQ_CODE_PICK_IMAGE.
		Intent takePictureIntent = new Intent(Intent.ACTION_PICK);
		if(isAvailable(getApplicationContext(), takePictureIntent)){
			takePictureIntent.setType("image/*");
			startActivityForResult(takePictureIntent, REQ_CODE_PICK_IMAGE);
		}
	}
	

	/**
	 * Keeps picUri across a recreation, because the camera result is decoded from picUri rather
	 * than from the returned data.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	    outState.putParcelable("picUri",picUri);
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	
		picUri = (Uri)savedInstanceState.getParcelable("picUri");

	}
	
	/**
	 * Handles every picker, camera and recording result. An exception escaping a case is shown as
	 * a toast with the "2 " prefix.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			switch (requestCode)
			{
				case REQ_CODE_PICK_PDF:
				{
					Log.d(TAG, "switch REQ_CODE_PICK_PDF ");
					if (resultCode == RESULT_OK)
					{
						// The previous attachment is cleared before anything is read, so a failed
						// read leaves no stale data behind.
						attachmentsInBytes = null;
						ext = null;
						type = null;

						final Uri returnUri = data.getData();
						Log.d(TAG, "Uri of selected pdf---->"  + returnUri.getPath());
						try
						{
							// fetch the MIME type of the file
							type = RealPathUtil.getMimeType(returnUri,this);
							// The extension comes from the MIME subtype when there is one, for
							// example "application/pdf" gives "pdf"; otherwise it is taken after
							// the last dot of the uri path.
							if (type!=null)
								ext = type.substring(type.lastIndexOf("/")+1);
							else if (returnUri.getPath()!=null)
								ext = returnUri.getPath().substring(returnUri.getPath().lastIndexOf(".")+1);
								
							if (type == null)
								type = "*/*";
						
							final String absolutePath = uriToFilename(returnUri);
							// An empty extension, for example from a type ending in "/", is taken
							// from the resolved file path instead.
							if(ext.isEmpty()){ext = absolutePath.substring(absolutePath.lastIndexOf(".")+1);}
							
							Log.d(TAG,"absolutePath " + absolutePath);
							// The background read uses the uri's own path when the path could not
							// be resolved.
							final String finalAbsolutePath = absolutePath == null ? returnUri.getPath() : absolutePath;
							new AsyncTask<Void, Void, Boolean>() 
							{
								@Override
								protected void onPreExecute() 
								{
									bar.setVisibility(View.VISIBLE);
								}
								
								@Override
								protected Boolean doInBackground(Void... params) 
								{
									InputStream iStream = null;
									
									// Google Docs uris are read through the content resolver,
									// up to the end of the stream; every other uri is read as a local
									// file from finalAbsolutePath.
									if(RealPathUtil.isGoogleDocsUri(returnUri))//google docs: read through the content resolver
									{
										ContentResolver cr = getContentResolver();
				    					try {
											iStream = cr.openInputStream(returnUri);
				    					} catch (FileNotFoundException e) {
											e.printStackTrace();
									    }
										try {
											attachmentsInBytes = Util.convertStreamToByteArray(iStream);
										} catch (IOException e) {
											e.printStackTrace();
										}
										catch ( Exception e)
										{
											e.printStackTrace();
										}
										finally
										{
											try {
												if (iStream != null)
													iStream.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									} 
									else 
									{
										File file;
										file = new File(finalAbsolutePath);
										attachmentsInBytes = Util.convertFileToByteArray(file);
									}
									
									// The attachment icon is shown only when bytes were read;
									// otherwise a toast appears and the uri authority is logged.
									if (attachmentsInBytes != null)
								    {
								    	Log.d(TAG, "Type is "+type+" and ext "+ext);
								    	final ImageView attachment = (ImageView)findViewById(R.id.newAttachmentImageView);
								    	runOnUiThread(new Runnable() {
									    	   public void run() 
									    	    {
									    		   attachment.setVisibility(View.VISIBLE);	
									    	   }
									    });
								    	
								    }
								    else
								    {
								    	runOnUiThread(new Runnable() {
									    	   public void run() 
									    	    {
									    		   Toast.makeText(NewMessageActivity.this, "Couldn't get data from file", Toast.LENGTH_SHORT).show();
									    	   }
									    });
										Log.e(TAG, "failed to get data.  printing uri authority "+returnUri.getAuthority());
								    }
									return null;
								}
								
								@Override
								protected void onPostExecute(Boolean result)
								{
									Log.d(TAG,"finished getting file data in background");
									bar.setVisibility(View.GONE);
								}
								
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						catch(Exception e)
						{
							Log.e(TAG, "we had error while trying to open generic file");
							e.printStackTrace();
						}
					}//end of result_ok
					else if (resultCode == RESULT_CANCELED)
					{
						Log.d(TAG, "result cancelled");
					}
					break;
				}
				case REQ_CODE_PICK_IMAGE_NEW :
				{
					// Decodes the chosen picture at full size on a pool thread, falling back to
					// picUri when no uri came back. A 64x64 centre-cropped thumbnail is then
					// shown, and tapping it opens the full image.
					if (resultCode == RESULT_OK) {
						final Uri returnUri = data.getData();

						new AsyncTask<Void, Void, Boolean>() //load images in the background
						{
							@Override
							protected void onPreExecute()
							{
								bar.setVisibility(View.VISIBLE);
							}
							
							@Override
							protected Boolean doInBackground(Void... params)
							{
								try
						    	{
						    		//get the selected file
						    		Log.d(TAG,"picUri is "+String.valueOf(picUri));
						    		if(returnUri == null && picUri != null){
						     			selectedImageBM = getBitmapFromUri(picUri);
						    		}
						    		else{
						    			selectedImageBM = getBitmapFromUri(returnUri);
						    		}	    			
						      		
						    	} catch (IOException e)
						    	{
						    		e.printStackTrace();
						    	}
						    	
						    	return null;
							}
							
							@Override
							protected void onPostExecute(Boolean result)
							{
								Log.d(TAG,"finished getting picture in background - result "+result);
					    		bar.setVisibility(View.GONE);		
					    		
					    		final ImageView attachment = (ImageView)findViewById(R.id.newMessageImageView);
				    			attachment.setImageBitmap(ThumbnailUtils.extractThumbnail(selectedImageBM, THUMBSIZE, THUMBSIZE));
				    			attachment.setVisibility(View.VISIBLE);
						        attachment.setOnClickListener(NewMessageActivity.this);
						        
						        final ImageView fullScreen = (ImageView)findViewById(R.id.newMessageImageViewFullScreen);
						        fullScreen.setOnClickListener(NewMessageActivity.this);
							}
							
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

					break;
				}
				case REQ_CODE_PICK_IMAGE :
				{
					if (resultCode == RESULT_OK) {
						final Uri returnUri = data.getData();
						String realSelectedImagePath ="";
						// API 19 and up resolve the path through RealPathUtil; older versions read
						// the DATA column of the media store row.
						if (Build.VERSION.SDK_INT>=19)
						{//KitKat and later: resolve the path through RealPathUtil
							try{
								realSelectedImagePath = uriToFilename(returnUri);
							}
							catch (Exception e)
							{
								Log.e(TAG,"failed creating file name "+e.getMessage());
								MainActivity.getInstance().showToast("Error creating file name");
							}
						}
						else //older than KitKat: query the media store
						{
							String[] filePathColumn = { MediaStore.Images.Media.DATA };
							Cursor cursor = getContentResolver().query(returnUri,filePathColumn, null, null, null);
							cursor.moveToFirst();
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							realSelectedImagePath = cursor.getString(columnIndex);
							cursor.close();
						}

						ImageView imageView = (ImageView)findViewById(R.id.newMessageImageView);
						imageView.setOnClickListener(this);
						AQuery aq;
						aq = new AQuery(this);

						// Loads the file through AQuery like the forwarded image, then returns at
						// once, so this case never reaches the camera handling below.
						if(realSelectedImagePath != null)
						{
							Log.i("NEW-MESSAGE", "File path: "+realSelectedImagePath);
							File temp = new File(realSelectedImagePath);
							try {

								aq.id(imageView).image(temp, false, 300, new BitmapAjaxCallback() {

									@Override
									public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
										selectedImageBM = bm;
										iv.setVisibility(View.VISIBLE);
										iv.setImageBitmap(bm);
									}

								});
							} catch (Exception e1) {
								MainActivity.getInstance().showToast("Error getting data from file");
							}
							ImageView adhoc = (ImageView)findViewById(R.id.newMessageImageViewFullScreen);
							adhoc.setImageBitmap(imageView.getDrawingCache());
							imageView.setVisibility(View.VISIBLE);
							adhoc.setOnClickListener(this);
							return;
						}
						else
						{
							MainActivity.getInstance().showToast(R.string.error_accessing_device_storage);
							Log.i(TAG, "Selected file path is NULL.  Breaking out");
							return;
						}
					}
					// any other result falls through to the camera result handling
				}
				case REQ_CODE_TAKE_IMAGE :
				{
					try
					{
						// Logs the heap's maximum, total and free bytes before a full-size decode.
						Runtime info = Runtime.getRuntime();
				    	Log.d(TAG,info.maxMemory() + " bytes - Max");
				    	Log.d(TAG,info.totalMemory() + " bytes - Total");
				    	Log.d(TAG,info.freeMemory() + " bytes - free");
						Log.d(TAG,"REQ_CODE_TAKE_IMAGE - 1");
						if (resultCode == RESULT_OK)
						{
							Log.d(TAG,"REQ_CODE_TAKE_IMAGE - 2");
							// The returned uri is used only for the clean-up; the decode below
							// always reads picUri.
							final Uri returnUri;
						    if(data != null){
						    	returnUri = data.getData();
						    }
						    else{
						    	returnUri = picUri;
						    }

							new AsyncTask<Void, Void, Boolean>() //load images in the background
							{
								@Override
								protected void onPreExecute()
								{
									bar.setVisibility(View.VISIBLE);
								}
								
								@Override
								protected Boolean doInBackground(Void... params)
								{
									try
							    	{
							    		//get the captured file
							    		selectedImageBM = getBitmapFromUri(picUri);
							    	} catch (IOException e)
							    	{
							    		e.printStackTrace();
							    	}
							    	// A file uri cannot be deleted through the content resolver,
							    	// so the captured file is deleted here once it is decoded.
							    	if (returnUri != null && "file".equals(returnUri.getScheme()))
							    		new File(returnUri.getPath()).delete();
							    	
							    	return null;
								}
								
								@Override
								protected void onPostExecute(Boolean result)
								{
									Log.d(TAG,"finished getting picture in background - result "+result);
						    		bar.setVisibility(View.GONE);		
						    		
						    		final ImageView attachment = (ImageView)findViewById(R.id.newMessageImageView);
					    			attachment.setImageBitmap(ThumbnailUtils.extractThumbnail(selectedImageBM, THUMBSIZE, THUMBSIZE));
						    		attachment.setVisibility(View.VISIBLE);
							        attachment.setOnClickListener(NewMessageActivity.this);
							        
							        final ImageView fullScreen = (ImageView)findViewById(R.id.newMessageImageViewFullScreen);
							        fullScreen.setOnClickListener(NewMessageActivity.this);
									}
									
								}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					    	Log.d(TAG,"REQ_CODE_TAKE_IMAGE - 6");
						    // Asks the content resolver to delete the returned uri once the decode
						    // task has been queued. A failure is only logged, so the picture is
						    // still shown.
						    if(returnUri != null)
						    {
						    	try
						    	{
						    		getContentResolver().delete(returnUri, null, null);//delete the image
						    	}
						    	catch (Exception e)
						    	{
						    		Log.d(TAG,"REQ_CODE_TAKE_IMAGE - 7");
						    		Log.e(TAG,e.getMessage());
						    	}
						    }

						}
						else
						{
							MainActivity.getInstance().showToast(R.string.error_accessing_device_storage);
							Log.i(TAG, "Selected image Uri is NULL.  Breaking out");
							return;
						}
					}
					catch (Exception e)
					{
						
						MainActivity.getInstance().showToast("3 "+e.getMessage());
						Log.e(TAG, "error num 3");
						e.printStackTrace();
					}

				    break;
				}
				case REQ_CODE_RECORDING :
				{
					// For a content uri, the file path comes from the media store DATA column; for
					// any other uri it is the uri's own path. The file becomes the message audio,
					// and the returned entry is then deleted through the content resolver.
					if (resultCode == RESULT_OK) {
						    Uri audioUri = data.getData();
						    String filePath;
						    
						    Log.d("", "URI = " + audioUri);

						    if (audioUri != null && "content".equals(audioUri.getScheme()))
						    {
						    	Cursor cursor = getContentResolver().query(audioUri, new String[]{ MediaStore.Audio.Media.DATA }, null, null, null);
						    	cursor.moveToFirst();
						    	filePath = cursor.getString(0);
						    	cursor.close();
						    }
						    else
						    {
						    	filePath = audioUri.getPath();
						    }

						    Log.d("", "Chosen path = " + filePath);
						    
						    File tempWav = new File(filePath);
						    audioInBytes = Util.convertFileToByteArray(tempWav);
						    addPlayerView();
						    
						    getContentResolver().delete(audioUri, null, null);
						    getContentResolver().delete(data.getData(), null, null);
					   } 
					break;
				}
			}
		}
		catch (Exception e)
		{
			MainActivity.getInstance().showToast("2 "+e.getMessage());
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i(TAG,"On destroy got called in NewMessageActivity");
	}
	
	/**
	 * Replaces the text with the template's text. The template's audio, if any, replaces the
	 * current clip, with a toast when one existed; a template without audio keeps the existing
	 * clip.
	 */
	public void setTemplate(Template template)
	{
		this.template = template;
		messageTextBox.setText(template.getContentText());
		if (template.getAudioInBytes() != null)
	    {
			if (audioInBytes != null)
		    {
				MainActivity.getInstance().showToast(R.string.replacing_audio);
		    }
			audioInBytes = template.getAudioInBytes();
			addPlayerView();
	    }
	}
	
	/**
	 * Membership is decided by recipientSet.contains, so it depends on User.equals. A new user
	 * becomes a token, which reaches recipientSet through onTokenAdded. The toasts are posted
	 * through runOnUiThread.
	 */
	public void addUserToSet(final User newUser)
	{
		if (recipientSet.contains(newUser))
		{
			runOnUiThread(new Runnable() {
		   	   public void run() 
		   	    {
		   		   Toast toast = Toast.makeText(getApplicationContext(),newUser.getFirstName()+" "+getResources().getText(R.string.user_added_to_message_already_exist), Toast.LENGTH_SHORT);
		   		   toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		   		   toast.show();
		   	   	}
		    });
		}
		else
		{
			mactv.addObject(newUser);
			runOnUiThread(new Runnable() {
		   	   public void run() 
		   	    {
		   		   Toast toast = Toast.makeText(getApplicationContext(),newUser.getFirstName()+" "+getResources().getText(R.string.user_added_to_message), Toast.LENGTH_SHORT);
		   		   toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		   		   toast.show();
		   	   	}
		    });
		}
	}
	
	/**
	 * Same as addUserToSet, but for teams, and the toast shows the team name.
	 */
	public void addTeamToSet(final Team newTeam)
	{
		if (recipientSet.contains(newTeam))
		{
			runOnUiThread(new Runnable() {
		   	   public void run() 
		   	    {
		   		   Toast toast = Toast.makeText(getApplicationContext(),newTeam.getName()+" "+getResources().getText(R.string.user_added_to_message_already_exist), Toast.LENGTH_SHORT);
		   		   toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		   		   toast.show();
		   	   	}
		    });
		}
		else
		{
			mactv.addObject(newTeam);
			runOnUiThread(new Runnable() {
		   	   public void run() 
		   	    {
		   		   Toast toast = Toast.makeText(getApplicationContext(),newTeam.getName()+" "+getResources().getText(R.string.user_added_to_message), Toast.LENGTH_SHORT);
		   		   toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		   		   toast.show();
		   	   	}
		    });
		}
	}
	
	/**
	 * A User token is checked against the ContactsFragment user list. When it is found, the stored
	 * contact's type decides; when it is not, the token's type is set to 0. A type-0 user is
	 * removed from the field and never enters recipientSet. Team tokens are always added.
	 */
	@Override
	public void onTokenAdded(Object token)
	{
		Log.i(TAG, "On token added");
		if (token instanceof User)
			{
			User user = (User)token;
			User u = user;
			if (ContactsFragment.getUsers().contains(user))
				u = (User) ContactsFragment.getUsers().get(ContactsFragment.getUsers().indexOf(user));
			else
				u.setType(0);
			if (u.getType() != 0 )
				recipientSet.add(user);
			else
			{
				mactv.removeObject(u);
				Log.i(TAG, "User type is "+u.getType()+" User name is "+u.getFirstName());
			}
			}
		else if (token instanceof Team)
			recipientSet.add((Team)token);
	}


	/**
	 * Removes the first element equal to the token; nothing happens when it is absent.
	 */
	@Override
	public void onTokenRemoved(Object token)
	{
		Log.i(TAG, "On token removed");
		recipientSet.remove(token);
	}
	
	/**
	 * Returns true when at least one activity matches the intent with MATCH_DEFAULT_ONLY.
	 */
	private boolean isAvailable(Context ctx, Intent intent) {
	       final PackageManager mgr = ctx.getPackageManager();
	       List<ResolveInfo> list =
	          mgr.queryIntentActivities(intent,
	                            PackageManager.MATCH_DEFAULT_ONLY);
	       return list.size() > 0;
	}
	
	/**
	 * Maps the chosen row to the stored priority and updates the icon and button label. Position 0
	 * stores 4, position 1 stores 3, position 2 stores 2 and position 3 stores 1.
	 */
	private void showPrioritySelectionsWithIcons()
	{
		String[] choices = getResources().getStringArray(R.array.priority_array);
		TypedArray icons = getResources().obtainTypedArray(R.array.priority_array_icons);
		Integer[] iconsInt = new Integer[icons.length()];
		for (int i=0;i<icons.length();i++)
		{
			iconsInt[i] = icons.getResourceId(i, -1);
		}
		icons.recycle();
		
		  ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(this, choices, iconsInt);

		  AlertDialog.Builder builder = new AlertDialog.Builder(this);

		  builder.setTitle(R.string.choose_priority)
			       .setAdapter(adapter, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) {
				           switch (which)
				           {
				           	case LOW:
				            	{
				            		priority = 4;
				            		imgvPriority.setImageResource(R.drawable.low_priority);
				            		btnPriority.setText(R.string.priority_low);
				            		break;
				            	}
				                case NORMAL:
				            	{
				            		priority = 3;
				            		imgvPriority.setImageResource(R.drawable.normal_priority);
				            		btnPriority.setText(R.string.priority_normal);
				            		break;
				            	}
				            	case HIGH:
				            	{
				            		priority = 2;
				            		imgvPriority.setImageResource(R.drawable.high_priority);
				            		btnPriority.setText(R.string.priority_high);
				            		break;
				            	}
				            	case MAXIMUM:
				            	{
				            		priority = 1;
				            		imgvPriority.setImageResource(R.drawable.priority_emergency);
				            		btnPriority.setText(R.string.priority_max);
				            		break;
				            	}
				            }
				           }
				       })
				       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		             {
		                 public void onClick(DialogInterface dialog, int id)
		                 {
		                     dialog.dismiss();
		                 }
		              }
		        )
			       .show();
	}
	
	/***
	 * hide keyboard
	 */
	private void hideKeyboard()
	{
		//hide the keyboard
		InputMethodManager inputManager = (InputMethodManager)
	                getSystemService(Context.INPUT_METHOD_SERVICE); 

	    // The keyboard is hidden through the focused view's window token; with nothing focused it
	    // is left as is.
	    if (this.getCurrentFocus() != null)
	        inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
	                                               InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Releases any playing clip when the screen leaves the foreground, which also stops the seek
	 * bar updates.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(TAG,"onPause");
	    if(mediaPlayer1 != null){
	    	mediaPlayer1.release();
	    	mediaPlayer1 = null;
	    }
	}
	
	private String uriToFilename(Uri uri)
	{
		return RealPathUtil.getPath(this, uri);
	}
	

    private void openAttachments2(byte [] bytes, String mime_type) 
    {
  	  try {
			    ext = mime_type.substring(mime_type.lastIndexOf("/")+1);
			    File sampleDir = getExternalFilesDir(null);
			    File outputFile = new File(sampleDir, "temp."+ext);
			    FileOutputStream outputStream = new FileOutputStream(outputFile);
			    try {
			        outputStream.write(bytes);
			        try
					   {
					        Intent intent = new Intent(Intent.ACTION_VIEW);
					        intent.setDataAndType(Uri.fromFile(outputFile), mime_type);
					        // Starts the viewer only when some activity can handle the uri and
					        // type; otherwise a "No application found" toast is shown.
					        if (intent.resolveActivity(getPackageManager()) != null)
					        {
					        	startActivity(intent);
					        }
					        else
					        {
						        Log.d(TAG, "No Intent available to handle action");
						    	Toast.makeText(this,"No application found",Toast.LENGTH_LONG).show();
					        }
					   }
					  catch (Exception e)
					  {
						  Log.e(TAG, "error while trying to open file");
						  e.printStackTrace();
					   }
			    } 
			    finally 
			    {
			      //Close the stream
			      outputStream.close();
			    }
			  } 
			  catch (IOException e) 
			  {
			    Log.e("Exception", "File write failed: " + e.toString());
			  } 
	}
	
	 /**
	  * Launches the shared picker, which the dialog has already narrowed to images.
	  */
	 private void selectPhotoFromGalleryNew() 
	 {
		    startActivityForResult(mRequestFileIntent, REQ_CODE_PICK_IMAGE_NEW);
	    }
	 /**
	  * On API 23 and up, without storage read permission, only the permission request is made and
	  * the picker does not open.
	  */
	 private void selectFileToAttach() 
	 {
		 	if (Build.VERSION.SDK_INT >= 23) {
				if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_STORAGE_PERMISSIONS);
				} else {
					startActivityForResult(mRequestFileIntent, REQ_CODE_PICK_PDF);
				}
			} else //all other versions
			{
				startActivityForResult(mRequestFileIntent, REQ_CODE_PICK_PDF);
			}

	    }
	 
	 /**
	  * Opens the uri read-only and decodes the full-size bitmap with no sampling. BitmapFactory
	  * returns null when the data cannot be decoded.
	  */
	 private Bitmap getBitmapFromUri(Uri uri) throws IOException {
		    ParcelFileDescriptor parcelFileDescriptor =
		            getContentResolver().openFileDescriptor(uri, "r");
		    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
		    Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
		    parcelFileDescriptor.close();
		    return image;
		}

	/**
	 * Acts only when there is a direct recipient. A user whose status is 3 gets the is_dnd toast
	 * and a call-back request instead of a call. Otherwise the first menu item is disabled for
	 * 5000 ms, to block repeated taps, and the call is placed with the user's id.
	 */
	public void callPressed(MenuItem item) {
		if (userToSend != null)
		{
			if (userToSend.getCurrentStatus() == 3)
			{
				Toast.makeText(this,getString(R.string.is_dnd,userToSend.getDisplayName()),Toast.LENGTH_SHORT).show();
				requestCallBack();
			}
			else
			{//creates line and pops up the dialog
				  menu.getItem(0).setEnabled(false);
				  Handler h = new Handler();
				  h.postDelayed( new Runnable() {
					   @Override
					   public void run() {
					  menu.getItem(0).setEnabled(true);
					            }
					         }, 5*1000);
				((AppContext)getApplicationContext()).callPressed(userToSend.getUserID());
			}
		}
			
	}
}
