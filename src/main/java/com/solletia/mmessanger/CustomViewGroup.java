package com.solletia.mmessanger;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * Lays out no children and claims every touch event, so touches inside its bounds reach nothing
 * else.
 */
class CustomViewGroup extends ViewGroup {

    public CustomViewGroup(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //Do nothing
    }

    //Intercepts every touch event so child views never receive it
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.v("customViewGroup", "**********Intercepted");
        return  true;
    }
}
