/*
 * Timer task that, when it fires on the timer's thread, finishes the SettingsActivity it was built
 * with and clears that activity's inactivityTimer field.
 */
package com.solletia.mmessanger;

import android.util.Log;

import java.util.TimerTask;

class InactivityTimerTask extends TimerTask {

    final SettingsActivity settingsActivity;

    InactivityTimerTask(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public void run() {
        Log.i(TAG, "closing settings due to inactivity");
        this.settingsActivity.finish();
        this.settingsActivity.inactivityTimer = null;
    }

    private static final String TAG = "SettingsActivity";
}
