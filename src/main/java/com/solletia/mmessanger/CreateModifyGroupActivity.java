/*
 * Edits a personal group's name and member list, then sends it to the server as XML. When started
 * with a group extra it fills in the name and members from that group; otherwise it builds a new
 * group. Members live in a shared static list that is re-sorted and redisplayed each time the
 * window regains focus, so changes made to it while the window lacked focus show up on return.
 * Long-clicking a member asks for confirmation before removing it, and saving checks the name,
 * serializes the list and finishes.
 */
package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solletia.model.PersonalGroup;
import com.solletia.model.Row;
import com.solletia.model.Team;
import com.solletia.model.User;
import com.solletia.service.tcp.TCPConnectionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CreateModifyGroupActivity extends AppCompatActivity {

	/**
	 * Public and static, so other classes can reach it and it outlives this instance; onCreate
	 * replaces it with an empty list, so members of an earlier group never carry over.
	 */
	public static ArrayList<Row> groupMembersMembersArrayList;
	private static final String TAG = "CreateModifyG";
	private TextView groupDisplayName;
	private ListView groupMembersListView;
	private PersonalGroup group = null;
	private ArrayAdapter adapter;


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && adapter != null) {
			// Sorting needs Row to be Comparable and runs on every focus gain, whether or not the
			// list changed.
			Collections.sort(groupMembersMembersArrayList);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_layout);
		if(AppContext.SECURE_FLAG_ENABLED)
		{
			//Disable Screenshots on this Activity
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayUseLogoEnabled(false);

		groupMembersMembersArrayList = null;
		groupMembersMembersArrayList = new ArrayList<Row>();

		groupDisplayName = (TextView) findViewById(R.id.groupDisplayNameTV);
		groupMembersListView = (ListView) findViewById(R.id.groupMembersListView);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A group extra means edit mode; without extras, group stays null and saveClicked
			// treats the group as new.
			group = extras.getParcelable("group");
			groupDisplayName.setText(group.getName());
			groupMembersMembersArrayList.addAll(group.getGroupMembers());
			Collections.sort(groupMembersMembersArrayList);
			bar.setTitle(R.string.edit_group);
		}

		// The adapter wraps the static list itself, so removals and sorting on that list appear
		// after notifyDataSetChanged.
		adapter = new ArrayAdapter(this,
				android.R.layout.simple_list_item_1,groupMembersMembersArrayList);
		groupMembersListView.setAdapter(adapter);

		groupMembersListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showDeleteDialog((Row)parent.getItemAtPosition(position));
				return true;
			}
		});
	}
	private void showDeleteDialog(final Row member) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String display_name = "";
		// A member is either a User or a Team; anything that is not a User is cast to Team.
		if (member instanceof User) {
			builder.setTitle(R.string.delete_user_dialog_title);
			display_name = ((User)member).getFirstName();
		}
		else {
			builder.setTitle(R.string.delete_team_dialog_title);
			display_name = ((Team)member).getName();
		}
		builder.setMessage(getString(R.string.delete_dialog_message,display_name))
	   			   .setCancelable(false)
	   			   .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	   			               public void onClick(DialogInterface di, int id) {

	   			            	   // Removal changes only the local list; nothing is sent to the
	   			            	   // server until saveClicked.
	   			            	   groupMembersMembersArrayList.remove(member);
	   			            	   adapter.notifyDataSetChanged();
	   			            	   di.cancel(); 
	   			               }
	   			               
	   			           })
	   			   .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	   					   @Override
	   					   public void onClick(DialogInterface di, int id) { di.cancel(); }
	   			           });

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.group, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			return true;
		case android.R.id.home:
			finish();
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void saveClicked(MenuItem item) {

		// A null group means the screen was opened without a group extra.
		boolean isNewGroup = (group == null ? true : false);
		final String groupName = String.valueOf(groupDisplayName.getText()).trim();
		// New groups are sent with group ID -1.
		Long groupID = (isNewGroup ? -1 : group.getId());


		// The name is trimmed first, so whitespace-only names are rejected too; the toast is shown
		// through MainActivity and skipped when no instance exists.
		if (groupName.isEmpty()) {
			if (MainActivity.getInstance() != null) {
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(MainActivity.getInstance(), getString(R.string.error_group_name_empty), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();

					}
				});
			}
			return;
		}

		//If this is a new group or the group names doesn't equal (ignorning case)
		//to the previous group
		if (isNewGroup || !group.getName().equalsIgnoreCase(groupName) ) {
			//Check that the group name we want to save
			//is not taken
			final List<Team> teams = ContactsFragment.getTeams();
			// The comparison ignores case: with an existing team named Sales, the name sales is
			// rejected. Keeping the old name in any casing skips this check.
			for (Team team :teams) {
				if (team.getName().equalsIgnoreCase(groupName)) {
					if (MainActivity.getInstance() != null) {
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(MainActivity.getInstance(), getString(R.string.error_group_name_taken), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();
							}
						});
					}
					return;
				}
			}
		}
		// For a new group "A&B" with user 7 and team 3: <personalGroup><Group GroupID="-1"
		// GroupName="A&amp;B" ><GroupMembers><contact userID="7" /><teamDetails TeamID="3"
		// /></GroupMembers></Group></personalGroup>. The name is escaped; the IDs are numeric.
		String xml = "<personalGroup><Group GroupID=\"" + groupID + "\" GroupName=\"" + TextUtils.htmlEncode(groupName) + "\" >";
		xml += "<GroupMembers>";
		String userLine = "";
		// Each member becomes one element, written in the list's current sorted order.
		for (Row member : groupMembersMembersArrayList) {
			if (member instanceof User) {
				userLine = "<contact userID=\"" + ((User)member).getUserID() + "\"" + " />";
			}
			else {
				userLine = "<teamDetails TeamID=\"" + ((Team)member).getId() + "\"" + " />";
			}
			xml += userLine;
		}
		xml += "</GroupMembers></Group></personalGroup>";

		// New groups go to sendMsg_addNewGroup, and existing ones go to sendMsg_UpdateGroup with
		// their own ID.
		if (isNewGroup) {
			TCPConnectionManager.getTcpManager().sendMsg_addNewGroup(xml);

		}
		else {
			TCPConnectionManager.getTcpManager().sendMsg_UpdateGroup(xml);
		}
		// Finishes right after sending, without waiting for a reply.
		finish();
	}
	public void addNewMemberClicked (View parentV){
		Log.i(TAG, "new clicked");
		startActivity(new Intent(this, ContactsAddActivity.class));
	}

	public void searchUserClicked(View view) {
		Intent intent = new Intent(this,SearchActivity.class);
		// Marks the search intent with a createGroup extra.
		intent.putExtra("createGroup","createGroup");
		startActivity(intent);
	}

}
