/*
 * Shows the user's cloud messages in a list, taking them from the running ServiceSMAP service and
 * reusing the list handling of MessagesFragmentSupport. A tap on a message row opens
 * InboxOutboxMessageActivity with the message passed as the "message" extra. A long press stops
 * any audio that is playing and asks the user to confirm deletion. A confirmed delete tells the
 * service, removes the row on the UI thread and refreshes the tab badge. Deleting everything sends
 * one TCP delete per listed message and then clears the adapter.
 */
package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.solletia.model.Message;
import com.solletia.service.tcp.TCPConnectionManager;

import java.util.ArrayList;

public class CloudMessagesFragment extends MessagesFragmentSupport{

	/**
	 * Index of the delete entry in the long-click item array; the dialog's switch compares the
	 * tapped position against it.
	 */
	private static final int DELETE = 0;	
	public static final String TAG = "CloudMessageFrag";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	protected void onMessagesListItemClicked(AdapterView<?> adapter,
			View v, int position, long id) {
		// Only taps on a message row open the detail screen; taps on other views in the list do
		// nothing.
		if (v.getId() == R.id.messageRowId) {
			Message m = (Message) adapter.getItemAtPosition(position);
			
			Intent intent = new Intent(getActivity(), InboxOutboxMessageActivity.class);
			intent.putExtra("message", m);
			startActivity(intent);
		}
	}
	
	
	@Override
	protected boolean onMessagesListItemLongClicked(AdapterView<?> adapter,
			View v, int position, long id) {
		
		// Audio is stopped before the confirmation dialog opens, and the long press is reported as
		// consumed in every case.
		if (adapter.getItemAtPosition(position) instanceof Message) {
			if (ServiceSMAP.getService() != null)
				ServiceSMAP.getService().stopPlayingAudio(true, true);

			showDeleteDialog((Message) adapter.getItemAtPosition(position));
		}
		return true;
	}
	
	protected ArrayList<Message> getMessages() {
		return ServiceSMAP.getService().getCloudMessages();
	}

	@Override
	public void addMessage(Message message) {
		// 2 marks a cloud message
		if(message.getInboxOutboxCloud()==Message.CLOUD){
			// Messages of any other kind are dropped, so this list only ever gains cloud messages.
			super.addMessage(message);
		}
	}
	
	@Override
	public void updateMessageWithStatus(long msgId, int status) {
	}
	
	@Override
	public void deleteMessage(Message message) {
		ServiceSMAP.getService().deleteCloudMessage(message);
		
		// The service delete runs on the calling thread, while the adapter rows are changed and
		// redrawn on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messagesListAdapter.getRows().remove(message);
				messagesListAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	protected void deleteAllMessages() {
	    // One delete request per message, keyed by its cloud ID, is sent before the rows are
	    // cleared.
	    for(Message message : messagesListAdapter.getRows()) {
	        TCPConnectionManager.getTcpManager().sendMsg_deleteCloud(message.getCloudMessageID());
	    }
	    getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messagesListAdapter.getRows().clear();
                messagesListAdapter.notifyDataSetChanged();
            }
        });
	}

	@Override
	protected void showLongClickDialog(final Message message) {
		getResources().getStringArray(R.array.long_click_message_array);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.choose_actions)
		.setItems(R.array.long_click_message_array, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the DELETE position is handled; any other choice closes the list with no
				// action.
				switch(which) {
				case DELETE:
					showDeleteDialog(message);
					break;
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	@Override
	protected void showDeleteDialog(final Message message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_message_dialog_title);
		// Back presses and outside taps can't dismiss this dialog, so the user has to answer yes
		// or no.
		builder.setMessage(getActivity().getString(R.string.delete_message_dialog_message))
		.setCancelable(false)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				deleteMessage(message);	

				dialog.cancel();
				
				// The badge refresh is skipped when no tab activity exists.
				if(TabActivity.getTabActivity() != null)
					TabActivity.getTabActivity().updateTabBadge();
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.i(TAG, "No clicked");
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
}
