/*
 * Lets the user pick users or teams from two tabs, either to add them to a new message or to add
 * them to a group being edited. The static list
 * CreateModifyGroupActivity.groupMembersMembersArrayList decides which: when it is null, picks go
 * to NewMessageActivity, and otherwise they are appended to that list. Each tab change rebuilds
 * the chosen tab's rows from ContactsFragment's lists. It puts a header row before each run of
 * entries that share a leading character and records every run in an alphabet list and a
 * letter-to-row map. updateList then draws a side index from the alphabet list, and a touch on
 * that index goes through displayListItem to scroll the list to the matching header.
 */
package com.solletia.mmessanger;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solletia.model.AlphabetListAdapter;
import com.solletia.model.PersonalGroup;
import com.solletia.model.Row;
import com.solletia.model.Team;
import com.solletia.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ContactsAddActivity extends AppCompatActivity implements View.OnTouchListener, TabHost.OnTabChangeListener{

    private static final String TAG = "ContactsAddActivity";
    private static ArrayList<Team> teams;
    private static ArrayList<User> users;

    /**
     * Set by onTabChanged and read by updateList and displayListItem to pick which list, side
     * index and maps to use.
     */
    boolean isUserTab;
    private ListView listViewUsers;
    private ListView listViewTeams;
    private TabHost myTabHost;

    /**
     * Last measured height of the side index in pixels, reread on every touch before the touched
     * entry is computed.
     */
    private int sideIndexHeight;
    private float sideIndexX;
    private float sideIndexY;
    private GestureDetector mGestureDetector;
    /**
     * Number of sections in the current tab's alphabet list; displayListItem divides the index
     * height by it.
     */
    private int indexListSize;

    /**
     * Mixed list of section header rows and User or Team rows that backs the current tab's
     * adapter.
     */
    private ArrayList<Row> rows;
    /**
     * Maps a section label to the row position of its header, so a side-index touch can scroll
     * straight to that header.
     */
    private HashMap<String, Integer> sectionsUsers = new HashMap<String, Integer>();
    private HashMap<String, Integer> sectionsTeams = new HashMap<String, Integer>();
    private AlphabetListAdapter adapterUsers = new AlphabetListAdapter();
    private AlphabetListAdapter adapterTeams = new AlphabetListAdapter();
    /**
     * Each entry is {label, first row, last row} for one section, in list order; the side index
     * draws one label per entry it shows.
     */
    private List<Object[]> alphabetUsers;
    private List<Object[]> alphabetTeams;

    @Override
    public void onTabChanged(String tabId) {
        Log.i(TAG, "tab changed: "+tabId);
        users = ContactsFragment.getUsers();
        teams = ContactsFragment.getTeams();
        alphabetUsers = new ArrayList<Object[]>();
        alphabetTeams = new ArrayList<Object[]>();

        if (tabId.equals("tab_user")) {
            isUserTab = true;
            listViewUsers = (ListView) myTabHost.getCurrentView().findViewById(R.id.myListViewUsers);
        } else if (tabId.equals("tab_teams")){
            isUserTab = false;
            listViewTeams = (ListView) myTabHost.getCurrentView().findViewById(R.id.myListViewTeams);
        }

        mGestureDetector = new GestureDetector(ContactsAddActivity.this, new SideIndexGestureListener());
        rows = new ArrayList<Row>();

        String section = null;
        String lastSection = null;
        Pattern pattern = Pattern.compile("[0-9]");
        int sectionStartPosition = 0;
        int sectionEndPosition;
        if (isUserTab) {
            for (User user : users) {
                // Each last name must be non-empty, or substring(0, 1) throws. Any leading digit
                // falls into the single "#" section.
                section = user.getLastName().substring(0, 1).toUpperCase(Locale.getDefault());
                if (pattern.matcher(section).matches()) {
                    section = "#";
                }

                // Sections come from runs of equal leading characters, so a list sorted by last
                // name gives one section per letter. Example: Adams, Allen, Brown gives rows [A,
                // Adams, Allen, B, Brown]. When Brown arrives, the entry {A, 0, 2} is recorded and
                // the next section starts at row 3.
                if(lastSection != null) {
                    //new section found
                    if(!section.equals(lastSection)) {
                        sectionEndPosition = rows.size() - 1;
                        Object[] objs = new Object[3];
                        objs[0] = lastSection.toUpperCase(Locale.getDefault());
                        objs[1] = sectionStartPosition;
                        objs[2] = sectionEndPosition;
                        alphabetUsers.add(objs);
                        sectionStartPosition = sectionEndPosition + 1;
                    }
                }

                if(!section.equals(lastSection)) {
                    AlphabetListAdapter.Section sectionItem = new AlphabetListAdapter.Section(section);
                    //title row
                    rows.add(sectionItem);
                    // sectionStartPosition equals rows.size() at this point, so the map gets the
                    // header's own row index, e.g. B maps to 3.
                    sectionsUsers.put(section, sectionStartPosition);
                }
                rows.add(user);
                lastSection = section;
            }

            // The loop only closes a section when the next one begins, so the last open section is
            // recorded here with rows.size() - 1 as its end. An empty user list adds no entry.
            if(lastSection != null) {
                Object[] objs = new Object[3];
                objs[0] = lastSection.toUpperCase(Locale.UK);
                objs[1] = sectionStartPosition;
                objs[2] = rows.size() - 1;
                alphabetUsers.add(objs);
            }

            adapterUsers.setRows(rows);
            listViewUsers.setAdapter(adapterUsers);
            listViewUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                    if (v.getId() == R.id.contactRowId) {

                        User selectedUser = (User) adapter.getItemAtPosition(position);
                        // A null member list means the screen was opened for a new message. A user
                        // with type 0 who is not a conference user is refused with a toast, and
                        // anyone else is added to the recipient set.
                        if (CreateModifyGroupActivity.groupMembersMembersArrayList == null) {
                            if (selectedUser.getType() == 0 && !selectedUser.isConferenceUser()) {
                                Toast toast = Toast.makeText(getApplicationContext(), selectedUser.getFirstName()+ " "+getApplicationContext().getResources().getText(R.string.contact_offline), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                            }else {
                                NewMessageActivity.getNewMessageActivity().addUserToSet(selectedUser);
                            }
                        } else if (CreateModifyGroupActivity.groupMembersMembersArrayList != null) {
                            addNewUserToGroup(selectedUser);
                        }
                    }

                }
            });
            updateList();
        } else if (tabId.equals("tab_teams")) {
            for (Team team : teams) {
                // When a group is being edited, personal groups are left out entirely and get
                // neither rows nor sections.
                if (team instanceof PersonalGroup && CreateModifyGroupActivity.groupMembersMembersArrayList != null) {
                    //personal groups are not offered when editing a group
                }else {
                    section = team.getName().substring(0, 1).toUpperCase();
                    if (pattern.matcher(section).matches()) {
                        section = "#";
                    }
                    if (lastSection != null) {
                        //new section found
                        if (!section.equals(lastSection)) {
                            sectionEndPosition = rows.size() - 1;
                            Object[] obj = new Object[3];
                            obj[0] = lastSection.toUpperCase(Locale.getDefault());
                            obj[1] = sectionStartPosition;
                            obj[2] = sectionEndPosition;
                            alphabetTeams.add(obj);
                            sectionStartPosition = sectionEndPosition + 1;
                        }
                    }

                    if (!section.equals(lastSection)) {
                        AlphabetListAdapter.Section sectionItem = new AlphabetListAdapter.Section(section);
                        //title row
                        rows.add(sectionItem);
                        sectionsTeams.put(section, sectionStartPosition);
                    }
                    rows.add(team);
                    lastSection = section;
                }
            }

            if (lastSection != null) {
                Object[] obj = new Object[3];
                obj[0] = lastSection.toUpperCase(Locale.UK);
                obj[1] = sectionStartPosition;
                obj[2] = rows.size() - 1;
                alphabetTeams.add(obj);
            }

            adapterTeams.setRows(rows);
            listViewTeams.setAdapter(adapterTeams);
            listViewTeams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> adapter, View v, int position, long id) {
                    if (v.getId() == R.id.teamRowId) {
                        Team team = (Team) adapter.getItemAtPosition(position);
                        // A team goes to the message recipients when no group is being edited, and
                        // otherwise into the group member list.
                        if(CreateModifyGroupActivity.groupMembersMembersArrayList == null) {
                            NewMessageActivity.getNewMessageActivity().addTeamToSet(team);
                        } else {
                            Log.i(TAG, "creating new group");
                            addNewTeamToGroup(team);
                        }
                    } else {
                        Log.i(TAG, "In on click else of contact fragment");
                    }
                }
            });
            updateList();
        } else {
            Log.i(TAG, "Tab changed but its not teams and not users!");
        }
    }

    private void addNewTeamToGroup(final Team item) {
        // Duplicates are detected with contains, which relies on Team's equals. A repeated pick
        // only shows the "already added" toast and changes nothing.
        if(CreateModifyGroupActivity.groupMembersMembersArrayList.contains(item)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getApplicationContext(), item.getName()+" "+getResources().getText(R.string.user_added_to_message_already_exist), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            });
        } else {
            CreateModifyGroupActivity.groupMembersMembersArrayList.add(item);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getApplicationContext(), item.getName()+" "+getResources().getText(R.string.user_added_to_message), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            });
        }

    }

    private void addNewUserToGroup(final User item) {
        // The same duplicate check and toast rules as addNewTeamToGroup, keyed on the user and
        // showing the first name.
        if(CreateModifyGroupActivity.groupMembersMembersArrayList.contains(item)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getApplicationContext(), item.getFirstName()+" "+getResources().getText(R.string.user_added_to_message_already_exist), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            });
        } else {
            CreateModifyGroupActivity.groupMembersMembersArrayList.add(item);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getApplicationContext(), item.getFirstName()+" "+getResources().getText(R.string.user_added_to_message), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_fragment);

        // FLAG_SECURE stops the window content from appearing in screenshots or on non-secure
        // displays.
        if (AppContext.SECURE_FLAG_ENABLED)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myTabHost = (TabHost) findViewById(R.id.TabHost01);
        // setup() must be called before tabs are added to a TabHost that is found in a layout
        // rather than hosted by a TabActivity.
        myTabHost.setup();
        myTabHost.setOnTabChangedListener(this);

        // The tag strings "tab_user" and "tab_teams" are what onTabChanged compares against, so
        // renaming one needs the same change there.
        TabHost.TabSpec tab1 = myTabHost.newTabSpec("tab_user");
        tab1.setIndicator(getResources().getString(R.string.users));
        tab1.setContent(R.id.usersTab);
        myTabHost.addTab(tab1);

        String theTab = getResources().getString(R.string.teams);

        myTabHost.addTab(myTabHost.newTabSpec("tab_teams").setIndicator(theTab).setContent(R.id.teamsTab));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Reports the touch as consumed only when the gesture detector handled it.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return false;
        }
    }

    class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Keeps the stored touch position in step with the scroll distance.
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;

            if (sideIndexX >= 0 && sideIndexY >= 0) {
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Redraws the current tab's side index from its alphabet list. It removes the old labels first
     * so repeated tab switches don't stack them.
     */
    public void updateList () {

        LinearLayout sideIndex = null;
        if (isUserTab) {
            sideIndex = (LinearLayout) findViewById(R.id.sideIndexUsers);
        } else {
            sideIndex = (LinearLayout) findViewById(R.id.sideIndexTeams);
        }
        sideIndex.removeAllViews();
        // TextView for each visible item on the side index
        if (isUserTab) {
            indexListSize = alphabetUsers.size();
        }else {
            indexListSize = alphabetTeams.size();
        }
        Log.i(TAG, "Index list size is "+indexListSize);
        if (indexListSize < 1) {
            return;
        }

        // Up to one label fits per 20 pixels of index height. The section count is halved until it
        // fits, and delta becomes the whole-number step between shown sections. Example: a height
        // of 400 allows 20 labels, so 26 sections halve to 13, delta is 26 / 13 = 2, and sections
        // 1, 3, ... 25 are shown. With a height of 0 the count halves down to 0 and delta falls
        // back to 1, so every section is shown.
        int indexMaxSize = (int) Math.floor(sideIndex.getHeight() / 20);
        int tmpIndexListSize = indexListSize;
        while (tmpIndexListSize > indexMaxSize) {
            tmpIndexListSize = tmpIndexListSize / 2;
        }
        double delta;
        if (tmpIndexListSize > 0) {
            delta = indexListSize / tmpIndexListSize;
        } else {
            delta = 1;
        }

        TextView tmpTV = null;
        // i counts from 1, so (int) i - 1 is the zero-based alphabet entry.
        for (double i = 1; i <= indexListSize; i = i + delta) {
            String tmpIndexItem = null;
            if (isUserTab) {
                Object[] tmpIndexItemArray = alphabetUsers.get((int) i-1);
                tmpIndexItem = tmpIndexItemArray[0].toString();
            } else {
                Object[] tmpIndexItemArray = alphabetTeams.get((int) i-1);
                tmpIndexItem = tmpIndexItemArray[0].toString();
            }
            tmpTV = new TextView(ContactsAddActivity.this);
            tmpTV.setText(tmpIndexItem);
            tmpTV.setGravity(Gravity.CENTER);
            tmpTV.setTextSize(15);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Equal weights spread the labels evenly over the index height, which
            // displayListItem's division assumes.
            params.weight = 1.0f;
            tmpTV.setLayoutParams(params);

            sideIndex.addView(tmpTV);
        }
        sideIndexHeight = sideIndex.getHeight();
        //on touch of the index
        sideIndex.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // setting the new sideIndexX
                sideIndexX = event.getX();
                sideIndexY = event.getY();
                displayListItem();
                return true;
            }
        });
    }

    public void displayListItem() {
        LinearLayout sideIndex = null;
        if(isUserTab) {
            sideIndex = (LinearLayout) findViewById(R.id.sideIndexUsers);
        } else {
            sideIndex = (LinearLayout) findViewById(R.id.sideIndexTeams);
        }
        // compute number of pixels for every side index item
        sideIndexHeight = sideIndex.getHeight();
        // Maps a touch height to an alphabet entry by equal slices. Example: a height of 520 with
        // 26 sections gives 20 pixels each, so a touch at y = 130 picks entry 6. The size check
        // below drops touches that fall past the last entry.
        double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;
        int indexOfSideIndexY = (int) (sideIndexY / pixelPerIndexItem);
        if (isUserTab) {
            if (indexOfSideIndexY < alphabetUsers.size()) {
                Object[] objs = alphabetUsers.get(indexOfSideIndexY);
                // The entry's label is looked up in the letter map to get its header row, and the
                // list is scrolled so that header is at the top.
                int position = sectionsUsers.get(objs[0]);
                listViewUsers.setSelection(position);
            }
        } else {
            if (indexOfSideIndexY < alphabetTeams.size()) {
                Object[] objs = alphabetTeams.get(indexOfSideIndexY);
                int position = sectionsTeams.get(objs[0]);
                listViewTeams.setSelection(position);
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
