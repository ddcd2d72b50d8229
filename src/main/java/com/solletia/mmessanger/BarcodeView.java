package com.solletia.mmessanger;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

/**
 * The scanner's camera preview (zxing-android-embedded's BarcodeView) that also remembers whether
 * the torch is on, so the torch button can toggle it. The library keeps the torch setting across
 * pause/resume and re-applies it when the camera opens again, so the remembered value does too.
 */
public class BarcodeView extends com.journeyapps.barcodescanner.BarcodeView {

    private static final String TAG = "BarcodeView";

    private boolean torchOn;

    public BarcodeView(Context context) {
        super(context);
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTorch(boolean on) {
        super.setTorch(on);
        torchOn = on;
        Log.d(TAG, "torch " + on);
    }

    /** Whether the torch was last switched on. */
    public boolean getTorchOn() {
        return torchOn;
    }
}
