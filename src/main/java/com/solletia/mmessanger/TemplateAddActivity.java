/*
 * Lists the templates held by the running ServiceSMAP service, hands the tapped one to the open
 * NewMessageActivity and then closes itself. The Up button also closes it, and FLAG_SECURE keeps
 * the window contents out of screenshots and non-secure displays.
 */
package com.solletia.mmessanger;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solletia.model.Template;
import com.solletia.model.TemplatesListAdapter;

public class TemplateAddActivity extends AppCompatActivity {

	private TemplatesListAdapter adapter;
	private ListView listViewTemplate;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_list_layout);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
				
		// Initial display for first entry to page
		displayTemplates();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Handle action bar item clicks here; Home/Up closes the activity.
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			 finish();
	    }
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a fresh adapter from the service's template list on each call. A tap on a view that
	 * is not a template row does nothing.
	 */
	public void displayTemplates() {
		listViewTemplate = (ListView) findViewById(R.id.listViewTemplate);
		adapter = new TemplatesListAdapter();
		adapter.setRows(ServiceSMAP.getService().getTemplates());
		listViewTemplate.setAdapter(adapter);
		listViewTemplate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Could have a switch here if there were more views with click events.
				if (view.getId() == R.id.templateRowId) {
					Template t = (Template) parent.getItemAtPosition(position);
					// With no NewMessageActivity instance the choice is dropped, but the activity
					// still finishes.
					if(NewMessageActivity.getNewMessageActivity() != null){
						NewMessageActivity.getNewMessageActivity().setTemplate(t);
					}
					finish();
				}
			}
		});
		
	}

	
}
