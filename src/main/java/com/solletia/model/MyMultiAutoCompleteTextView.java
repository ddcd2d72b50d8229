/*
 * A token-entry text field built on the tokenautocomplete library. Each chosen object is shown as
 * a chip inflated from the contact_token layout and labelled with its toString text. Typed text
 * that matches no object becomes an empty User.
 */
package com.solletia.model;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solletia.appearcrew.R;
import com.tokenautocomplete.TokenCompleteTextView;

public class MyMultiAutoCompleteTextView extends TokenCompleteTextView{
	private final static String TAG = "AutoComp";
	
	public MyMultiAutoCompleteTextView(Context context) {
		super(context);
	}

	public MyMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected View getViewForObject(Object object) {
		// The chip is inflated against the field's parent without being attached. Its label is
		// object.toString(), which for a User is the display name.
		LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout)l.inflate(R.layout.contact_token, (ViewGroup)getParent(), false);   
        ((TextView)view.findViewById(R.id.name)).setText(object.toString());
        return view;
	}

	@Override
	protected Object defaultObject(String completionText) {
		Log.i(TAG, "In defaultObject "+completionText);
		return new User();
	}

}
