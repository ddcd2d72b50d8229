package com.solletia.service.tcp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.solletia.mmessanger.AppContext;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Turns ConnectivityManager callbacks into debounced handleNetworkChangeEvent calls. The static
 * fields make every instance share one debounce window and one last network.
 */
public class NetworkHandler extends ConnectivityManager.NetworkCallback {
    private static final String TAG = NetworkHandler.class.getCanonicalName();
    private final Context mContext;
    private static long timestamp;
    private static boolean connectedState;
    private Timer timer;
    private static Network currentNetwork;

    public NetworkHandler(Context context) {
        mContext = context;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        Log.d(TAG, "NETWORK AVAILABLE");
        // Below API 24 every onAvailable is evaluated. From API 24 only the first one is, because
        // currentNetwork is never cleared, not even in onLost.
        if (currentNetwork == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
            if (nc != null)
                handleEvent(network, isCapable(mContext, network, nc));
            // Assigned after handleEvent, so the first network always differs from currentNetwork
            // and is reported.
            currentNetwork = network;
        }
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        Log.d(TAG, "NETWORK LOST");
        handleEvent(network, false);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        Log.d(TAG, "EVENT EVENT");

        boolean newConnectedState = isCapable(mContext, network, networkCapabilities);
        Log.d(TAG, "CONNECTED: " + newConnectedState);

        handleEvent(network, newConnectedState);
        currentNetwork = network;
    }

    public void handleNetworkChangeEvent(boolean newConnectedState) {
        /**
         * Override this
         */
    }

    /**
     * Handles monitoring and debouncing of network state events,
     * always fires an event if the state has changed and remains the same for at least 5 seconds.
     * @param newConnectedState set to true for connected, false for disconnected.
     */
    private void handleEvent(Network network, boolean newConnectedState) {
        long mNow = System.currentTimeMillis();

        // Events with unchanged state and network only refresh the timestamp and leave any pending
        // timer running.
        if (newConnectedState != connectedState || !network.equals(currentNetwork)) {
            // Example: with timestamp at 0 the first event fires immediately. A change 2 s later
            // is deferred to 7 s, and one at 4 s replaces it with 9 s. Deferred calls run on the
            // Timer thread, immediate ones on the callback thread.
            if ((timestamp + 5000) >= mNow) {
                // The difference between the current change event and the last is less 5 seconds:
                // i.e. we will track it but not handle net-change events, we reset the timer

                Log.d(TAG, "LESS THAN 5 SECONDS");
                if (timer != null)
                        timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.d(TAG, "HANDLE EVENT TIMER: " + newConnectedState);
                        // reset timer
                        timestamp = 0;
                        // fire the event after 5 seconds of stable connection
                        handleNetworkChangeEvent(newConnectedState);
                    }
                }, 5000);
            } else {
                // If the difference is more than 5 seconds from the last event
                Log.d(TAG, "HANDLE EVENT IMMEDIATE: " + newConnectedState);
                handleNetworkChangeEvent(newConnectedState);
            }
        }
        // update timestamp of last event
        timestamp = System.currentTimeMillis();
        connectedState = newConnectedState;
    }

    public void shutdown() {
        // Cancels a pending deferred event. Shared state is not reset.
        if (timer != null)
            timer.cancel();
    }

    public static boolean isCapable(Context context, Network network, NetworkCapabilities networkCapabilities) {
        boolean hasWiFi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        boolean hasCellular = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return hasWiFi || hasCellular && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        // Below API 23, a connected NetworkInfo is required in place of validation.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(network);
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && (hasWiFi || hasCellular);
    }
}
