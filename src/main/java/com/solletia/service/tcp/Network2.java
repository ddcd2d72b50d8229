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
 * Debounces ConnectivityManager callbacks into handleNetworkChangeEvent calls. The state fields
 * are static, so all instances share one debounce window and one last network.
 */
public class Network2 extends ConnectivityManager.NetworkCallback {
    private static final String TAG = Network2.class.getCanonicalName();
    private final Context mContext;
    private static long timestamp;
    private static boolean connectedState;
    private Timer timer;
    private static Network currentNetwork;

    public Network2(Context context) {
        mContext = context;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        Log.d("NETWORK", "NETWORK AVAILABLE");
        // currentNetwork is set after handleEvent, so the first network is always reported. It is
        // never cleared, even in onLost, so later networks are evaluated only through
        // onCapabilitiesChanged.
        if (currentNetwork == null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
            if (nc != null)
                handleEvent(network, isCapable(mContext, network, nc));
            currentNetwork = network;
        }
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        Log.d("NETWORK", "NETWORK LOST");
        handleEvent(network, false);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        Log.d("NETWORK", "EVENT EVENT");

        boolean newConnectedState = isCapable(mContext, network, networkCapabilities);
        Log.d("NETWORK", "CONNECTED: " + newConnectedState);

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

        // An event with the same state and network only refreshes the timestamp. It does not
        // cancel a pending timer.
        if (newConnectedState != connectedState || !network.equals(currentNetwork)) {
            // Example: timestamp starts at 0, so an event at t=0 fires at once. A change at t=2 s
            // is scheduled for t=7 s, and another at t=4 s cancels that and schedules t=9 s.
            // Delayed events run on the Timer thread, immediate ones on the callback thread.
            if ((timestamp + 5000) >= mNow) {
                // The difference between the current change event and the last is less 5 seconds:
                // i.e. we will track it but not handle net-change events, we reset the timer

                Log.d("NETWORK", "LESS THAN 5 SECONDS");
                if (timer != null)
                        timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.d("NETWORK", "HANDLE EVENT TIMER: " + newConnectedState);
                        // reset timer
                        timestamp = 0;
                        // fire the event after 5 seconds of stable connection
                        handleNetworkChangeEvent(newConnectedState);
                    }
                }, 5000);
            } else {
                // If the difference is more than 5 seconds from the last event
                Log.d("NETWORK", "HANDLE EVENT IMMEDIATE: " + newConnectedState);
                handleNetworkChangeEvent(newConnectedState);
            }
        }
        // update timestamp of last event
        timestamp = System.currentTimeMillis();
        connectedState = newConnectedState;
    }

    public void shutdown() {
        // Drops a pending delayed event. The shared state is left as it is.
        if (timer != null)
            timer.cancel();
    }

    public static boolean isCapable(Context context, Network network, NetworkCapabilities networkCapabilities) {
        boolean hasWiFi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        boolean hasCellular = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return hasWiFi || hasCellular && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        // Before API 23, a connected NetworkInfo is required instead of validation.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(network);
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && (hasWiFi || hasCellular);
    }
}
