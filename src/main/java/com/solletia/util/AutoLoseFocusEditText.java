package com.solletia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that clears its focus when the back key is released while the soft keyboard is shown
 */

public class AutoLoseFocusEditText extends AppCompatEditText {

    public AutoLoseFocusEditText(Context context) {
        super(context);
    }

    public AutoLoseFocusEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLoseFocusEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // When soft keyboard is shown, the user presses back: it will call priorly this method: if it is the case,
        // intercept the soft keyboard back event and automatically remove the focus of the EditText
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Only on key release, so a single back press clears focus once rather than on both
            // down and up.
            clearFocus();
        }

        // The event is passed on rather than consumed, so back still hides the keyboard as usual.
        return super.onKeyPreIme(keyCode, event);
    }

}
