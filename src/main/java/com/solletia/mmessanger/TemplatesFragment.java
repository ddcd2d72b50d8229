/*
 * Lists templates and lets the user add, edit or delete the local ones, while templates from the
 * server only produce a toast. Adding from the menu and tapping a row both open
 * EditTemplateActivity for a result, and the request code tells onActivityResult whether to insert
 * or replace the returned template. Long-pressing a row asks for confirmation before deleting it.
 * In demo mode no adapter is set, so the list stays empty and results are ignored.
 */
package com.solletia.mmessanger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.solletia.model.Template;
import com.solletia.model.TemplatesListAdapter;
import com.solletia.util.DbUtil;

import java.util.Collections;

public class TemplatesFragment extends Fragment {

	private static final String TAG = "TemplateFrag";

	private TemplatesListAdapter adapter;
	private ListView listViewTemplate;
	/**
	 * These request codes let onActivityResult tell a new template apart from an edited one.
	 */
	private static final int CREATE_TEMPLATE_REQ = 888;
	private static final int EDIT_TEMPLATE_REQ = 989;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "in on create template");

		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (ServiceSMAP.getService() != null) {
			ServiceSMAP.getService().stopPlayingAudio(true, true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.template_list_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_add_new_template:
				Intent templateIntent = new Intent(getActivity(), EditTemplateActivity.class);
				startActivityForResult(templateIntent, CREATE_TEMPLATE_REQ);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.template_list_layout, container, false);
		
		listViewTemplate = (ListView) rootView.findViewById(R.id.listViewTemplate);

		if(!SettingsFragment.demoMode){
			adapter = new TemplatesListAdapter();
			adapter.setRows(ServiceSMAP.getService().getTemplates());
			listViewTemplate.setAdapter(adapter);
			listViewTemplate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Could have a switch here if there were more views with click events.
					if (view.getId() == R.id.templateRowId) {
						Template t = (Template) parent.getItemAtPosition(position);
						// Server templates cannot be edited here and only produce a toast.
						if (t.isFromServer()) {
							MainActivity.getInstance().showToast(R.string.server_template);
						} else {
							// Create a new intent
							Intent templateIntent = new Intent(getActivity(), EditTemplateActivity.class);
							// Add the object
							templateIntent.putExtra("template", t);
							// The template goes out under the key template, and onActivityResult
							// reads the result back under the same key.
							startActivityForResult(templateIntent, EDIT_TEMPLATE_REQ);
						}

					}
				}
			});

			listViewTemplate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					if (parent.getItemAtPosition(position) instanceof Template) {
						Template i = (Template) parent.getItemAtPosition(position);
						if (i.isFromServer()) {
							MainActivity.getInstance().showToast(R.string.server_template);
						} else {
							showDeleteDialog(i);
						}
					}
					// Returning true consumes the long press, so it does not also count as a
					// normal click.
					return true;
				}
			});

		}
		return rootView;
	}

	private void showDeleteDialog(final Template template) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.delete_template_dialog_title);
		alertDialogBuilder.setMessage(getActivity().getString(R.string.delete_template_dialog_message))
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteTemplate(template);
						dialog.cancel();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "No clicked");
						dialog.cancel();
					}
				});
							
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Deletes the template from the database first, then removes it from the adapter rows on the
	 * UI thread, matching the row through Template.equals.
	 */
	private void deleteTemplate(final Template template) {
		DbUtil.getDbUtil().deleteTemplate(template.getTemplateID());

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.getRows().remove(template);
				adapter.notifyDataSetChanged();
			}
		});
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "We got result and result code: " + requestCode);

	    if (resultCode == Activity.RESULT_OK) {
			Log.d(TAG, "results OK");
			Bundle extra = data.getExtras();
			if(extra != null && adapter != null){
				Log.d(TAG, "extra is not null");
				Template t = extra.getParcelable("template");
				if (requestCode == EDIT_TEMPLATE_REQ){
					// The returned template is matched through Template.equals, replaced at the
					// same index, saved to the database and the rows re-sorted. If no match is
					// found (-1), nothing is saved or shown.
					int index = adapter.getRows().indexOf(t);
					if(index != -1){
						adapter.getRows().remove(index);
						adapter.getRows().add(index, t);
						DbUtil.getDbUtil().updateTemplate(t);
						Collections.sort(adapter.getRows());
					}
				}
				else if(requestCode == CREATE_TEMPLATE_REQ){
					// A new template is only added to the rows here, which are then sorted by
					// Template's natural ordering.
					adapter.getRows().add(t);
					Collections.sort(adapter.getRows());
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});

			}
		} else if(resultCode == Activity.RESULT_CANCELED) {
			Log.w(TAG, "result canceled");
	    }
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reloads all templates from the service and refreshes the list. Any exception is logged and
	 * the method returns.
	 */
	public void updateTemplates() {
		Log.d(TAG, "updateTemplates");
		try {
			adapter.setRows(ServiceSMAP.getService().getTemplates());
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		} catch(Exception e){
			Log.e(TAG, "we had an error ");
			e.printStackTrace();
		}
	}

}
