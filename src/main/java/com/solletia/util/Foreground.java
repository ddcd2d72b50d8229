package com.solletia.util;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.solletia.mmessanger.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Tracks whether the application is in the foreground or the background via the activity lifecycle callbacks.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "com.solletia.util.Foreground";
    /**
     * Milliseconds a paused activity waits before the app counts as background, giving the next
     * activity time to resume and cancel the check.
     */
    public static final long CHECK_DELAY = 2000;

    private static Foreground instance;

    private boolean foreground;
    private Activity current;
    private final Handler handler = new Handler();
    private Runnable check;

    /** @param application Your android Application instance. Call this in the onCreate of YourApplication class.
     * @return An initialised Foreground Singleton */
    public static Foreground init(Application application){
        // Registers only once. Later calls return the existing instance and ignore the application
        // passed in.
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }


    /** @param application Your android Application instance.
     * @return The already initialised Foreground instance. */
    public static Foreground get(Application application){
        if (instance == null){
            init(application);
        }
        return instance;
    }


    public static Foreground get() {
        // The no-argument form cannot register callbacks, so it fails until init or
        // get(Application) has run once.
        if (instance == null) throw new IllegalStateException("Foreground is not initialised - first invocation must use parameterised init/get");

            return instance;
        }

    /** @return true if the application is in the foreground. */

    public boolean isForeground(){
        Log.d(TAG, "isForeground " + foreground);
        return foreground;
    }
    /** @return true if the application is in the background.
     * *  Simple shorthand for ! isForeground() */

    public boolean isBackground(){
        boolean result = ! isForeground();
        Log.d(TAG, "isBackground " + result);
        return result;
    }


    @Override
    public void onActivityResumed(final Activity activity) {
        Log.d(TAG, "onActivityResumed " + activity.getLocalClassName());
        // cancel if already existed
        startActivity(activity);
    }



    @Override
    public void onActivityStarted(final Activity activity) {
        Log.d(TAG, "onActivityStarted " + activity.getLocalClassName());
        startActivity(activity);
    }



    /**
     * Called from both onActivityStarted and onActivityResumed. The second call finds foreground
     * already true, so the login screen is started only once per return to the foreground.
     */
    private void startActivity(Activity activity) {
        current = activity;
        // Cancels a pending background check, so moving between activities within CHECK_DELAY
        // never counts as going to the background.
        if (check != null) handler.removeCallbacks(check);
        // A configuration change such as rotation does not count as coming to the foreground.
        if (!foreground && activity != null && !activity.isChangingConfigurations()){
            foreground = true;
            Log.d(TAG, "became foreground");
            MainActivity mainActivity = MainActivity.getInstance();
            mainActivity.startLoginScreen();
        }

        else
            Log.d(TAG, "still foreground");
    }


    @Override
    public void onActivityPaused(final Activity activity) {
        Log.d(TAG, "onActivityPaused " + activity.getLocalClassName());
        // setup the check
        if (! activity.isChangingConfigurations()) {

            // Weak so the delayed check does not keep a finished activity alive; a collected
            // activity yields null and is ignored.
            final WeakReference<Activity> wr = new WeakReference<>(activity);
            // Kept in check so a later start, resume or stop can cancel it.
            handler.postDelayed( check = () -> onActivityCeased(wr.get()), CHECK_DELAY);
        } }

    @Override
    public void onActivityStopped(final Activity activity) {
        Log.d(TAG, "onActivityStopped " + activity.getLocalClassName());
        if (activity == null) return;

        // MainActivity is left to the delayed check posted in onActivityPaused
        if (activity instanceof MainActivity) return;

        // Decide right away instead of waiting for the delayed check.
        if (check != null) handler.removeCallbacks(check);
        onActivityCeased(activity);
    }

     private void onActivityCeased(Activity activity) {
        Log.d(TAG, "onActivityCeased");
        // We check if the activity that ceased is still the current one
        if (foreground) {
            // Only the most recently started or resumed activity can send the app to the
            // background; if another activity has taken over, current differs and nothing changes.
            if ((activity == current) && activity != null && !activity.isChangingConfigurations()) {
                foreground = false;
                Log.d(TAG, "went background");
                // Only notified on API 23 and above.
                if (Build.VERSION.SDK_INT >= 23) {
                    MainActivity mainActivity = MainActivity.getInstance();
                    mainActivity.androidMGoingBackground();
                }
            } else Log.d(TAG, "still foreground");
        } else Log.d(TAG, "still background");
    }



    @Override
    public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {}
    @Override
    public void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {}
    @Override
    public void onActivityDestroyed(final Activity activity) {}
}
