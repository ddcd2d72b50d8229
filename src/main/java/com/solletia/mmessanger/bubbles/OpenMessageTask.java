/*
 * Opens one message in the detail screen, with the same three steps as the click task: show the
 * activity's progress bar, start the detail activity with the message attached, then hide the bar.
 * doInBackground always returns null, so the result carries nothing.
 */
package com.solletia.mmessanger.bubbles;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.solletia.mmessanger.InboxOutboxMessageActivity;
import com.solletia.model.Message;

class OpenMessageTask extends AsyncTask<Void, Void, Boolean> {
	final BubblesActivity activity;
	final Message message;
	
	OpenMessageTask(BubblesActivity activity, Message message){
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
		activity.startActivity(intent);
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Log.d("Bubbles","finished open message in background");
		activity.bar.setVisibility(View.GONE);
	}
}
