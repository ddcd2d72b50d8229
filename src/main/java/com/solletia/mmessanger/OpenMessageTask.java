/*
 * Starts the given intent through the given inbox fragment in an AsyncTask's background step and
 * logs when it finishes. The Boolean result is always null.
 */
package com.solletia.mmessanger;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

class OpenMessageTask extends AsyncTask<Void, Void, Boolean> {
    final Intent intent;
    final InboxMessagesFragment fragment;

    OpenMessageTask(InboxMessagesFragment fragment, final Intent intent) {
        this.fragment = fragment;
        this.intent = intent;
    }


    @Override
    protected Boolean doInBackground(Void... params) {

        fragment.startActivity(intent);

        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.d("InboxMessageFrag", "finished open message in background");

    }
}
