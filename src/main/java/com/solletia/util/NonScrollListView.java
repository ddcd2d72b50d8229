/*
 * A ListView that measures itself tall enough to lay out every row and pins its layout height to
 * that size, so all rows are shown at full height instead of scrolling inside the list.
 */
package com.solletia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollListView extends ListView {
    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

   @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

       // measure with the largest possible height so every item is shown
       int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
       // The shift keeps the size within the bits a MeasureSpec reserves for size, because its top
       // two bits hold the mode.
       super.onMeasure(widthMeasureSpec, expandSpec);

       ViewGroup.LayoutParams params = getLayoutParams();
       // Writing the measured height back makes later layout passes use the full content height.
       params.height = getMeasuredHeight();
   }
}
