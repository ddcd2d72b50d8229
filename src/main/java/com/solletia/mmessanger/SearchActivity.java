/*
 * Lets the user search for users or for teams through requests sent by TCPConnectionManager, with
 * the mode and layout picked from the launching intent's extras in onCreate. Query text changes
 * and submits call search. Results come back through setUserSearchList or setTeamSearchList, which
 * sort them and run displaySearchResults on the UI thread. That method rebuilds the row list with
 * a section header before each new first letter, recording every section's letter, header row and
 * last row. updateList turns those records into a letter column beside the list; touching the
 * column maps the touch height to a section and scrolls to its header, while tapping an entry
 * opens an add or new-message dialog or, in group mode, adds the user to the group member list.
 */
package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solletia.model.AlphabetListAdapter;
import com.solletia.model.Row;
import com.solletia.model.Team;
import com.solletia.model.User;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
	private static final String TAG = "SearchActivity";

	private SearchView mSearchView;

	/**
	 * True for user search, false for team search; onCreate forces it true whenever the
	 * createGroup extra is present.
	 */
	boolean isSearchUsers;
	/**
	 * Value of the createGroup extra; when non-null, tapping a user adds them to the group member
	 * list instead of opening a dialog.
	 */
	private String searchForPersonalGroups;

	private ListView listViewUsers;
	/**
	 * Header rows and result rows interleaved in display order, rebuilt from scratch by each
	 * displaySearchResults call.
	 */
	private static ArrayList<Row> rows;
	private ArrayList<User> users;
	private AlphabetListAdapter adapter;


	private ListView listViewTeams;
	private ArrayList<Team> teams;


	/**
	 * One entry per section, each {letter, row index of its header, row index of its last item};
	 * alphabetTeams has the same layout.
	 */
	private List<Object[]> alphabetUsers;
	/**
	 * Maps a section letter to the row index of its header, used by displayListItem to scroll the
	 * list.
	 */
	private HashMap<String, Integer> sectionsUsers;
	private List<Object[]> alphabetTeams;
	private HashMap<String, Integer> sectionsTeams;

	private GestureDetector gestureDetector;
	/**
	 * Last touch coordinates on the side index, written by the touch listener and shifted by
	 * SideIndexGestureListener.
	 */
	private static float sideIndexX;
	private static float sideIndexY;

	private int sideIndexHeight;
	/**
	 * Number of sections in the current index; displayListItem divides the column height by it.
	 */
	private int indexListSize;

	/**
	 * Static handle to the live instance, set in onCreate, cleared in onDestroy and returned by
	 * getSearchActivity.
	 */
	private static SearchActivity searchActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppContext.SECURE_FLAG_ENABLED)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);


		// The layout and title are only set when extras are present; the "search" flag picks
		// users, otherwise teams.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			isSearchUsers = extras.getBoolean("search");
			searchForPersonalGroups = extras.getString("createGroup");
			Log.i(TAG, "OnCreate " + searchForPersonalGroups);

			// A group-building launch always searches users, whatever the search flag says.
			if (searchForPersonalGroups != null) {
				isSearchUsers = true;
			}

			if (isSearchUsers) {
				setContentView(R.layout.list_plus_side_bar_users);
				setTitle(R.string.search_users_title);
			} else {
				setContentView(R.layout.list_plus_side_bar_teams);
				setTitle(R.string.search_teams_title);
			}

		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		searchActivity = this;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search, menu);
		MenuItem item = menu.findItem(R.id.search);

		Log.d(TAG, "in setupSearchView X");
		// The action view must be read before setupSearchView, which registers this activity as
		// its query listener.
		mSearchView = (SearchView) item.getActionView();


		setupSearchView(item);
		mSearchView.setFocusable(true);
		// Opens the field expanded, drops the focus it gained and then asks for focus as if
		// touched.
		mSearchView.setIconified(false);
		mSearchView.clearFocus();
		mSearchView.requestFocusFromTouch();
		return true;
	}


	private void setupSearchView(MenuItem searchMenuItem) {
		Log.d(TAG, "in setupSearchView 1");

		searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		Log.d(TAG, "in setupSearchView 2");

		// Expanding the item here shows the search field right away instead of a collapsed icon.
		searchMenuItem.expandActionView();
		Log.d(TAG, "in setupSearchView 3");

		mSearchView.setOnQueryTextListener(this);
		Log.d(TAG, "in setupSearchView 4");

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// The settings item is consumed without doing anything.
			case R.id.action_settings:
				return true;
			// Up closes the search screen; the call still falls through to the superclass handler.
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void searchClicked(MenuItem mi) {
		Log.i(TAG, "search on top clicked");

	}


	@Override
	public boolean onQueryTextSubmit(String query) {
		Log.i(TAG, "submitted a search: " + query);
		search(query);
		return true;
	}


	@Override
	public boolean onQueryTextChange(String query) {
		Log.d(TAG, query);

		// Every keystroke can send a request, so a minimum length applies: 3 characters on
		// normal-or-smaller screens while the service is running, otherwise 2. For example, "ab"
		// is sent on a large tablet but not on a phone.
		if (ServiceSMAP.getService() != null && Util.screenSize() <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {

			if (query.length() >= 3) {
				search(query);
			}
		} else {

			if (query.length() >= 2)
				search(query);
		}

		return true;
	}

	/**
	 * Nothing is filtered locally; the query goes out over the TCP connection and matches return
	 * through setUserSearchList or setTeamSearchList.
	 */
	public void search(String query) {
		if (isSearchUsers) {
			TCPConnectionManager.getTcpManager().sendMsg_request_search_users(query);
		} else {
			TCPConnectionManager.getTcpManager().sendMsg_request_search_teams(query);
		}
	}


	/**
	 * After this, getSearchActivity returns null.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		searchActivity = null;
	}

	public static SearchActivity getSearchActivity() {
		return searchActivity;
	}

	/**
	 * Delivers user results; the list assignment and redraw are posted with runOnUiThread, so this
	 * can be invoked from a non-UI thread.
	 */
	public void setUserSearchList(final ArrayList<User> arrayList) {
		// Despite its name this holds screenHeightDp; the keyboard is hidden only for a non-empty
		// result on a normal-or-smaller screen under 600dp tall while the service is running.
		final int orientation = getResources().getConfiguration().screenHeightDp;
		if (arrayList.size() != 0 && ServiceSMAP.getService() != null && Util.screenSize() <= Configuration.SCREENLAYOUT_SIZE_NORMAL && orientation < 600)
			hideKeyboard();
		// Sorts by the elements' natural order; displaySearchResults walks the list in this order
		// and starts a new section each time the first letter changes.
		Collections.sort(arrayList);

		// Assigned on the UI thread so displaySearchResults reads one list throughout.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				users = arrayList;
				displaySearchResults();
			}
		});
	}

	public void setTeamSearchList(final ArrayList<Team> arrayList) {
		final int orientation = getResources().getConfiguration().screenHeightDp;
		if (arrayList.size() != 0 && ServiceSMAP.getService() != null && Util.screenSize() <= Configuration.SCREENLAYOUT_SIZE_NORMAL && orientation < 600)
			hideKeyboard();
		Collections.sort(arrayList);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				teams = arrayList;
				displaySearchResults();
			}
		});
	}

	/**
	 * Uses the window token of the currently focused view to dismiss the soft keyboard.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

	}

	public void displaySearchResults() {
		Log.i(TAG, "In display search results");
		// Fresh adapter and index structures on each call, so nothing from an earlier result set
		// survives.
		adapter = new AlphabetListAdapter();
		alphabetUsers = new ArrayList<Object[]>();
		alphabetTeams = new ArrayList<Object[]>();
		sectionsUsers = new HashMap<String, Integer>();
		sectionsTeams = new HashMap<String, Integer>();
		String toastString = "";
		int duration = Toast.LENGTH_SHORT;
		// The toast reports the result count: singular text for one, a formatted count for more,
		// and a longer "no match" toast for zero.
		if (isSearchUsers) {
			listViewUsers = (ListView) findViewById(R.id.myListViewUsers);

			int size = users.size();

			if (size != 0) {
				if (size == 1)
					toastString = getString(R.string.search_1_user);
				else
					toastString = String.format(getResources().getString(R.string.search_x_users), size);

			} else {
				duration = Toast.LENGTH_LONG;
				toastString = getString(R.string.search_no_match);
			}

		} else {
			listViewTeams = (ListView) findViewById(R.id.myListViewTeams);
			int size = teams.size();

			if (size != 0) {
				if (size == 1)
					toastString = getString(R.string.search_1_team);
				else
					toastString = String.format(getResources().getString(R.string.search_x_teams), size);

			} else {
				duration = Toast.LENGTH_LONG;
				toastString = getString(R.string.search_no_match);

			}
		}
		Toast mtoast = Toast.makeText(this, toastString, duration);
		mtoast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		mtoast.show();

		gestureDetector = new GestureDetector(this, new SideIndexGestureListener());
		rows = new ArrayList<Row>();
		String section = null;
		String current = null;
		int ctr = 0;
		// Matched against a one-character section key, so any leading digit files the entry under
		// "#".
		Pattern pattern = Pattern.compile("[0-9]");


		if (isSearchUsers) {
			int listLength = users.size();
			// Example with Adams, Allen, Brown: Adams adds header A at row 0 (sectionsUsers A→0)
			// and itself at row 1, Allen goes to row 2; Brown changes the letter, so {"A", 0, 2}
			// is recorded and ctr becomes 3, then header B lands at row 3 with Brown at row 4.
			// After the loop {"B", 3, 4} closes the last section.
			for (int i = 0; i < listLength; i++) {
				User user = users.get(i);
				//Get the section
				section = user.getLastName().substring(0, 1).toUpperCase();
				Matcher isNum = pattern.matcher(section);
				if (isNum.matches()) {
					section = "#";
				}

				// If the current section is not equal to the last one then we have a new section
				if (current != null && !section.equals(current)) {
					alphabetUsers.add(new Object[]{current.toUpperCase(Locale.getDefault()), ctr, (rows.size() - 1)});
					ctr = rows.size();

				}

				// If current is not equal to last section, then we have a new section
				if (!section.equals(current)) {
					rows.add(new AlphabetListAdapter.Section(section));
					sectionsUsers.put(section, ctr);
				}
				rows.add(user);
				current = section;
			}

			// Closes the final section; with no results current stays null, the index stays empty
			// and updateList returns early.
			if (current != null) {
				alphabetUsers.add(new Object[]{current.toUpperCase(Locale.UK), ctr, (rows.size() - 1)});
			}

			adapter.setRows(rows);
			listViewUsers.setAdapter(adapter);

			listViewUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

					// Only rows whose view carries the contact row id are handled.
					if (view.getId() == R.id.contactRowId) {


						final User user = (User) parent.getItemAtPosition(position);
						// Without the createGroup extra a tap opens the add-contact or message
						// dialog; with it the user joins the group member list.
						if (searchForPersonalGroups == null)
							addNewUserDialogBox(user);
						else
							addNewUserToGroup(user);

					}

				}
			});
			// The side index is rebuilt only after the rows are set, from the alphabet records
			// just filled.
			updateList();
		} else {

			int listLength = teams.size();
			// Same grouping as for users, keyed on the upper-cased first character of the team
			// name and filling the team index structures.
			for (int i = 0; i < listLength; i++) {
				Team team = teams.get(i);
				//Get the section
				section = team.getName().substring(0, 1).toUpperCase();
				Matcher isNum = pattern.matcher(section);
				if (isNum.matches()) {
					section = "#";
				}

				// If the current section is not equal to the last one then we have a new section
				if (current != null && !section.equals(current)) {
					alphabetTeams.add(new Object[]{current.toUpperCase(Locale.getDefault()), ctr, (rows.size() - 1)});

					ctr = rows.size();

				}

				// If current is not equal to last section, then we have a new section
				if (!section.equals(current)) {
					rows.add(new AlphabetListAdapter.Section(section));
					sectionsTeams.put(section, ctr);

				}
				rows.add(team);

				current = section;
			}

			// Add the last section
			if (current != null) {
				alphabetTeams.add(new Object[]{current.toUpperCase(Locale.UK), ctr, (rows.size() - 1)});
			}
			adapter.setRows(rows);
			listViewTeams.setAdapter(adapter);
			listViewTeams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					Log.i(TAG, "got a click");

					// Only rows carrying the team row id open the dialog.
					if (view.getId() == R.id.teamRowId) {

						final Team team = (Team) parent.getItemAtPosition(position);
						addNewTeamDialogBox(team);

					}

				}
			});
			updateList();
		}
	}

	private void addNewUserDialogBox(final User user) {

		// Membership is checked with contains on the contacts fragment's user list, so it follows
		// User equality. A known contact of type 0 only gets a toast; any other type is offered a
		// new message instead of an add request.
		if (ContactsFragment.getUsers().contains(user)) {


			if (user.getType() == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The toast uses MainActivity's instance as its context rather than this
						// activity.
						Toast neutralActivityCall = Toast.makeText(MainActivity.getInstance(),
								String.format(getString(R.string.search_already_a_contact), user.getFirstName()
								), Toast.LENGTH_SHORT);
						neutralActivityCall.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

						neutralActivityCall.show();
					}
				});

			} else {
				sendMessageDialogBox(user);
			}

			return;
		}
		// The dialog is built on the static instance from getSearchActivity.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSearchActivity());
		// set title
		alertDialogBuilder.setTitle(R.string.add_new_user_dialog_title);

		alertDialogBuilder
				.setMessage(getString(R.string.add_new_user_message, user.getFirstName())).setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						// Confirming only sends an add-user request with the user id; no local
						// list changes here.
						TCPConnectionManager.getTcpManager().sendMsg_addUser(user.getUserID());
						dialog.cancel();

					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.i(TAG, "No clicked");
						dialog.cancel();
					}
				});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	private void addNewTeamDialogBox(final Team team) {

		// A team already among the contacts is offered a new message instead of an add request.
		if (ContactsFragment.getTeams().contains(team)) {

			sendMessageDialogBox(team);


			return;
		}


		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSearchActivity());
		alertDialogBuilder.setTitle(R.string.add_new_team_dialog_title);

		alertDialogBuilder
				.setMessage(String.format(getResources().getString(R.string.add_new_team_message), team.getName()))
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						// Confirming sends an add-team request with the team id.
						TCPConnectionManager.getTcpManager().sendMsg_addTeam(team.getId());
						dialog.cancel();

					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.i(TAG, "No clicked");
						dialog.cancel();
					}
				});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	private void sendMessageDialogBox(final Team team) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSearchActivity());
		// set title
		alertDialogBuilder.setTitle(R.string.new_message_dialog_title);

		alertDialogBuilder
				.setMessage(team.getName() + " " + getSearchActivity().getString(R.string.existing_team_new_message_dialog_message)).setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {

						// start send message intent

						Intent intent = new Intent(searchActivity, NewMessageActivity.class);
						// The whole Team goes to NewMessageActivity under the "teamObject" key.
						intent.putExtra("teamObject", team);
						startActivity(intent);
						dialog.cancel();

					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.i(TAG, "No clicked on new message");
						dialog.cancel();
					}
				});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	private void sendMessageDialogBox(final User user) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSearchActivity());
		// set title
		alertDialogBuilder.setTitle(R.string.new_message_dialog_title);

		alertDialogBuilder
				.setMessage(user.getFirstName() + " " + getSearchActivity().getString(R.string.existing_user_new_message_dialog_message)).setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {

						// start send message intent
						Intent intent = new Intent(searchActivity, NewMessageActivity.class);
						// The whole User object is passed under the "userId" key.
						intent.putExtra("userId", user);
						startActivity(intent);
						dialog.cancel();

					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.i(TAG, "No clicked");
						dialog.cancel();
					}
				});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	public void updateList() {
		Log.i(TAG, "Entered update list");
		LinearLayout sideIndex = null;

		if (isSearchUsers) {
			sideIndex = (LinearLayout) findViewById(R.id.sideIndexUsers);
		} else {
			sideIndex = (LinearLayout) findViewById(R.id.sideIndexTeams);

		}
		// Old letters are removed first so repeated searches don't stack columns.
		sideIndex.removeAllViews();
		TextView textView;
		if (isSearchUsers) {
			indexListSize = alphabetUsers.size();
		} else {
			indexListSize = alphabetTeams.size();

		}
		Log.i(TAG, "Index list size is " + indexListSize);
		// No sections means no letters and no touch listener.
		if (indexListSize < 1) {
			return;
		}

		// halve the number of shown letters until they fit at 20px each
		int indexMaxSize = (int) Math.floor(sideIndex.getHeight() / 20);
		int tmpIndexListSize = indexListSize;
		while (tmpIndexListSize > indexMaxSize) {
			tmpIndexListSize = tmpIndexListSize / 2;
		}
		double delta;
		if (tmpIndexListSize > 0) {
			// Integer division happens before the double conversion: 7 sections over 3 slots give
			// delta 2, drawing sections 1, 3, 5 and 7.
			delta = indexListSize / tmpIndexListSize;
		} else {
			delta = 1;
		}
		String tmpAlpha = "";

		// i is 1-based, so (int) i - 1 indexes the alphabet list.
		for (double i = 1; i <= indexListSize; i = i + delta) {

			if (isSearchUsers) {
				Object[] tmpIndexItem = alphabetUsers.get((int) i - 1);
				tmpAlpha = tmpIndexItem[0].toString();
			} else {
				Object[] tmpIndexItem = alphabetTeams.get((int) i - 1);
				tmpAlpha = tmpIndexItem[0].toString();

			}

			textView = new TextView(this);
			textView.setText(tmpAlpha);
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(15);
			// Equal weights spread the letters evenly over the column height.
			textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			sideIndex.addView(textView);
		}

		sideIndexHeight = sideIndex.getHeight();


		sideIndex.setOnTouchListener(new View.OnTouchListener() {


			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Each touch event, including moves, records its position and jumps the list at
				// once.
				sideIndexX = event.getX();
				sideIndexY = event.getY();
				displayListItem();


				// Returning true consumes the event so move events keep arriving.
				return true;
			}
		});

	}

	public void displayListItem() {
		LinearLayout sideIndex = null;
		if (isSearchUsers) {
			sideIndex = (LinearLayout) findViewById(R.id.sideIndexUsers);
		} else {
			sideIndex = (LinearLayout) findViewById(R.id.sideIndexTeams);

		}
		// Example: a 300 px column with 26 sections gives about 11.54 px per section, so a touch
		// at y = 150 maps to section 13, the fourteenth letter. The division uses every section,
		// not just the letters drawn, so with thinned letters a touch can land on a section whose
		// letter isn't shown.
		sideIndexHeight = sideIndex.getHeight();
		// compute number of pixels for every side index item

		double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;

		// compute the item index for given event position belongs to
		int itemPosition = (int) (sideIndexY / pixelPerIndexItem);

		if (isSearchUsers) {
			// Touches at or below the bottom edge can produce an index past the last section and
			// are ignored.
			if (itemPosition < alphabetUsers.size()) {
				Object[] indexItem = alphabetUsers.get(itemPosition);
				// setSelection moves the list to the section's header row.
				int subitemPosition = sectionsUsers.get(indexItem[0]);
				listViewUsers.setSelection(subitemPosition);
			}
		} else {

			if (itemPosition < alphabetTeams.size()) {
				Object[] indexItem = alphabetTeams.get(itemPosition);
				int subitemPosition = sectionsTeams.get(indexItem[0]);
				listViewTeams.setSelection(subitemPosition);
			}
		}

	}


	/**
	 * Gesture callback that shifts the stored side index coordinates by each scroll step's
	 * distance.
	 */
	class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			sideIndexX = sideIndexX - distanceX;
			sideIndexY = sideIndexY - distanceY;

			if (sideIndexX >= 0) {
				float currentY = sideIndexY;
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	/**
	 * Adds a tapped user to CreateModifyGroupActivity's static member list, using contains so a
	 * user already there is not added twice; either way a toast reports the outcome.
	 */
	private void addNewUserToGroup(final User item) {
		if (CreateModifyGroupActivity.groupMembersMembersArrayList.contains(item)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast neutralActivityCall = Toast.makeText(getApplicationContext(),
							item.getFirstName() + " " + getResources().getText(R.string.user_added_to_message_already_exist), Toast.LENGTH_SHORT);
					neutralActivityCall.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					neutralActivityCall.show();
				}
			});


		} else {
			CreateModifyGroupActivity.groupMembersMembersArrayList.add(item);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast neutralActivityCall = Toast.makeText(getApplicationContext(),
							item.getFirstName() + " " + getResources().getText(R.string.user_added_to_message), Toast.LENGTH_SHORT);
					neutralActivityCall.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

					neutralActivityCall.show();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
