/*
 * Opens one message in the detail screen while the activity's progress bar is visible. It differs
 * from the plain open task only in adding an "attachment" extra set to "pdf" when the message has
 * an attachment path. The bar is hidden in onPostExecute, and the result is always null.
 */
package com.solletia.mmessanger.bubbles;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.solletia.mmessanger.InboxOutboxMessageActivity;
import com.solletia.model.Message;

class OpenMessageWithAttachmentTask extends AsyncTask<Void, Void, Boolean> {
	final BubblesActivity activity;
	final Message message;
	
	OpenMessageWithAttachmentTask(BubblesActivity activity, Message message){
		super();
		this.activity = activity;
		this.message = message;
	}

	@Override
	protected void onPreExecute() {
		activity.bar.setVisibility(View.VISIBLE);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Intent intent = new Intent(activity.getApplicationContext(), InboxOutboxMessageActivity.class);
		intent.putExtra("message", message);
		if(message.getAttachmentPath()!=null)intent.putExtra("attachment", "pdf");
		activity.startActivity(intent);
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Log.d("Bubbles","finished open message in background");
		activity.bar.setVisibility(View.GONE);
	}
}
