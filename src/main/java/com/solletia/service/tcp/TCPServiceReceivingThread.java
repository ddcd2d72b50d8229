/*
 * Runs the handling of one received SecurePacket on its own thread. The constructor stores the
 * packet and callback and starts the thread at once, and run passes the packet to the callback a
 * single time.
 */
package com.solletia.service.tcp;

import com.solletia.service.tcp.datagram.SecurePacket;

public class TCPServiceReceivingThread extends Thread {

    public interface IReceivingModuleThreadCallBack {
        void onMessageReceived(SecurePacket packet);
    }

    private SecurePacket packet;
    private IReceivingModuleThreadCallBack callback;

    public TCPServiceReceivingThread(SecurePacket packet, IReceivingModuleThreadCallBack callback) {
        this.callback = callback;
        this.packet = packet;
        this.start();
    }

    @Override
    public void run() {
        this.callback.onMessageReceived(packet);
    }

}
