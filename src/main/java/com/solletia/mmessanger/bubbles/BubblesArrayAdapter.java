/*
 * Renders chat messages as speech-bubble rows in a list, keeping its own list of messages that
 * drives the row count and item lookup. Each getView call fills a recycled or newly inflated row
 * from one Message: display text with any call-back extension removed, timestamps, a
 * delivery-status icon and label, a team acknowledgement count read from the database, bubble side
 * and colour by inbox versus outbox, a priority or call label, and attachment hint icons. Messages
 * must be added with add() and cleared with clearMessages() so the private list and the base
 * adapter's list stay in step.
 */
package com.solletia.mmessanger.bubbles;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solletia.mmessanger.R;
import com.solletia.model.Message;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BubblesArrayAdapter extends ArrayAdapter<Message> {
	private static final String TAG = "AdapterBubble";

	/**
	 * Backing list for getCount and getItem; the base class keeps a second copy that is filled by
	 * the same add() call.
	 */
	private List<Message> messages = new ArrayList<Message>();

	@Override
	public void add(Message object) {
		Log.i(TAG, "Adding to adapter - method itself : "+object.getInboxOutboxCloud());

		// Both lists get the message; getCount reads only this one, so an item placed in the base
		// list by any other means is not counted.
		messages.add(object);
		super.add(object);
	}

	public BubblesArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public int getCount() {
		return this.messages.size();
	}

	@Override
	public Message getItem(int index) {
		return this.messages.get(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps every visibility, colour and text set on its last use, which is why
		// the branches below set both states of each view.
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.listitem_bubbles, parent, false);
		}
		LinearLayout wrapper = (LinearLayout) row.findViewById(R.id.wrapper);

		Message coment = getItem(position);

		String copyToDisplayText = coment.getText(false);
		// When the text is a SIP invite, the extension found in it is removed from what is shown:
		// with extension 1234, the first " 1234" in the text is dropped. replaceFirst reads its
		// pattern as a regular expression; on any exception the full text is shown.
		if (Util.isMessageAnInviteToSip(copyToDisplayText,getContext())){
			// hide the call-back extension from the displayed text
			String callBackNumber=Util.extractExtension(copyToDisplayText,getContext());
			Log.d(TAG,"call back is on number "+callBackNumber);
			try {
				copyToDisplayText = copyToDisplayText.replaceFirst(" " + callBackNumber, "");

			}catch (Exception e){
				e.printStackTrace();
			}
		}
		TextView text = (TextView) row.findViewById(R.id.bubbleText);
		text.setText(copyToDisplayText);

		TextView date = (TextView) row.findViewById(R.id.bubbleDate);
		String dateToDisplay=Util.getShortDate(coment.getTimestamp(),false);
		date.setText(dateToDisplay);

		ImageView imgStatusACK=(ImageView)row.findViewById(R.id.messageStatusImg);

		TextView teamACKsText = row.findViewById(R.id.teamNumberOfACKs);
		// Queried on every bind, whatever the message type, because the count also decides the
		// status icon below.
		int reportedACKcount= DbUtil.getDbUtil().getNumberOfACKs(coment.getDeviceMessageID());
		// Only message types 1 and 2 show the count; for other types the view keeps its space but
		// is hidden.
		if (coment.getMessageType()==1||coment.getMessageType()==2) {
			teamACKsText.setText( reportedACKcount+"");
			teamACKsText.setVisibility(View.VISIBLE);
		}
		else {
			teamACKsText.setVisibility(View.INVISIBLE);
		}

		// Statuses 2 and 3 share the delivered icon; values outside 0 to 8 only log.
		switch (coment.getACKstatus()) {
			case 0:{ imgStatusACK.setImageResource(R.drawable.ack_sending); break; }
			case 1: { imgStatusACK.setImageResource(R.drawable.ack_server_recived);	break; }
			case 2: { imgStatusACK.setImageResource(R.drawable.ack_recived);	break;}
			case 3: { imgStatusACK.setImageResource(R.drawable.ack_recived);	break;}
			case 4: { imgStatusACK.setImageResource(R.drawable.ack_read);	break;}
			case 5: { imgStatusACK.setImageResource(R.drawable.ack_faild);	break;}
			case 6: { imgStatusACK.setImageResource(android.R.drawable.sym_call_outgoing);	break;}
			case 7: { imgStatusACK.setImageResource(android.R.drawable.sym_call_incoming);	break;}
			case 8: { imgStatusACK.setImageResource(android.R.drawable.sym_call_missed);	break;}
			default:
				Log.i(TAG,"setResponse status is not in the switch");
		}
		// Any positive team count shows the read icon over the status icon, except for type 3
		// entries, whose call icon stays.
		if (reportedACKcount>0) {
			if (coment.getMessageType()!=3) {
				imgStatusACK.setImageResource(R.drawable.ack_read);
			}
		}

		TextView dateRead = (TextView) row.findViewById(R.id.bubbleMessageReadDate);
		String statusRead = "";
		// Cleared first so a recycled row loses the grey highlight; it is set again below only for
		// unread inbox messages.
		row.setBackgroundColor(Color.TRANSPARENT);
		// The status line shows for outbox messages whose last-update time is not -1, and for
		// every type 3 entry. For type 3 the full date goes into the status line and the short
		// date view is hidden; otherwise the last-update time is used and the short date stays
		// visible.
		if ((coment.getInboxOutboxCloud() == Message.OUTBOX && coment.getTimestampLastUpdated() != -1)
				|| coment.getMessageType() == 3) {
			dateRead.setVisibility(View.VISIBLE);
			String statusDate = "";
			if (coment.getMessageType() == 3) {
				statusDate = " - " + Util.getDate2(coment.getTimestamp());
				date.setVisibility(View.INVISIBLE);
			}else {
				statusDate = "" + Util.getShortDate(coment.getTimestampLastUpdated(), true);
				date.setVisibility(View.VISIBLE);
			}
			// An unknown status leaves statusRead empty, so only the date follows a leading space.
			switch (coment.getACKstatus()) {
				case 0:{ statusRead = this.getContext().getResources().getString(R.string.status_sending); break; }
				case 1: { statusRead = this.getContext().getResources().getString(R.string.status_server_recived); break; }
				case 2: { statusRead = this.getContext().getResources().getString(R.string.status_delivered); break; }
				case 3: { statusRead = this.getContext().getResources().getString(R.string.status_delivered); break; }
				case 4: { statusRead = this.getContext().getResources().getString(R.string.status_read); break; }
				case 5: { statusRead = this.getContext().getResources().getString(R.string.status_failed); break; }
				case 6: { statusRead = this.getContext().getResources().getString(R.string.call_outgoing_status); break; }
				case 7: { statusRead = this.getContext().getResources().getString(R.string.call_incoming_status); break; }
				case 8: { statusRead = this.getContext().getResources().getString(R.string.call_missed_status); break; }
			}
			dateRead.setText(statusRead + " " + statusDate);
		} else {
			dateRead.setVisibility(View.INVISIBLE);
			date.setVisibility(View.VISIBLE);
		}
		if (coment.getInboxOutboxCloud() == Message.INBOX && coment.isRead() == false) {
			row.setBackgroundColor(Color.LTGRAY);
		}
		LinearLayout llWithBubble = (LinearLayout) row.findViewById(R.id.llwithbubble);
		// Inbox messages sit left in yellow bubbles; everything else sits right in green.
		llWithBubble.setBackgroundResource(coment.getInboxOutboxCloud() == Message.INBOX ? R.drawable.bubble_yellow : R.drawable.bubble_green);
		wrapper.setGravity(coment.getInboxOutboxCloud() == Message.INBOX ? Gravity.LEFT : Gravity.RIGHT);

		TextView messageInfoTxt = (TextView) row.findViewById(R.id.bubbleInfo);
		switch (coment.getPriority()){
			case 1: { messageInfoTxt.setText(R.string.priority_max); break; }
			case 2: { messageInfoTxt.setText(R.string.priority_high); break; }
			case 3: { messageInfoTxt.setText(R.string.priority_normal); break; }
			case 4: { messageInfoTxt.setText(R.string.priority_low); break; }
		}
		// Type 3 replaces whatever priority label was set above.
		if (coment.getMessageType() == 3){
			messageInfoTxt.setText(R.string.call_entry);
		}

		ImageView bubbleVoicehint = (ImageView) row.findViewById(R.id.bubbleVoice);
		// Each hint icon is removed from layout when its path is null, so rows without that media
		// take no space for it.
		bubbleVoicehint.setVisibility(coment.getAudioPath() == null? View.GONE:View.VISIBLE);
		ImageView bubbleImageHint = (ImageView) row.findViewById(R.id.bubbleImg);
		bubbleImageHint.setVisibility(coment.getImagePath() == null? View.GONE:View.VISIBLE);
		ImageView attachImageHint = (ImageView) row.findViewById(R.id.attachmentImg);
		attachImageHint.setVisibility(coment.getAttachmentPath() == null? View.GONE:View.VISIBLE);
		return row;
	}
	/**
	 * Clears both copies for the same reason add() fills both.
	 */
	public void clearMessages() {
		messages.clear();
		super.clear();
	}

	/**
	 * Returns the live field, so changes made through it change what the adapter counts and shows.
	 */
	public List<Message> getMessages() {
		return messages;
	}
}
