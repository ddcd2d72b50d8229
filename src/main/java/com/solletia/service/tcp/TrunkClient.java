/*
 * Opens a fresh socket only when the network is flagged available and the host and port pass a
 * reachability check, then runs the base reading loop; otherwise, or on any error, it closes at
 * once.
 */
package com.solletia.service.tcp;

import android.util.Log;

import com.solletia.util.Util;

import java.net.Socket;

public class TrunkClient extends Trunk {

    public TrunkClient(ITrunkCallBack ml, String ip, int port, boolean networkAvailable) {
        super(ml, ip, port, networkAvailable);
    }

    @Override
    public void run() {
        try {
            boolean reachable = isNetworkAvailable() && Util.isUrlReachable(getIP(), getPort());
            Log.i("TrunkClient", "IP: " + getIP() + " Port: " + getPort() + " reachable: " + reachable);
            if (reachable) {
                super.setSocket(new Socket(getIP(), getPort()));
                super.run();
            } else {
                close();
            }
        } catch (Exception e) {
            close();
        }
    }

    @Override
    public void close() {
        // Skips the base close when the trunk is already done.
        if (!super.isDone()) {
            super.close();
        }
    }
}
