/*
 * Adapts parallel lists of item strings and drawable resource IDs for a dialog list. The base
 * ArrayAdapter inflates the platform select_dialog_item row and fills its text, then getView
 * places the drawable at the same index to the left of that text with 12dp spacing.
 */
package com.solletia.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * An ArrayAdapter for dialog items that shows an icon to the left of each item's text.
 */

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    private List<Integer> images;

    public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> images) {
        super(context, android.R.layout.select_dialog_item, items);
        this.images = images;
    }

    public ArrayAdapterWithIcon(Context context, String[] items, Integer[] images) {
        super(context, android.R.layout.select_dialog_item, items);
        this.images = Arrays.asList(images);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        TextView textView = (TextView) view.findViewById(android.R.id.text1);

        // add image to dialog item
        int iconResource = images.get(position);
        // The images list needs at least position+1 entries or get throws; the three zeros leave
        // the top, right and bottom without a drawable.
        textView.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, 0, 0);

        // 12 dp is converted to pixels for the current screen density, e.g. 24 px at density 2.0.
        textView.setCompoundDrawablePadding(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));

        return view;
    }
}
