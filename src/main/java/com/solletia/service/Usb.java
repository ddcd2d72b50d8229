package com.solletia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcast receiver that only logs one line under tag "USB" for any intent it receives, without
 * reading it.
 */
public class Usb extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("USB","Usb connectivity change");
    }
}
