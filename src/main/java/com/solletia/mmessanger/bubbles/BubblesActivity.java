/*
 * Shows one conversation, either with a single user or with a team, as a list of message bubbles
 * loaded from the local database, and keeps that list current while the screen is open. onCreate
 * reads the user or team from the intent extras, builds the action bar, fills the adapter through
 * addItems and wires the tap and long-press handlers. Other code reaches the live screen through
 * the static bubblesActivity reference to push new messages, deletions or contact status changes.
 * Attachments are copied to a temp file in the app's external files directory and handed to any
 * app that can view them.
 */
package com.solletia.mmessanger.bubbles;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.ContactsFragment;
import com.solletia.mmessanger.MainActivity;
import com.solletia.mmessanger.MessagesFragment;
import com.solletia.mmessanger.NewMessageActivity;
import com.solletia.mmessanger.QuickReplyActivity;
import com.solletia.mmessanger.R;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.mmessanger.TabActivity;
import com.solletia.model.CurrentUser;
import com.solletia.model.Message;
import com.solletia.model.PersonalGroup;
import com.solletia.model.Team;
import com.solletia.model.User;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class BubblesActivity extends AppCompatActivity
{
	private static final String TAG = "Bubbles";
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no conversation screen is
     * open, and outside callers must check it before use.
     */
    public static BubblesActivity bubblesActivity;
	/**
	 * These are row positions in the dialog item arrays, not flags, so several names share the
	 * value 1 because each indexes a different array.
	 */
	private static final int CLOUD = 1, TEMPLATES = 1, IMAGE = 3, ATTACHMENT = 2 , CALL = 1, FORWARD = 2, RESEND = 3;
	/**
	 * ACCEPT and DELETE both select the first row of their respective dialogs.
	 */
	private static final int ACCEPT = 0 , DECLINE = 1, DELETE = 0;
	private BubblesArrayAdapter adapter;
	private ListView lv;
	/**
	 * When user is non-null the screen is a one-to-one chat; otherwise every lookup falls back to
	 * team, so at least one of them must be set.
	 */
	User user;
	Team team;

	/**
	 * Shown and hidden by the open-message tasks in this package while they run.
	 */
	ProgressBar bar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bubbles);
		bubblesActivity=this;

		// FLAG_SECURE keeps the window out of screenshots and blanks it in the recent-apps view.
		if (AppContext.SECURE_FLAG_ENABLED){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}

		Bundle extras =  getIntent().getExtras();
		if(extras!=null){
			Log.d(TAG,"extra not null");
			user =  extras.getParcelable("user");
			team =  extras.getParcelable("team");

			ActionBar actionbar = getSupportActionBar();
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setTitle(R.string.conversiton_title);
			actionbar.setDisplayUseLogoEnabled(true);
			
	        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View customView = li.inflate(R.layout.actionbar_contact_layout, null);
	        actionbar.setCustomView(customView);
	        
	        TextView name = (TextView)customView.findViewById(R.id.firstNameActionBar);
	        // Title is the user's display name, or the team's toString when there is no user.
	        name.setText(user!=null?user.getDisplayName():team.toString());

	        ImageView statusIcon = (ImageView)customView.findViewById(R.id.statusIconActionBar);
	        if(user!=null){
				// Replace the parcelled copy with the contact list's instance so later status
				// checks see current contact data; a user not in the contacts gets type 0 instead.
				if(ContactsFragment.getUsers().contains(user)){
					user = ContactsFragment.getUsers().get(ContactsFragment.getUsers().indexOf(user));
				}
				else{
					user.setType(0);
				}
	        }else{
	        	// Any non-null team already passes the Team test, so the PersonalGroup check has
	        	// to come first or its icon would never be chosen.
	        	if(team instanceof PersonalGroup){
	        		statusIcon.setImageResource(R.drawable.personalgroup);
	        	}else if(team instanceof Team){
	        		statusIcon.setImageResource(R.drawable.team);
	        	}
	        }        
		}
		bar = (ProgressBar) findViewById(R.id.progressBar);

		lv = (ListView) findViewById(R.id.listView1);
		// The adapter is given the application context, not the activity.
		adapter = new BubblesArrayAdapter(getApplicationContext(), R.layout.listitem_bubbles);
		// onCreate runs on the UI thread, so the runOnUiThread call inside addItems runs at once
		// and the adapter is filled before it is attached.
		addItems(true);
		lv.setAdapter(adapter); 

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  
			@Override  
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				// Only Message rows open the dialog; a tap opens the message instead. Both stop any
				// playing audio.
				if(parent.getItemAtPosition(position) instanceof Message){
					final Message message =(Message) parent.getItemAtPosition(position);
					// Marking read happens before the dialog opens, so the row is already redrawn
					// as read.
					if(!message.isRead()) setMessageAsRead(message);
					showLongClickDialog(message);
				}
				if(ServiceSMAP.getService()!=null)
					ServiceSMAP.getService().stopPlayingAudio(true,true);
				// Returning true consumes the long press so the tap handler does not also fire.
				return true;
			}
		});
				
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if(parent.getItemAtPosition(position) instanceof Message){
					final Message message =(Message) parent.getItemAtPosition(position);
					if(!message.isRead()) setMessageAsRead(message);
					new OpenMessageFromClickTask(BubblesActivity.this, message).execute();
				}
				if(ServiceSMAP.getService()!=null)
					ServiceSMAP.getService().stopPlayingAudio(true,true);
			}  
		});
	}

	/**
	 * Marks Messages as Read.
	 */
	private void setMessageAsRead(Message message) {
		Log.i(TAG,"set message as read");
		// Only unread inbox messages change; outbox, cloud and already-read messages pass through
		// untouched. The ACK status is set for every message type except 3.
		if(message.getInboxOutboxCloud()==Message.INBOX&&!message.isRead()){

			//send message read stuff
			if(message.getMessageType()!= 3)
				message.setACKstatus(4);

			message.setRead(true, true, true);
			adapter.notifyDataSetChanged();
		}
	}
	
	private void scrollMyListViewToBottom() {
		// Posting defers the scroll until the list has handled the pending data change, so the
		// count includes rows just added.
		lv.post(new Runnable() {
		    @Override
		    public void run() {
		        // Select the last row so it will scroll into view...
		        lv.setSelection(adapter.getCount() - 1);
		    }
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bubbles, menu);
		return true;

	}
	@Override  
	public boolean onPrepareOptionsMenu(Menu menu) { 
		// The add-to-contact item stays visible only for a team or user not yet in the contacts,
		// and is hidden for user ID 0; the call item is removed in every case.
		if(team!=null && ContactsFragment.getTeams().contains(team)){
			menu.removeItem(R.id.action_add_to_contact);
		}
		if((user!=null && user.getUserID()==0)|| ContactsFragment.getUsers().contains(user)){
			menu.removeItem(R.id.action_add_to_contact);
		}
			
		menu.removeItem(R.id.callMenu);
		return super.onPrepareOptionsMenu(menu); 

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow finishes this screen, returning to whatever screen opened it.
		case android.R.id.home:
			finish();
			break;
        default:
            break;

		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Rebuilds the whole list from the database rather than appending: it clears the adapter,
	 * loads messages by user ID or team ID for the current user, then redraws. The work is posted
	 * to the UI thread, so it may be called from any thread.
	 */
	public void addItems(final boolean scrollToBottom){
		Log.i(TAG, "in add items");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.clearMessages();
				List<Message> msgs=null;
				if(user!=null)msgs = DbUtil.getDbUtil().getMessagesForUserId(user.getUserID(),CurrentUser.getCurrentInstance().getUserID());
				else msgs = DbUtil.getDbUtil().getMessagesForUserId(team.getId(),CurrentUser.getCurrentInstance().getUserID());
				
				for (Message message : msgs) {
					Log.i(TAG, "Adding to adapter A");
					int type = message.getInboxOutboxCloud();
					adapter.add(message);
				}
				adapter.notifyDataSetChanged();
				if (scrollToBottom)
					scrollMyListViewToBottom();
			}
		});
	}
	/**
	 * Adds a newly arrived message to the list if it belongs to this conversation.
	 */
	public void addNewMessage(Message message){
		// A team conversation has no user to match, so it reloads its messages from the database.
		if(user==null){
			addItems(true);
			return;
		}
		// Inbox messages match on sender, all others on sendee; for example, an outbox message to
		// this chat's user is added, one to anyone else is only logged.
		if(message.getInboxOutboxCloud() == Message.INBOX){ //inbox
	    	//if belongs to this 
			if(message.getSender().equals(user)){
				Log.i(TAG, "Yay its our inbox message");
				addMessageToList(message);
	    	}else{
	    		Log.i(TAG, "we can ignore this messages as its from someone else");
	    	}
		}else{//outbox
			if(message.getSendee().equals(user)){
				Log.i(TAG, "Yay its our outbox message");
				addMessageToList(message);
			}else{
				Log.i(TAG, "we can ignore this messages as its for someone else");
			}
		}
	}
	
	/**
	 * A team takes priority; the request goes to the server over the TCP connection and nothing
	 * changes locally here.
	 */
	public void addToContactsClicked(MenuItem item){
		if(team!=null){
			TCPConnectionManager.getTcpManager().sendMsg_addTeam(team.getId());			
		}else if(user!=null){
			TCPConnectionManager.getTcpManager().sendMsg_addUser(user.getUserID());
		}		
	}
	
	private void addMessageToList(final Message message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Adding message to list : "+message.getInboxOutboxCloud());
				Log.i(TAG, "Adding to adapter B");
				// contains uses the message's equals, so a message already loaded by addItems is
				// not shown twice.
				if (!adapter.getMessages().contains(message))
					adapter.add(message);
				else
					Log.i(TAG, "Adding to adapter B ignored as message already added ");
				adapter.notifyDataSetChanged();
				scrollMyListViewToBottom();
			}
		});
	}

	/**
	 * This screen passes the user as "userId" and the team as "teamObject", keys that differ from
	 * the quick reply screen.
	 */
	public void replyMenuClicked(MenuItem item){
    	Intent intent = new Intent(this, NewMessageActivity.class);
		if(user!=null){
			intent.putExtra("userId",user);
		}else{
			intent.putExtra("teamObject", team);
		}
    	startActivity(intent);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
        bubblesActivity=null;
	}
    
    /**
     * Not cancelable, so only Yes or No closes it; only Yes deletes.
     */
    private void showDeleteDialog(final Message message) {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	 
			// set title
			alertDialogBuilder.setTitle(R.string.delete_message_dialog_title);
 
			// set dialog message
			alertDialogBuilder
				.setMessage(getString(R.string.delete_message_dialog_message))
				.setCancelable(false)
				.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						deleteMessage(message);
						dialog.cancel();
					}
				})
				.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						Log.i(TAG,"No clicked");
						dialog.cancel();
					}
				});
 
				// create alert dialog
				AlertDialog alertD = alertDialogBuilder.create();
 
				// show it
				alertD.show();
	}
    
    /**
     * Removes the message everywhere in turn: database row, audio and image files, the messages
     * tab, this list, then the tab badge count. The list change is posted to the UI thread so the
     * method can be called from a dialog or a background thread.
     */
    public void deleteMessage(final Message message){
    	DbUtil.getDbUtil().deleteMessage(message.getDeviceMessageID());
    	if(message.getAudioPath()!=null)new File(message.getAudioPath()).delete();
    	if(message.getImagePath()!=null)new File(message.getImagePath()).delete();
		MessagesFragment.getMessagesFragment().deleteMessage(message);
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	    	adapter.getMessages().remove(message);
    	    	adapter.notifyDataSetChanged();
    		}
    	});
    	if(TabActivity.getTabActivity() !=null)
    		TabActivity.getTabActivity().updateTabBadge();
    }
    
    /**
     * Both extras are added when both are set; the receiving screen decides which to use.
     */
    public void quickReplyMenuClicked(MenuItem item){
		Log.i(TAG,"Quick reply clicked");
    	Intent intent = new Intent(this, QuickReplyActivity.class);
    	if(user!=null)intent.putExtra("user", user);
    	if(team!=null)intent.putExtra("team", team);
    	startActivity(intent);
    }
    
    private void showLongClickDialog(final Message message) {
		// A dialog appears only for inbox messages with hasResponded true; for any other message
		// the long press shows nothing.
		if(message.hasResponded()&&
				message.getInboxOutboxCloud()==Message.INBOX){
			new AlertDialog.Builder(this)
	        	.setTitle(R.string.action_reply)
	        	.setItems(R.array.click_message_accept_array, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			switch (which) {
	        			case ACCEPT:
	        				Log.d(TAG,"Accept clicked");
	        				// The accept response is stored on the message object first and then
	        				// written to the database with the same timestamp and responder
	        				// fields.
	        				message.setResponse(0,true);
	        				DbUtil.getDbUtil().setMessageResponse(message.getDeviceMessageID(),false,0,message.getTimestampLastUpdated(),
	        						message.getUserIDResponded(),message.getUsernameResponded(),true);
	        				break;
	        			case TEMPLATES:
							// A config value of 0 blocks templates and shows an error toast
							// instead.
							if (DbUtil.getDbUtil().getIntConfig("canSendTemplates") == 0)
								Toast.makeText(BubblesActivity.this, "Error! no destination",
										Toast.LENGTH_LONG).show();
							else
								templatesClicked();

	        				break;
	        			default:
	        				break;
	        			}
	        		}
	        	})
	        	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	        			dialog.dismiss(); 
	    			}
	    		})
	        	.show();
		}
	}
    
    private void showLongClickDialogAppear(final Message message) {
    	int arrayId;
    	// Inbox and outbox messages get different item arrays, but both are read by the same
    	// switch, so their rows must keep the order Delete, Cloud, Forward, Resend.
    	if(message.getInboxOutboxCloud()==Message.INBOX){
    		arrayId = R.array.long_click_message_array_inbox;
    	}else{
    		arrayId = R.array.long_click_message_array_outbox;
    	}
		new AlertDialog.Builder(this)
        	.setTitle(R.string.choose_actions)
        	.setItems(arrayId, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			switch (which) {
        			case DELETE:
        				showDeleteDialog(message);
        				break;
        			case CLOUD:
							// A message already in the cloud list is not added again; the user
							// gets a toast instead.
							if (ServiceSMAP.getService().getCloudMessages().contains(message)) {
								MainActivity.getInstance().showToast(R.string.message_already_in_cloud);
								break;
							}
        				ServiceSMAP.getService().addMessageToCloud(message);
        				break;
        			case RESEND:
						message.resend();
        				break;
        			case FORWARD:
						message.forward();
        				break;
        			}
				}
        	})
        	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
        			dialog.dismiss(); 
    			}
    		})
        	.show();
	}
    
    private void showLongClickDialogSip(final Message message) {
		// Users with a non-empty SIP extension get a Delete or Call menu; everyone else, including
		// team chats, goes straight to the delete confirmation.
		if(user!=null && !user.getSipExt().isEmpty()){
			new AlertDialog.Builder(this)
	        	.setTitle(R.string.choose_actions)
	        	.setItems(R.array.long_click_contact_array, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			switch (which) {
	        			case DELETE:
	        				showDeleteDialog(message);
	        				break;
	        			case CALL:
	        				callPressed();
	        				break;

	        			}
					}
	        	})
	        	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	        			dialog.dismiss(); 
	    			}
	    		})
	        	.show();
		}else{
			showDeleteDialog(message);
		}
	}

	private void openImage(final Message message) {
		// The toast is shown before the file work starts, because reading and copying the file
		// runs on the thread pool.
		Toast.makeText(this, "Opening image ...", Toast.LENGTH_LONG).show();
		
		AsyncTask<Void, Void, Boolean> runInBackground = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				openAttachments(message.getImagePath());
				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				Log.d(TAG,"finished open image in background");
			}

		};
		runInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void openAttachmentOrImage(final Message message) {
		Toast.makeText(this, "Opening attachment ...", Toast.LENGTH_LONG).show();
		
		AsyncTask<Void, Void, Boolean> runInBackground = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				String path = message.getAttachmentPath();
				// An attachment path takes priority; messages without one fall back to their image
				// path.
				if(path == null) path = message.getImagePath();
				openAttachments(path);
				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				Log.d(TAG,"finished open attachment in background");
			}

		};
		runInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void openAttachments(String path) {
		try {
			String mime = "";
			byte[] data = Util.getBytesFromFile(path, this);
			
		    Uri u = Uri.fromFile(new File(path));
		    mime = getMimeType(u);
		    if(mime == null) mime = "*/*";
		    String type = mime.substring(mime.lastIndexOf("/")+1);
		    File root = getExternalFilesDir(null);
		    File file = new File(root,"temp."+type);
		    FileOutputStream f = new FileOutputStream(file);
		    try {
		        f.write(data);
		       try {
		    	   Intent i = new Intent(Intent.ACTION_VIEW);	  
		    	   i.setDataAndType(Uri.fromFile(file), mime);
		    	   PackageManager packageManager = getPackageManager();
		    	   // resolveActivity returns null when no installed app handles this type, so a
		    	   // toast is shown instead of starting the activity.
		    	   if (i.resolveActivity(packageManager) != null) {
		    	       startActivity(i);
		    	   } else {
		    		   Log.d(TAG,"No Intent available to handle action");
		    		   Toast.makeText(this, "No application found", Toast.LENGTH_LONG).show();
		    	   }
				}catch (Exception e) {
					Log.e(TAG,"error while trying to open file");
					e.printStackTrace();
				}
		    } finally{f.close();}

		    } catch (IOException e) {
		        Log.e("Exception", "File write failed: " + e.toString());
		    }
	}
	
	public String getMimeType(Uri uri) {
	    String mimeType = null;
	    // Content URIs ask the content resolver; any other URI uses the lowercased extension, so
	    // a.PDF looks up pdf and yields application/pdf. Returns null for an unknown extension.
	    if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
	        ContentResolver cr = getContentResolver();
	        mimeType = cr.getType(uri);
	    } else {
	        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
	                .toString());
	        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
	                fileExtension.toLowerCase());
	    }
	    return mimeType;
	}
	

	/**
	 * Opens quick replies with priority 3 only and, unlike quickReplyMenuClicked, without the user
	 * or team.
	 */
	public void templatesClicked(){
		Log.i(TAG, "templates clicked");
		Intent intent = new Intent(this,QuickReplyActivity.class);
		intent.putExtra("priority", 3);
		startActivity(intent);
	}
	
	public void templatesClicked(MenuItem item){
		templatesClicked();
	}
	
	private void callPressed() {
		Log.d(TAG, "call pressed.");

		// Needs a non-null user, since the call is placed by user ID.
		AppContext.getInstance().callPressed(user.getUserID());
	}

    public void callPressed(MenuItem item){
    	callPressed();
    }

	/**
	 * Does nothing for team chats. For a user it runs on the UI thread and swaps in the contact
	 * list's current instance, or sets type 0 if the user has left the contacts.
	 */
	public void refreshUserStatus() {
		if(user!=null)runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
                ImageView statusIcon = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.statusIconActionBar);

				if(ContactsFragment.getUsers().contains(user)){
					user = ContactsFragment.getUsers().get(ContactsFragment.getUsers().indexOf(user));
				}
				else{
					user.setType(0);
				}
			}
        });
	}
	
}
