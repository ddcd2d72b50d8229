/*
 * AsyncTask that calls startActivity on the given fragment with the given intent in doInBackground
 * and logs once onPostExecute runs.
 */
package com.solletia.mmessanger;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

class OpenMessageTask extends AsyncTask<Void, Void, Boolean> {

    final Intent intent;
    final MessagesFragment fragment;

    OpenMessageTask(MessagesFragment f, Intent i)
    {
        this.fragment = f;
        this.intent = i;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        fragment.startActivity(intent);
        // Always returns null, so onPostExecute receives null and only logs.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        Log.d(MessagesFragment.TAG, "finished open message in background");
    }
}
