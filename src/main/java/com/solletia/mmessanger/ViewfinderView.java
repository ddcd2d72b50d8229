package com.solletia.mmessanger;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The scanner's viewfinder overlay: zxing-android-embedded's ViewfinderView, placed in the app's
 * package so the layout and BarcodeFragment can name it there.
 */
public class ViewfinderView extends com.journeyapps.barcodescanner.ViewfinderView {

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
