package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

/**
 * Helper class for use in encapsulating the supervision of the screen lock/unlock
 * broadcasts, along with a convenient method to make a determination on whether
 * the screen is on or off.
 * <p/>
 * Developers can derive from this class and override the desired methods.
 */
public class ScreenReceiver extends BroadcastReceiver {
    boolean screenOn = true;

    /**
     * Invoked when the screen is turned Off.
     */
    protected void onScreenOff() {
    }

    /**
     * Invoked when the screen is turned On.
     */
    protected void onScreenOn() {
    }

    /**
     * Returns true if the screen is on.
     *
     */
    public final boolean isScreenOn() {
        if (android.os.Build.VERSION.SDK_INT < 23) {
            return screenOn;
        } else {
            PowerManager myPM = (PowerManager) AppContext.getInstance().getSystemService(Context.POWER_SERVICE);
            return myPM.isInteractive() || screenOn;
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            if (TabActivity.getTabActivity() != null) {
                Log.d("TabActivity", "UNLOCK RECEIVER USER PRESENT");
                TabActivity.getTabActivity().onScreenLockStateChanged();
            }
            onUserPresent();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOn = false;
            if (TabActivity.getTabActivity() != null) {
                Log.d("TabActivity", "UNLOCK RECEIVER SCREEN OFF");
                TabActivity.getTabActivity().onScreenLockStateChanged();
            }
            onScreenOff();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOn = true;
            if (TabActivity.getTabActivity() != null) {
                Log.d("TabActivity", "UNLOCK RECEIVER SCREEN ON");
                TabActivity.getTabActivity().onScreenLockStateChanged();
            }
            onScreenOn();
        }
    }

    /**
     * Invoked when UserPresent is received. This is when screen is turned On but not locked
     */
    protected void onUserPresent() {
    }
}
