/*
 * Shows one row per conversation, built from all stored messages, and opens, updates or deletes
 * those conversations. A click marks an unread inbox row read and opens BubblesActivity for the
 * sender, the team or the recipient. addMessage keeps one row per conversation by dropping the
 * older row before handing the new message to the superclass. Deletion runs from a long-click menu
 * through a confirmation dialog to deleteConversation, which clears database rows and media files
 * before updating the list on the UI thread.
 */
package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import com.solletia.mmessanger.bubbles.BubblesActivity;
import com.solletia.model.CurrentUser;
import com.solletia.model.Message;
import com.solletia.model.Team;
import com.solletia.model.User;
import com.solletia.util.DbUtil;

import java.io.File;
import java.util.ArrayList;

public class ConversationMessagesFragment extends MessagesFragmentSupport {

	public static final String TAG = "MessageFragConv";
	/**
	 * Index of the delete entry in the long-click item array; no other index has an action.
	 */
	private static final int DELETE = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets this fragment take part in the options menu, which onPrepareOptionsMenu then trims
		// by removing the delete-all item.
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Audio and the notification are stopped only when the service instance exists, since
		// getService can return null.
		if (ServiceSMAP.getService() != null) {
			ServiceSMAP.getService().stopPlayingAudio(true, true);
			ServiceSMAP.getService().removeNotification();
		}
	}

	@Override
	protected void onMessagesListItemClicked(AdapterView<?> parent, View view , int position, long id) {
		if (view.getId() == R.id.messageRowId) {
			Message message = (Message) parent.getItemAtPosition(position);
			// Only unread inbox rows are touched; type 3 messages skip the read marking but still
			// stop audio playback.
			if (message.getInboxOutboxCloud() == Message.INBOX && !message.isRead()) {
				if (message.getMessageType() != 3) {
					// ACK status 4 and a fresh update time are set before setRead, and refreshGUI
					// then redraws the row.
					message.setACKstatus(4);
					message.setTimestampLastUpdated(System.currentTimeMillis());
					message.setRead(true, true, true);   
					message.refreshGUI();  
				}
				if (ServiceSMAP.getService() != null) {
					ServiceSMAP.getService().stopPlayingAudio(true, true);
				}
			}
			Log.i(TAG, "On click conversion layout ");
			Intent intent = new Intent(getActivity(), BubblesActivity.class);
			// The peer is chosen as in deleteConversation: the sender for inbox rows, the team for
			// types 1 and 2, otherwise the recipient.
			if (message.getInboxOutboxCloud() == Message.INBOX) {
				intent.putExtra("user",message.getSender());
			}
			else if(message.getMessageType() == 1 || message.getMessageType() == 2){
				intent.putExtra("team", message.getTeamToSend());
			}
			else {
				intent.putExtra("user", message.getSendee());
			}
			startActivity(intent);
		}
	}

	@Override
	protected ArrayList<Message> getMessages() {
		// Full message list from the database; deleteMessage reloads the rows through this same
		// call.
		return DbUtil.getDbUtil().getAllMessages();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.removeItem(R.id.action_delete_all);
	}
	
	@Override
	public void addMessage(Message message){
		// Cloud messages are dropped and never reach the list.
		if (message.getInboxOutboxCloud() != Message.CLOUD) {
			// Loops over a copy so that rows can be removed from the adapter's live list during
			// the loop.
			ArrayList<Message> messages = new ArrayList<Message>(messagesListAdapter.getRows());
			boolean match = false;
			for (Message topMessage : messages) {
				// The match flag stops further removals, so at most one older row is replaced.
				if (!match) {
					if (message.getInboxOutboxCloud() == Message.INBOX) {
						Log.i(TAG, "new message is inbox");
						if (topMessage.getInboxOutboxCloud() == Message.INBOX) {
							if (topMessage.getSender().equals(message.getSender())) {
								Log.i(TAG, "inbox new and old is inbox");
								messagesListAdapter.getRows().remove(topMessage);
								match = true;
							}
						}
						else {
							Log.i(TAG, "topMessage on the list is outbox but the new message is inbox");
							// Outbox rows of types other than 0 and 3 are team rows and never
							// match an incoming inbox message.
							if(topMessage.getMessageType() != 0 && topMessage.getMessageType() != 3){
								Log.i(TAG, "It's a team message");
							}
							else {
								if (topMessage.getSendee().equals(message.getSender())) {
									messagesListAdapter.getRows().remove(topMessage);
									match = true;
								}
							}
							
						}
					}
					else {//new message is outbox
						Log.i(TAG, "AAA new message is outbox");
						if (topMessage.getInboxOutboxCloud() == Message.INBOX) {
							if (topMessage.getSender().equals(message.getSendee())) {
								Log.i(TAG, "AAA match 1");
								messagesListAdapter.getRows().remove(topMessage);
								match = true;
							}
						}
						else {
							// Example: a new outbox type 1 message to team T removes an earlier
							// outbox row whose team is also T.
							if (message.getMessageType() == 1 || message.getMessageType() == 2) {
								if (message.getTeamToSend().equals(topMessage.getTeamToSend())) {
									//These 2 Messages are from/to the same group
									Log.i(TAG, "AAA match 2");
									messagesListAdapter.getRows().remove(topMessage);
									match = true;
								}
							}
							else {
								// For a direct outbox message only outbox rows of type 0 or 3 are
								// compared; a new message to user B removes an earlier outbox row
								// to B.
								if (topMessage.getMessageType() == 0 || topMessage.getMessageType() == 3) {
									if (topMessage.getSendee().equals(message.getSendee())) {
										Log.i(TAG, "AAA match 3 " + message.getSendee().getFirstName() + " " +
												topMessage.getSendee().getFirstName());
										messagesListAdapter.getRows().remove(topMessage);
										match = true;
									}
								}
							}
						}
					}
				}
			}
			// Added only after any older row for the same conversation is gone, so the list keeps
			// one row per peer.
			super.addMessage(message);
		}
	}


	@Override
	protected void deleteAllMessages() {

	}
	
	@Override
	public void updateMessageWithStatus(long deviceMessageID, final int newStatus) {

		if (messagesListAdapter != null) {
			// The probe carries only the device message ID, so contains and indexOf find the row
			// only if Message equality rests on that ID.
			final Message message = new Message();
			message.setDeviceMessageID(deviceMessageID);

			try{
				// The adapter rows are changed on the UI thread; any exception while posting, such
				// as having no attached activity, is logged and the update is dropped.
				getActivity().runOnUiThread(new Runnable(){
					public void run(){
						if(messagesListAdapter != null){
							if(messagesListAdapter.getRows().contains(message))
							{
								Message myMessage = (Message) messagesListAdapter.getRows().get(messagesListAdapter.getRows().indexOf(message));
								myMessage.setACKstatus(newStatus);
								// Status 4 marks the row read locally, passing false for the other
								// two setRead flags.
								if (newStatus == 4) {	
									myMessage.setRead(true, false, false);  
								}
								// Only type 3 rows trigger a list refresh here.
								if(myMessage.getMessageType() == 3)
								{
									messagesListAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				});
			}catch(Exception ex){Log.e(TAG, "updateMessageStatus " + ex.getMessage());}

		}
	}

	@Override
	public void deleteMessage(final Message message) {
		// The database row goes first, then the audio and image files named by the message.
		DbUtil.getDbUtil().deleteMessage(message.getDeviceMessageID());
		if (message.getAudioPath() != null) {
			File file = new File(message.getAudioPath());
			file.delete();
		}
		if (message.getImagePath() != null) {
			File file = new File(message.getImagePath());
			file.delete();
		}
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// The list is reloaded from the database only if the deleted message is shown; an
				// open BubblesActivity is refreshed either way.
				if (messagesListAdapter.getRows().contains(message)) {	
					messagesListAdapter.setRows(getMessages());
					messagesListAdapter.notifyDataSetChanged();
				}
				if (BubblesActivity.bubblesActivity != null) {
					BubblesActivity.bubblesActivity.addItems(false);
				}
			}});
	}
	
	public void deleteConversation(final Message message) {
		// Exactly one of peer and team is set by the branches below.
		User peer = null;
		Team team = null;
		if (message.getInboxOutboxCloud() == Message.INBOX) {
			peer = message.getSender();
		}
		else if(message.getMessageType() == 1 || message.getMessageType() == 2){
			team = message.getTeamToSend();
		}
		else {
			peer = message.getSendee();
		}

		ArrayList<Message> messages = null;
		if (peer != null) {
			messages = DbUtil.getDbUtil().getMessagesForUserId(
					peer.getUserID(), CurrentUser.getCurrentInstance().getUserID());	
		}
		else {
			// Team conversations are fetched with the team ID through the same query used for
			// users.
			messages = DbUtil.getDbUtil().getMessagesForUserId(
					team.getId(), CurrentUser.getCurrentInstance().getUserID());
		}
		for (Message msg : messages) {
			DbUtil.getDbUtil().deleteMessage(msg.getDeviceMessageID());
			if (msg.getAudioPath() != null) {
				File file = new File(msg.getAudioPath());
				file.delete();
			}
			if (msg.getImagePath() != null) {
				File file = new File(msg.getImagePath());
				file.delete();
			}
		}
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Only the clicked conversation row is removed; the list is not reloaded from the
				// database.
				messagesListAdapter.getRows().remove(message);
				messagesListAdapter.notifyDataSetChanged();
			}});
	}

	
	@Override
	protected void showLongClickDialog(final Message message) {
		getResources().getStringArray(
				R.array.long_click_message_array);
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.choose_actions)
		.setItems(
				R.array.long_click_message_array,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int which) {
						if (which == DELETE) {
							showDeleteDialog(message);
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
	
	@Override
	protected void showDeleteDialog(final Message message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_conv_title);
		builder.setMessage(getActivity().getString(R.string.delete_messages_conv_dialog_message))
	   			   .setCancelable(false)
	   			   .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	   			               public void onClick(final DialogInterface di, int id) {
	   			            	Log.i(TAG, "AAA entered delete conversaion ");
	   			            	// After deleting, the tab badge is recomputed if the tab activity
	   			            	// exists.
	   			            	deleteConversation(message);
		   			            di.cancel();
								if (TabActivity.getTabActivity() != null) {
									TabActivity.getTabActivity().updateTabBadge();
								}	                  
	   			               }
	   			               
	   			           })
	   			   .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.i(TAG, "No clicked");
								dialog.cancel();
							}
	   			           });
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected boolean onMessagesListItemLongClicked(
			AdapterView<?> parent, View view, int position,
			long id) {
		// Returns true, marking the long click as handled.
		return true;
	}
}
