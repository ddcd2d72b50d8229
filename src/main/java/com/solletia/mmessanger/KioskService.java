/*
 * Runs a background loop that checks, about once per second, whether kiosk mode is on in the
 * app-type preferences and whether the app is in the background. If both are true and the device
 * is not locked, it brings MainActivity to the front. onStartCommand starts at most one loop
 * thread at a time. onDestroy clears the running flag, so the loop ends after its current pass and
 * then calls stopSelf.
 */
package com.solletia.mmessanger;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.solletia.util.Foreground;

import java.util.concurrent.TimeUnit;

public class KioskService extends Service
{
    private static final String TAG = "KioskService";
    /**
     * 1000 ms pause between kiosk checks.
     */
    private static final long INTERVAL = TimeUnit.MILLISECONDS.toMillis(1000); //in miliseconds

    private Thread thread       = null;
    private Context context      = null;
    /**
     * volatile so the loop thread sees the false that onDestroy writes on the main thread.
     */
    private volatile boolean running     = false;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(TAG, "Starting service 'KioskService'");
        // A repeated start while the loop thread is alive returns without starting a second
        // thread.
        if (thread != null && thread.isAlive())
        {
            return START_NOT_STICKY;
        }
        running = true;
        context = this;

        // Start a thread to keep checking if we're in the background - and if so
        // restore the app (start the activity)
        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                do
                {
                    handleKioskMode();
                    try
                    {
                        Thread.sleep(INTERVAL);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt only cuts the sleep short; the loop keeps going while
                        // running is true.
                        Log.i(TAG,"Thread interrupted: 'KioskService'");
                    }

                } while (running);

                stopSelf();
            }
        });

        thread.start();

        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy()
    {
        Log.i(TAG, "Stopping service 'KioskService'");
        running = false;

        super.onDestroy();
    }


    private void handleKioskMode()
    {
        // If app is in 'kiosk mode' and we're in the background ...
        if (isKioskModeActive(this) && isInBackground())
        {
            KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // While the keyguard restricts input, the app is not brought forward; the next pass
            // checks again.
            if( myKM.inKeyguardRestrictedInputMode())
            {
                //Do nothing if the phone is locked
                Log.d(TAG, "locked so ignoring");
            }
            else
            {
                Log.d(TAG, "locked so ignoring - NOT");
                //It is not locked - restore the app.
                restoreApp();
            }
        }
    }


    private boolean isInBackground()
    {
        boolean result;
        try
        {
            result = Foreground.get(getApplication()).isBackground();
        }
        catch (Exception anyError)
        {
            // Any failure to read the foreground state counts as background, so the app is
            // restored when kiosk mode is on.
            result = true;
        }
        return result;
    }


    private void restoreApp()
    {
        // Restart activity
        Intent i = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }


    public boolean isKioskModeActive(final Context context)
    {
        SharedPreferences sharedPreferences = AppContext.getInstance().getAppTypeSharedPreferences();
        return sharedPreferences.getBoolean("pref_kiosk_mode", false);
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind, so the service can only be started.
        return null;
    }
}
