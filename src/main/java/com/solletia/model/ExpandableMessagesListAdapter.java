/*
 * Shows a list of Message objects as an expandable list: each message is one group row with
 * exactly one child row holding its send time and status line. Group rows pick a layout by message
 * type and take their background from the responded state or the priority. Responded messages get
 * a play/stop button that drives audio on a background thread through the ServiceSMAP service and
 * its play queue. Every method reads the shared rows list, so setRows must be called before the
 * list view queries the adapter.
 */
package com.solletia.model;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solletia.appearcrew.R;
import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class ExpandableMessagesListAdapter extends BaseExpandableListAdapter {
	private static final String TAG = "ExpandableMsgAdapter";
	
	/**
	 * Held by reference, not copied, so changes the caller makes to this list (or that addMessage
	 * makes) show up in both places.
	 */
	private List<Message> rows;
	
	@Override
	public int getGroupCount() {
		return rows.size();
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		// Ids are only positions, matching hasStableIds returning false.
		return groupPosition;
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		// getGroupView uses a null result here to skip building the row.
		return rows.get(groupPosition).getText(false);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each message has exactly one child, so getChild and getChildView are only asked for
		// position 0.
		return 1;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Message message = rows.get(groupPosition);
		// Child 0 yields the responder's name when set, otherwise the last-update timestamp;
		// getChildView only tests the result for null.
		if (childPosition == 0 && message.getUsernameResponded() != null) {
			return message.getUsernameResponded();
		}

		return message.getTimestampLastUpdated();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// For an out-of-range position, or a message whose text is null, the incoming convertView
		// is returned unchanged and may be null.
		if (groupPosition < rows.size()) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (getGroup(groupPosition) != null) {
				final Message message = rows.get(groupPosition);
				// Types 1 and 2 use the team layout; both layouts must contain the text, divider
				// and play button ids looked up below.
				if (message.getMessageType() == 1 || message.getMessageType() == 2) {
					// The recycled convertView is ignored and a new row is inflated on every call.
					convertView = inflater.inflate(R.layout.message_row_layout_team, parent, false);
				} else {
					convertView = inflater.inflate(R.layout.expanded_message_row_layout, parent, false);
				}
				TextView text = (TextView) convertView.findViewById(R.id.expandedMessageTextMessageRow);
				View messageDivider = convertView.findViewById(R.id.expandedMessageDivider);
				ImageButton playButton = (ImageButton) convertView.findViewById(R.id.play_button);

				text.setText(message.getText(false));
				
				if (message.hasResponded()) {
					convertView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.accepted_alert_bg));
					messageDivider.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.not_selected_button_text));
					// INVISIBLE rather than GONE keeps the button's space, so rows with and
					// without audio line up.
					playButton.setVisibility(message.getAudioPath() != null ? View.VISIBLE : View.INVISIBLE);
					if (message.isAudioPlaying()) {
						playButton.setImageResource(R.drawable.ic_action_stop);
					} else {
						playButton.setImageResource(R.drawable.ic_action_play);
					}
					// The service work runs off the UI thread, and the playing state is read only
					// when that thread starts.
					playButton.setOnClickListener(v -> {
						new Thread(() -> {
							boolean messageIsPlaying = message.isAudioPlaying();
							if (messageIsPlaying) {
								// To stop any already-playing message and remove from the list
								ServiceSMAP.getService().stopPlayingMessageAudio(message, true, false, false);
								// After stopping, the queue resumes so the next waiting message
								// plays.
								ServiceSMAP.getService().playQueuedMessages();
							} else {
								// To remove only the selected message, but play the next message
								ServiceSMAP.getService().stopPlayingMessageAudio(message, true, false, false);
								try {
									// When playback completes, the listener restores the volume,
									// clears the playing flag, removes the message from the queue
									// and plays the next one; the IOException path does the same,
									// so a failed start does not stall the queue.
									ServiceSMAP.getService().playMessageSpeech(message, new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mediaPlayer) {
											ServiceSMAP.getService().setVolumeToCurrentVolume();
											message.setIsAudioPlaying(false, true, true);
											ServiceSMAP.getService().removeMessageFromPlayQueue(message);
											ServiceSMAP.getService().playQueuedMessages();
										}
									});
								} catch (IOException e) {
									ServiceSMAP.getService().setVolumeToCurrentVolume();
									message.setIsAudioPlaying(false, true, true);
									ServiceSMAP.getService().removeMessageFromPlayQueue(message);
									ServiceSMAP.getService().playQueuedMessages();
								}
							}
						}).start();
					});
				} else {
					// Priority 1..4: emergency, high, normal, low
					switch (message.getPriority()) {
						// Priorities outside 1 to 4 keep the layout's own background.
						case 1:
							convertView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.emergency_priority_alert_bg));
							break;
						case 2:
							convertView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.high_priority_alert_bg));
							break;
						case 3:
							convertView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.normal_priority_alert_bg));
							break;
						case 4:
							convertView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.low_priority_alert_bg));
							break;
					}
				}
			}
			
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Only position 0 passes this check, because each group has one child.
		if (childPosition < getChildrenCount(groupPosition)) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (getChild(groupPosition, childPosition) != null) {
				convertView = inflater.inflate(R.layout.expanded_message_row_layout, parent, false);
				Message message = rows.get(groupPosition);

				TextView text = (TextView) convertView.findViewById(R.id.expandedMessageTextMessageRow);
				// Padding is removed and the typeface reset to normal so the status text looks
				// different from the group's message text.
				text.setPadding(0, 0, 0, 0);
				View messageDivider = convertView.findViewById(R.id.expandedMessageDivider);

				text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

				if (message.hasResponded()) {
					convertView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.accepted_alert_bg));
					messageDivider.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.accepted_alert_bg));
				} else {
					// Priority 1..4: emergency, high, normal, low
					switch (message.getPriority()) {
						case 1:
							convertView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.emergency_priority_alert_bg));
							break;
						case 2:
							convertView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.high_priority_alert_bg));
							break;
						case 3:
							convertView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.normal_priority_alert_bg));
							break;
						case 4:
							convertView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.low_priority_alert_bg));
							break;
					}
				}
				
				String statusString = null;

				// In simple mode the status always reads as 'read' with the last-update time,
				// whatever the responded state.
				if (DbUtil.getDbUtil().getBoolConfig("simpleMode")) {
					statusString = AppContext.getInstance().getResources().getString(R.string.status_read)
							+ " "	+ Util.getShortDate(message.getTimestampLastUpdated(), true);
				} else {
					// For child 0 the label is 'responded' or 'declined', chosen by hasResponded;
					// both use the last-update time.
					if (childPosition == 0) {
						if (message.hasResponded()) {
							statusString = AppContext.getInstance().getResources().getString(R.string.responded)
								+ " " + Util.getShortDate(message.getTimestampLastUpdated(), true);
						} else {
							statusString = AppContext.getInstance().getResources().getString(R.string.declined)
								+ " " + Util.getShortDate(message.getTimestampLastUpdated(), true);
						}
					} else {
						Log.d(TAG, "We are in Z 1");
						statusString = AppContext.getInstance().getResources().getString(R.string.accepted)
								+	" " + Util.getShortDate(message.getTimestampLastUpdated(), true);
					}
				}
				String toTimestamp = parent.getContext().getString(R.string.status_sending) + " "
						+ Util.getShortDate(message.getTimestamp(), true);
				// The row shows two lines, for example 'sending <send date>' above 'responded
				// <update date>'.
				text.setText(toTimestamp + "\n" + statusString);

				return convertView;
			}
		}

		// Reached only when the child position is out of range or getChild returned null.
		return null;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void addMessage(Message msg) {
		// Cloud messages are appended and the whole list is re-sorted by Message's natural order;
		// any other message is put at index 0, so the newest shows first.
		if (msg.getInboxOutboxCloud() == Message.CLOUD) {
			rows.add(msg);
			Collections.sort(rows);
		} else {
			Log.i(TAG, "Adding new message to the list . to:" + msg.getSendee());
			rows.add(0, msg);
		}
	}

	public List<Message> getRows() {
		return rows;
	}

	public void setRows(List<Message> rows) {
		this.rows = rows;
	}

}
