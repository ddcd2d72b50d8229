/*
 * Fetches a plain-text version list over HTTP on a worker thread and records whether it names a
 * newer build. Lines are read in pairs of version then file name, and only the last pair counts.
 * Its version is compared against 41, and the outcome goes to the UPDATE_AVAILABLE config,
 * SettingsFragment.updateFileName, Util.fileName and the caller's one-element array. When
 * showToast is set, a centred toast then reports the result on the UI thread.
 */
package com.solletia.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.solletia.appearcrew.R;
import com.solletia.mmessanger.SettingsFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

class UpdateCheckTask extends AsyncTask<Void, Void, Boolean> {

	final String urlString;
	/**
	 * One-element array supplied by the caller; slot 0 is overwritten with the outcome of the
	 * check.
	 */
	final boolean[] retVal;
	final boolean showToast;
	final Context context;

	UpdateCheckTask(String urlString, boolean[] retVal, boolean showToast, Context context) {
		super();
		this.urlString = urlString;
		this.retVal = retVal;
		this.showToast = showToast;
		this.context = context;
	}

	protected void onPreExecute() {
	};

	protected Boolean doInBackground(Void... params) {
		try {
			URL url = new URL(urlString);
			Log.d("Util", "DDA check update " + url.toString());
			String line = "";
			String version = "";
			Util.fileName = "";
			try (BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()))) {
				// each entry is a version line followed by a file name line
				while ((line = br.readLine()) != null) {
					version = line;
					Log.d("Util", "DDA v " + version);
					// A version line with no line after it leaves Util.fileName null.
					Util.fileName = br.readLine();
					Log.d("Util", "DDA f " + Util.fileName);
				}
			}

			if (version != null && !version.isEmpty()) {
				// A non-numeric version throws here and is caught below, so the config is left
				// untouched and false is returned.
				if (Integer.parseInt(version) > 41) {
					Log.d("Util", "New update available");
					retVal[0] = true;
					Log.d("Util", "Putting in db " + Util.fileName);
					DbUtil.getDbUtil().setConfig("UPDATE_AVAILABLE", "true");
					SettingsFragment.updateFileName=Util.fileName;
				} else {
					DbUtil.getDbUtil().setConfig("UPDATE_AVAILABLE", "false");
					SettingsFragment.updateFileName="";
					retVal[0] = false;
				}
			} else {
				retVal[0] = false;
			}

			return retVal[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	protected void onPostExecute(Boolean result) {
		Log.d("Util", "onPost: " + result);
		if (showToast) {
			String toastString = (result) ? context.getString(R.string.update_avilable)
					: context.getString(R.string.uptodate);
			Toast toast = Toast.makeText(context, toastString, Toast.LENGTH_LONG);
			// Setting toast in center of the screen
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}

	}
}
