/*
 * An AsyncTask that calls the fragment's startActivity with the stored intent from its background
 * method and returns null. Afterwards onPostExecute, on the main thread, logs completion under the
 * fragment's tag.
 */
package com.solletia.mmessanger;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

class OpenMessageTask extends AsyncTask<Void, Void, Boolean> {

    final Intent intent;
    final MessagesFragmentSupportFull fragment;

    OpenMessageTask(MessagesFragmentSupportFull fragment, Intent intent) {
        super();
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        fragment.startActivity(this.intent);
        return null;
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        Log.d(MessagesFragmentSupportFull.TAG, "finished open message in background");
    }
}
