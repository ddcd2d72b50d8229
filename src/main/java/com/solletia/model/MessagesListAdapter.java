/*
 * Supplies message rows to an Android list view. For each position it inflates a fresh row and
 * colours it by whether the message was responded to, then by its priority, then by an optional
 * skin from DbUtil. The list comes in through setRows and is kept by reference, so the caller and
 * the adapter share it. addMessage appends cloud messages and re-sorts, and puts every other
 * message at the top. setRows must be called before the view asks for a count, because rows starts
 * out null.
 */
package com.solletia.model;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solletia.appearcrew.R;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.util.Collections;
import java.util.List;

public class MessagesListAdapter extends BaseAdapter{
	/**
	 * Held by reference. getCount, getItem and addMessage all throw NullPointerException until
	 * setRows has supplied a list.
	 */
	private List<Message> rows;

	private final static String TAG = "MsgAdapter";
	

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Message getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Two view types are declared, but getItemViewType returns 0 for every position, so getView
	 * only ever takes its type-0 branch.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A position past the end of the list returns convertView unchanged, and that may be null.
		if (position < rows.size()) {
			int type = getItemViewType(position);
			Message message;
			if (type == 0) {

				// A new row is inflated on every call and convertView is not reused. Message types
				// 1 and 2 get the team layout, and all other types get the plain one.
				LayoutInflater inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (getItem(position) != null) {
					message = rows.get(position);
					if(message.getMessageType() == 1 || message.getMessageType() == 2)
						convertView = inflater.inflate(R.layout.message_row_layout_team, parent, false);
					else
						convertView = inflater.inflate(R.layout.message_row_layout, parent, false);
					
					TextView tv = (TextView) convertView.findViewById(R.id.messageTextMessageRow);
					TextView dateTV = (TextView) convertView.findViewById(R.id.dateTV);
					
					// dateTV may be absent from one of the two layouts, hence the null checks. The
					// date is shown after the localized sending-status word.
					if(dateTV != null)
					dateTV.setText(parent.getContext().getString(R.string.status_sending)+" "+
					Util.getShortDate(message.getTimestamp(), true));
					
					tv.setText(message.getText(false));
					
					// A responded message gets the accepted colour and skips the priority and skin
					// logic, so its text colour stays as the layout sets it.
					if(message.hasResponded()){
						convertView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.accepted_alert_bg));
					}else{	
						int bgColor = ContextCompat.getColor(parent.getContext(), R.color.normal_priority_alert_bg);
						int futureTextColor = ContextCompat.getColor(parent.getContext(), R.color.material_black);
						AlertSkin skin = DbUtil.getDbUtil().getSkinForPriority(message.getPriority());
						
						// Priorities 1 to 4 pick a background. Any other value keeps the
						// normal-priority default set above.
						switch(message.getPriority()){
						case 1:bgColor = ContextCompat.getColor(parent.getContext(), R.color.emergency_priority_alert_bg);break;
						case 2:bgColor = ContextCompat.getColor(parent.getContext(), R.color.high_priority_alert_bg);break;
						case 3:bgColor = ContextCompat.getColor(parent.getContext(), R.color.normal_priority_alert_bg);break;
						case 4:bgColor = ContextCompat.getColor(parent.getContext(), R.color.low_priority_alert_bg);break;
						}

						// A skin value of 99 keeps the colour chosen above. For example, a skin
						// with background 99 and any other content colour leaves the priority
						// background and uses the skin's colour for both texts.
						if(skin != null){
							bgColor = skin.getBackgroundColour() == 99 ? bgColor : skin.getBackgroundColour();
							futureTextColor = skin.getContentColor() == 99 ? futureTextColor : skin.getContentColor();
						}
						
						convertView.setBackgroundColor(bgColor);
						tv.setTextColor(futureTextColor);
						if(dateTV != null)
						dateTV.setTextColor(futureTextColor);
					}
					
				}
			}

		}
		return convertView;
	}

	public void setRows(List<Message> rows) {
		this.rows = rows;
	}
	

	/**
	 * Cloud messages are appended and the whole list is re-sorted by Message's natural order.
	 * Others go to index 0. Neither path notifies the list view, so the caller must refresh it.
	 */
	public void addMessage(Message message){
		if(message.getInboxOutboxCloud() == Message.CLOUD){
			rows.add(message);
			Collections.sort(rows);
		}else {
			Log.i(TAG, "Adding new message to the list . to:"+message.getSendee());
			rows.add(0,message);
		}
	}
	
	public List<Message> getRows(){
		return rows;
	}
	

}
