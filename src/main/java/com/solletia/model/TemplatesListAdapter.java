/*
 * Supplies template rows to an Android list view. Each row is inflated fresh and shows the heading
 * and body text, shows the quick-reply label only for quick-reply templates, and shows a speech
 * icon when audio is present. setRows must be called before the view asks for a count.
 */
package com.solletia.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletia.appearcrew.R;

import java.util.ArrayList;
import java.util.List;

public class TemplatesListAdapter extends BaseAdapter{
	private List<Template> rows;

	public void setRows(ArrayList<Template> rows) {
		this.rows = rows;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Template getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types are declared, but every position reports type 0, so getView only ever
		// takes its first branch.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int type = getItemViewType(position);
		Template template;
		if (type == 0) {

			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A null entry in the list yields a null view.
			if (getItem(position) != null) {
				template = rows.get(position);
				
				// Because the row is always freshly inflated, the label and icon start from the
				// layout's defaults and only the listed changes are applied.
				convertView = inflater.inflate(R.layout.template_row_layout, parent, false);
				
				TextView headingTV = (TextView) convertView.findViewById(R.id.headingTextTemplateRow);
				TextView textTV = (TextView) convertView.findViewById(R.id.textTemplateRow);
				TextView quickReplyTV = (TextView) convertView.findViewById(R.id.quickReplyTemplateRow);
				ImageView speechIcon = (ImageView) convertView.findViewById(R.id.speechIconTemplateRow);
				
				headingTV.setText(template.getHeading());
				textTV.setText(template.getContentText());
				
				if(!template.isQuickReply())
					quickReplyTV.setVisibility(View.GONE);
				
				// Any non-null array shows the icon, even an empty one.
				if(template.getAudioInBytes() != null)
					speechIcon.setVisibility(View.VISIBLE);

				return convertView;

			}
			return null;
		}
		return convertView;
	}

	/**
	 * Inserts at the top without notifying the list view.
	 */
	public void addMessage(Template template){
		rows.add(0,template);
	}
	public List<Template> getRows(){
		return rows;
	}
	

}
