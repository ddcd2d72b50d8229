/*
 * Shows contacts in two tabs, users and teams, where each list is split into sections under
 * one-letter headers and has a tappable letter bar beside it. The user and team lists are static,
 * so other code can fill or change them through the static setters while no fragment exists. The
 * instance methods change the lists and then rebuild the visible tab on the UI thread.
 * onTabChanged does every rebuild: it sorts and groups the data into rows, installs the adapter
 * and click handlers, and calls updateList. updateList draws the letter bar from the section
 * ranges, and displayListItem maps a touch on that bar back to a section. Taps and long taps open
 * messaging, call, edit or delete dialogs, and several actions show an alert instead while logged
 * in offline.
 */
package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solletia.mmessanger.bubbles.BubblesActivity;
import com.solletia.model.AlphabetListAdapter;
import com.solletia.model.PersonalGroup;
import com.solletia.model.Row;
import com.solletia.model.Team;
import com.solletia.model.User;
import com.solletia.service.tcp.Parameter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ContactsFragment extends Fragment implements View.OnTouchListener, TabHost.OnTabChangeListener {
    private static final String TAG = "ContactsFragment";
    /**
     * which in the action dialog is the index of the tapped entry, so these values must follow the
     * order of entries in the personal-group array resource used by showEditGroup.
     */
    private static final int EDIT_GROUP = 0;
    private static final int DELETE_GROUP = 1;
    /**
     * Indexes into the contact action array used by showLongClickDialogAppear: 0 deletes and 1
     * calls. They share values with the group constants but index a different array.
     */
    private static final int CALL = 1;
    private static final int DELETE = 0;
    /**
     * Read once when the fragment object is created and may be null then, which is why each alert
     * path checks it before use.
     */
    private final MainActivity mainActivity = MainActivity.getInstance();
    /**
     * Shared by all instances and kept after the fragment is destroyed, so the static setters can
     * fill it while no fragment is shown. getUsers creates it on first use.
     */
    private static ArrayList<User> users;
    /**
     * Shared team list with the same lifetime as users. getTeams creates it on first use, and
     * addPersonalGroupsStatic expects it to exist already.
     */
    private static ArrayList<Team> teams;
    private TabHost myTabHost;
    /**
     * Maps a section letter to the row position of its header in the users or teams list.
     * displayListItem scrolls the list to that position.
     */
    private HashMap<String, Integer> sectionsUsers = new HashMap<>();
    private HashMap<String, Integer> sectionsTeams = new HashMap<>();
    /**
     * Created anew on every tab change. onTouch forwards events to it, and its listener moves
     * sideIndexX and sideIndexY by the scroll distances.
     */
    private GestureDetector mGestureDetector;
    private int sideIndexHeight;
    /**
     * Last touch coordinates on the letter bar. displayListItem uses only the Y value to pick a
     * section.
     */
    private float sideIndexX;
    private float sideIndexY;
    private View rootView;
    private AlphabetListAdapter adapterUsers = new AlphabetListAdapter();
    private AlphabetListAdapter adapterTeams = new AlphabetListAdapter();
    /**
     * Rows of the tab built last: Section header objects interleaved with the User or Team objects
     * under them. The adapter, the delete dialogs and setContactList all share this list.
     */
    private ArrayList<Row> rows;
    /**
     * Number of sections of the current tab. updateList sets it and displayListItem divides the
     * bar height by it.
     */
    private int indexListSize;
    /**
     * True while the users tab is selected. The shared methods use it to choose which list,
     * adapter and letter bar to work on.
     */
    boolean isUserTab;
    private ListView listViewUsers;
    private ListView listViewTeams;
    /**
     * Set in onCreateView and cleared in onDestroy, so static callers get null when no view
     * exists.
     */
    private static ContactsFragment contactsFragment;
    /**
     * Each entry is {letter, first row index, last row index} of one section, in list order. Both
     * lists start empty on every tab change.
     */
    private List<Object[]> alphabetUsers;
    private List<Object[]> alphabetTeams;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the fragment whose view was created last, or null once it has been destroyed.
     */
    public static ContactsFragment getContactsFragment() {
        return contactsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that the system calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(TAG, "On create menu option of contacts fragment");
        inflater.inflate(R.menu.users_menu, menu);
        // The group-creation item is offered only from version type 2 upward. Below that it is
        // removed right after inflation.
        if (ServiceSMAP.getService().getVersionType() < 2){
            menu.removeItem(R.id.action_create_new_group);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search: {
                // While logged in offline no search is started and an alert is shown instead. From
                // SDK level 23 the fragment's context is also passed to the alert.
                if (ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) {
                    if(mainActivity != null){
                        if (Build.VERSION.SDK_INT >= 23){
                            mainActivity.showAlert(getResources().getString(R.string.offline_title),
                                    getResources().getString(R.string.offline_message), getContext());
                        }else{
                            mainActivity.showAlert(getResources().getString(R.string.offline_title),
                                    getResources().getString(R.string.offline_message));
                        }
                    }
                }else{
                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    // Tells the search screen whether to look for users (true) or teams (false),
                    // following the selected tab.
                    intent.putExtra("search", isUserTab);
                    startActivity(intent);
                }
                return true;
            }
            case R.id.action_create_new_group: {
                // Group creation follows the same offline rule as search.
                if (ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) {
                    if(mainActivity != null){
                        if (Build.VERSION.SDK_INT >= 23){
                            mainActivity.showAlert(getResources().getString(R.string.offline_title),
                                    getResources().getString(R.string.offline_message), getContext());
                        }else{
                            mainActivity.showAlert(getResources().getString(R.string.offline_title),
                                    getResources().getString(R.string.offline_message));
                        }
                    }
                }else{
                    startActivity(new Intent(getActivity(), CreateModifyGroupActivity.class));
                }
                return true;
            }
            case R.id.action_refresh:{
                // Sends a request with an empty payload for the selected tab only. Nothing here
                // waits for the answer or redraws the list.
                if (isUserTab){
                    TCPConnectionManager.getTcpManager().sendMessage(Parameter.MSG_TYPE_REQUEST_CUSTOM_CONTACT_FULL_DETAIL, "");
                }else{
                    TCPConnectionManager.getTcpManager().sendMessage(
                            Parameter.MSG_TYPE_REQUEST_CUSTOM_TEAM_DETAIL, "");
                }
                return true;
            }
            default:{
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        Log.i(TAG, "tab changed : " + tabId);
        // In offline mode, every tab change shows the stored config value lastUpdatedContacts as a
        // toast.
        if (ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) {
            MainActivity.getInstance().showToast(DbUtil.getDbUtil().getStringConfig("lastUpdatedContacts"));
        }

        // Both section lists start empty, so the index built below describes only this rebuild.
        alphabetUsers = new ArrayList<>();
        alphabetTeams = new ArrayList<>();

        // The ids must match the tab specs created in onCreateView. The list view is looked up
        // inside the content of the tab that is now current.
        if (tabId.equals("tab_user")) {
            isUserTab = true;
            listViewUsers = myTabHost.getCurrentView().findViewById(R.id.myListViewUsers);
        } else if (tabId.equals("tab_teams")) {
            isUserTab = false;
            listViewTeams = myTabHost.getCurrentView().findViewById(R.id.myListViewTeams);
        }
        // In demo mode the shared user list is replaced by fixed sample users, and the teams tab
        // below is left unbuilt.
        if (SettingsFragment.demoMode) {
            users = (ArrayList<User>) populateUsers();
            Collections.sort(users);
        }

        mGestureDetector = new GestureDetector(getActivity(), new SideIndexGestureListener());

        // lastHeader holds the letter of the section being filled, and size holds the row index of
        // that section's header. Together they give each {letter, start, end} entry. For first
        // names Adam, Amy, Bob: the A header goes at 0, Adam at 1 and Amy at 2. At Bob the entry
        // {A, 0, 2} is stored, size becomes 3, and the B header goes at 3.
        rows = new ArrayList<>();
        String lastHeader = null;
        int size = 0;

        // names starting with a digit are grouped under "#"
        Pattern p = Pattern.compile("[0-9]");
        if (isUserTab) {
            if (users != null) {
                // Grouping only merges neighbouring users with the same letter, so the order from
                // this sort (User's own ordering) decides the sections.
                Collections.sort(users);
                for (int i = 0; i < users.size(); i++) {

                    // The upper-cased first character of the first name is the section letter, so
                    // each first name needs at least one character.
                    String ch = users.get(i).getFirstName().substring(0, 1);
                    ch = ch.toUpperCase();
                    if (p.matcher(ch).matches() || " ".equals(ch)) {
                        ch = "#";
                    }
                    // A change of letter closes the previous section. Its last row is the one
                    // added just before the new header.
                    if (lastHeader != null && !ch.equals(lastHeader)) {
                        // add the section to the sections list
                        int end = rows.size() - 1;
                        Object[] alphaNum = new Object[3];
                        alphaNum[0] = lastHeader.toUpperCase(Locale.getDefault());
                        alphaNum[1] = size;
                        alphaNum[2] = end;
                        alphabetUsers.add(alphaNum);

                        size = end + 1;
                    }

                    if (!ch.equals(lastHeader)) {
                        // add the sectionId to the sections list and the
                        // position in the list
                        rows.add(new AlphabetListAdapter.Section(ch));
                        // size already equals rows.size() from before the header was added, so it
                        // is the header's own position.
                        sectionsUsers.put(ch, size);
                    }

                    // add the user to the list
                    rows.add(users.get(i));
                    lastHeader = ch;
                }
            }

            // Closes the final section, which no letter change follows. This is skipped when there
            // were no users.
            if (lastHeader != null) {
                // add the last sectionId to the sections list
                Object[] alphaNum = new Object[3];
                alphaNum[0] = lastHeader.toUpperCase(Locale.UK);
                alphaNum[1] = size;
                alphaNum[2] = rows.size() - 1;
                alphabetUsers.add(alphaNum);
            }

            // add the sections to the list items
            adapterUsers.setRows(rows);
            listViewUsers.setAdapter(adapterUsers);

            listViewUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    // Only views with the contact row id are handled as users. Taps on any other
                    // row are only logged.
                    if (v.getId() == R.id.contactRowId) {
                        User user = (User) l.getItemAtPosition(position);
                        // Users of type 0 that are not conference users are handled by call:
                        // without a SIP extension they are reported offline, and with one the
                        // action dialog opens. Every other user opens a new message.
                        if (user.getType() == 0 && !user.isConferenceUser()) {
                            if (user.getSipExt() == null || user.getSipExt().isEmpty()) {
                                Toast.makeText(getActivity(), user.getFirstName() + " " + getActivity().getString(R.string.contact_offline), Toast.LENGTH_SHORT).show();
                            } else {
                                showLongClickDialogAppear(user);
                            }
                        } else {
                            // The user object itself goes to the message screen under the key
                            // userId.
                            Intent intent = new Intent(getActivity(), NewMessageActivity.class);
                            intent.putExtra("userId", user);
                            startActivity(intent);
                        }

                    } else {
                        Log.i(TAG, "In on click else of contact fragment");
                    }
                }
            });

            listViewUsers.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapter, View v,
                                               int pos, long l) {
                    // Long taps on section headers do nothing but are still consumed, because true
                    // is returned.
                    if (adapter.getItemAtPosition(pos) instanceof User) {
                        if (ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) {
                            if(mainActivity != null){
                                if (Build.VERSION.SDK_INT >= 23){
                                    mainActivity.showAlert(getResources().getString(R.string.offline_title),
                                            getResources().getString(R.string.offline_message), getContext());
                                }else{
                                    mainActivity.showAlert(getResources().getString(R.string.offline_title),
                                            getResources().getString(R.string.offline_message));
                                }
                            }
                        } else {
                            User user = (User) adapter.getItemAtPosition(pos);
                            // With no SIP extension the action list is skipped and the delete
                            // dialog opens directly.
                            if (user.getSipExt() == null || user.getSipExt().isEmpty()) {
                                showDeleteDialog(user);
                            } else {
                                showLongClickDialogAppear(user);
                            }
                        }
                    }
                    return true;
                }
            });

            // Redraws the letter bar from alphabetUsers.
            updateList();
        } else if (tabId.equals("tab_teams")) {
            // Teams are listed only outside demo mode.
            if (!SettingsFragment.demoMode) {
                if (teams != null) {
                    for (int i = 0; i < teams.size(); i++) {
                        String ch = teams.get(i).getName().substring(0, 1);
                        ch = ch.toUpperCase();
                        if (p.matcher(ch).matches() || " ".equals(ch)) {
                            ch = "#";
                        }
                        if (lastHeader != null && !ch.equals(lastHeader)) {
                            // add the section to the sections list
                            int end = rows.size() - 1;
                            Object[] alphaNum = new Object[3];
                            alphaNum[0] = lastHeader.toUpperCase(Locale.getDefault());
                            alphaNum[1] = size;
                            alphaNum[2] = end;
                            alphabetTeams.add(alphaNum);

                            size = end + 1;
                        }

                        if (!ch.equals(lastHeader)) {
                            // add the team to the sections list and the
                            // position in the list
                            rows.add(new AlphabetListAdapter.Section(ch));
                            sectionsTeams.put(ch, size);
                        }

                        // add the team to the list
                        rows.add(teams.get(i));
                        lastHeader = ch;
                    }
                }
                if (lastHeader != null) {
                    // add the last team to the sections list
                    Object[] alphaNum = new Object[3];
                    alphaNum[0] = lastHeader.toUpperCase(Locale.UK);
                    alphaNum[1] = size;
                    alphaNum[2] = rows.size() - 1;
                    alphabetTeams.add(alphaNum);
                }

                // add the sections to the list items
                adapterTeams.setRows(rows);
                if (listViewTeams != null) {
                    listViewTeams.setAdapter(adapterTeams);
                }
                this.listViewTeams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                        if (v.getId() == R.id.teamRowId) {
                            Team mTeam = (Team) l.getItemAtPosition(position);
                            Intent intent = new Intent(getActivity(), NewMessageActivity.class);
                            // The team object goes to the message screen under the key teamObject.
                            intent.putExtra("teamObject", mTeam);
                            startActivity(intent);
                        } else {
                            Log.i(TAG, "In on click else of contact fragment");
                        }
                    }
                });


                this.listViewTeams.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Offline, every long tap is refused with an alert before the row type is
                        // checked.
                        if (ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) {
                            if(mainActivity != null){
                                if (Build.VERSION.SDK_INT >= 23){
                                    mainActivity.showAlert(getResources().getString(R.string.offline_title),
                                            getResources().getString(R.string.offline_message), getContext());
                                }else{
                                    mainActivity.showAlert(getResources().getString(R.string.offline_title),
                                            getResources().getString(R.string.offline_message));
                                }
                            }
                            return true;
                        }
                        // PersonalGroup is tested first because a PersonalGroup is also a Team.
                        // Personal groups get the edit-or-delete choice, and other teams go
                        // straight to the delete dialog.
                        if (parent.getItemAtPosition(position) instanceof PersonalGroup) {
                            PersonalGroup team = (PersonalGroup) parent.getItemAtPosition(position);
                            showEditGroup(team);
                        } else if (parent.getItemAtPosition(position) instanceof Team) {
                            Team team = (Team) parent.getItemAtPosition(position);
                            showDeleteDialog(team);
                        }
                        return true;
                    }
                });

                updateList();
            }
        } else {
            Log.i(TAG, "Tab changed but its not teams and not users!");
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contacts_fragment, container, false);
        // Published for other screens through getContactsFragment and used by the setters that
        // rebuild the tabs.
        contactsFragment = this;
        myTabHost = rootView.findViewById(R.id.TabHost01);
        // setup must run before tabs can be added to a TabHost found in a layout.
        myTabHost.setup();

        // The listener is registered before the tabs are added, so selecting the first tab as it
        // is added already goes through onTabChanged.
        myTabHost.setOnTabChangedListener(this);

        TabHost.TabSpec spec3 = myTabHost.newTabSpec("tab_user");
        spec3.setIndicator(getResources().getString(R.string.users));
        spec3.setContent(R.id.usersTab);
        myTabHost.addTab(spec3);

        TabHost.TabSpec spec2 = myTabHost.newTabSpec("tab_teams");
        spec2.setIndicator(getResources().getString(R.string.teams));
        spec2.setContent(R.id.teamsTab);
        myTabHost.addTab(spec2);
        return rootView;
    }

    /**
     * If the event is being handled by the GestureDetector then gobble it
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returns true only when the detector recognised the event.
        if (mGestureDetector.onTouchEvent(event))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Tracks scroll gestures by moving the stored side index coordinates with each scroll step.
     */
    class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // GestureDetector reports the distance as the previous position minus the current one,
            // so subtracting it moves the stored point along with the finger.
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;

            if (sideIndexX >= 0 && sideIndexY >= 0)
            {

            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * method to update the side index bar
     */
    public void updateList()
    {
        LinearLayout sideIndex;
        if (isUserTab) {
            sideIndex = rootView.findViewById(R.id.sideIndexUsers);
        } else {
            sideIndex = rootView.findViewById(R.id.sideIndexTeams);
        }

        // Labels from the previous build are dropped so that letters are not shown twice.
        sideIndex.removeAllViews();

        // create a TextView to post a character from ALPHABET list to this
        // textview and to this parent layout
        int indexListSize;
        if (isUserTab) {
            indexListSize = alphabetUsers.size();
            this.indexListSize = alphabetUsers.size();
        } else {
            indexListSize = alphabetTeams.size();
            this.indexListSize = alphabetTeams.size();
        }

        Log.i(TAG, "Index list size is " + this.indexListSize);
        // With no sections the bar stays empty and no touch listener is set.
        if (this.indexListSize < 1) {
            return;
        }

        // Each label takes about 20 pixels, and the label count is halved until it fits. For 26
        // sections on a 300 pixel bar the limit is 15, so 26 becomes 13, delta is 2, and sections
        // 1, 3, ..., 25 are shown. Before layout the height is 0, the count halves down to 0, and
        // delta falls back to 1, so every section is shown.
        int indexMaxSize = (int) Math.floor(sideIndex.getHeight() / 20);
        int tmpIndexListSize = indexListSize;
        while (tmpIndexListSize > indexMaxSize) {
            tmpIndexListSize /= 2;
        }
        double delta;
        if (tmpIndexListSize > 0) {
            // Integer division before the widening to double: for 26 and 6 the step is 4, not
            // 4.33.
            delta = indexListSize / tmpIndexListSize;
        } else {
            delta = 1;
        }

        TextView tmpTV;

        Object[] letter = new Object[0];
        for (double i = 1; i <= indexListSize; i = i + delta) {
            if (isUserTab) {
                // i counts from 1, so i - 1 is the list index.
                letter = alphabetUsers.get((int) i - 1);
            } else {
                letter = alphabetTeams.get((int) i - 1);
            }
            tmpTV = new TextView(getActivity());
            tmpTV.setText(letter[0].toString());
            tmpTV.setGravity(Gravity.CENTER);
            tmpTV.setTextSize(15);
            tmpTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            sideIndex.addView(tmpTV);
        }
        sideIndexHeight = sideIndex.getHeight();

        sideIndex.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // now you know coordinates of touch
                sideIndexX = event.getX();
                sideIndexY = event.getY();

                // and can display a proper item in the list
                displayListItem();

                // The touch is consumed, so the moves of a finger sliding along the bar arrive too.
                return true;
            }
        });

    }

    /**
     * Maps the last touch height on the letter bar to a section and scrolls the current tab's list
     * to that section's header.
     */
    public void displayListItem()
    {
        LinearLayout sideIndex;
        if (isUserTab) {
            sideIndex = rootView.findViewById(R.id.sideIndexUsers);
        } else {
            sideIndex = rootView.findViewById(R.id.sideIndexTeams);
        }

        sideIndexHeight = sideIndex.getHeight();
        // compute number of pixels for every side index item
        double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;

        // compute the item index for given event position belongs to
        int itemPosition = (int) (sideIndexY / pixelPerIndexItem);
        Object[] item;
        if (isUserTab) {
            // get the item (we can do it since we know item index)
            if (itemPosition < alphabetUsers.size()) {
                item = alphabetUsers.get(itemPosition);
                // The entry's letter is the key under which the header position was stored during
                // the rebuild.
                int listPosition = sectionsUsers.get(item[0]);
                listViewUsers.setSelection(listPosition);
            }
        } else {
            if (itemPosition < alphabetTeams.size()) {
                item = alphabetTeams.get(itemPosition);
                int listPosition = sectionsTeams.get(item[0]);
                listViewTeams.setSelection(listPosition);
            }
        }
    }


    /**
     * Fixed sample users for demo mode, headed by the demo user from MainActivity. The caller
     * sorts the list.
     */
    private List<User> populateUsers() {
        List<User> users = new ArrayList<User>();

        users.add(mainActivity.getDemoUser());

        User user2 = new User();
        user2.setLastName("Berer");
        user2.setFirstName("Muses");
        user2.setPosition("Admin");
        user2.setDepartment("SE");
        user2.setType(1);
        user2.setStatus(4);
        users.add(user2);

        User user3 = new User();
        user3.setLastName("Livme");
        user3.setFirstName("Sean");
        user3.setPosition("Cleaner");
        user3.setDepartment("General");
        user3.setType(2);
        user3.setStatus(2);
        users.add(user3);

        User user4 = new User();
        user4.setLastName("Xem");
        user4.setFirstName("Toby");
        user4.setPosition("Deputy Assistant");
        user4.setDepartment("Cle");
        user4.setType(4);
        user4.setStatus(4);
        users.add(user4);

        User user5 = new User();
        user5.setLastName("Tim");
        user5.setFirstName("Scarlet");
        user5.setPosition("Manager");
        user5.setDepartment("ER");
        user5.setType(4);
        user5.setStatus(5);
        users.add(user5);

        return users;
    }

    /**
     * Replaces the shared user list and refreshes user status in the bubbles and inbox screens. If
     * a users tab has been built, it is redrawn on the UI thread. A null list is ignored.
     */
    public void setContactList(ArrayList<User> contactList) {
        Log.i(TAG, "Setting users contact list");
        if (contactList == null) {
            return;
        }
        users = contactList;
        Collections.sort(users);
        if (BubblesActivity.bubblesActivity != null) {
            BubblesActivity.bubblesActivity.refreshUserStatus();
        }
        if (InboxOutboxMessageActivity.getInboxOutboxMessageActivity() != null) {
            InboxOutboxMessageActivity.getInboxOutboxMessageActivity().refreshUserStatus();
        }
        // Both exist only after a tab has been built. Before that, only the shared list changes.
        if (adapterUsers != null && rows != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (User user : users) {
                        // indexOf and remove match by User.equals, so each row is swapped for the
                        // newer object at the same position. The users tab is then rebuilt below,
                        // which adds and drops rows and recomputes the section headers.
                        int index = rows.indexOf(user);
                        if (index != -1) {
                            rows.remove(user);
                            rows.add(index, user);
                        }
                    }
                    adapterUsers.notifyDataSetChanged();
                    updateList();
                    // Only the visible users tab is rebuilt. The teams tab keeps its rows.
                    if (isUserTab) {
                        onTabChanged("tab_user");
                    }
                }
            });
        } else {
            Log.i(TAG, "Adapter user is null ");
        }
    }

    /**
     * Replaces and sorts the shared team list, then rebuilds the teams tab on the UI thread if it
     * is selected. The rebuild goes through the static contactsFragment reference.
     */
    public void setTeamList(ArrayList<Team> teamlist) {
        Log.i(TAG, "Settings teams");
        teams = teamlist;
        Collections.sort(teams);
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!contactsFragment.isUserTab) {
                        contactsFragment.onTabChanged("tab_teams");
                    }
                }
            });
        }
    }

    public void addUserToContactList(final User user) {
        // contains uses User.equals, so a user equal to one already present is reported and not
        // added a second time.
        if (users.contains(user)) {
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(MainActivity.getInstance(), user.getFirstName() + " is already in your contact list", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                });

            }
        } else {
            // The list is changed even when no MainActivity exists. The toast and the rebuild
            // happen only when one does.
            users.add(user);
            Collections.sort(users);
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(MainActivity.getInstance(), user.getFirstName() + " " + MainActivity.getInstance().getString(R.string.added_successfully), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        if (isUserTab) {
                            onTabChanged("tab_user");
                        }
                    }
                });
            }
        }
    }

    public void addTeamToContactList(final Team mTeam) {
        // Same duplicate rule as for users, using Team.equals.
        if (teams.contains(mTeam)) {
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(MainActivity.getInstance(), mTeam.getName() + " " + getString(R.string.search_team_already_a_team), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                });

            }
        } else {
            teams.add(mTeam);
            Collections.sort(teams);

            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(MainActivity.getInstance(), mTeam.getName() + " " + MainActivity.getInstance().getString(R.string.added_successfully), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        if (!isUserTab) {
                            onTabChanged("tab_teams");
                        }
                    }
                });
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // From here on static callers see no fragment, while the shared lists stay.
        contactsFragment = null;
    }

    /**
     * Sorts the given list in place, makes that same list the shared one, and touches no view, so
     * it can be used while no fragment is shown.
     */
    public static void setUsers(ArrayList<User> contactList) {
        Log.i(TAG, "Setting users");
        Collections.sort(contactList);
        users = contactList;

        if (BubblesActivity.bubblesActivity != null) {
            BubblesActivity.bubblesActivity.refreshUserStatus();
        }
        if (InboxOutboxMessageActivity.getInboxOutboxMessageActivity() != null) {
            InboxOutboxMessageActivity.getInboxOutboxMessageActivity().refreshUserStatus();
        }
    }

    public static void setTeams(ArrayList<Team> teamlist) {
        // The given list is sorted in place and becomes the shared team list, and no view is
        // redrawn.
        Collections.sort(teamlist);
        teams = teamlist;
    }

    /**
     * Appends and re-sorts without any redraw. The shared team list must already exist, as
     * getTeams or setTeams create it.
     */
    public static void addPersonalGroupsStatic(ArrayList<Team> newTeams) {
        teams.addAll(newTeams);
        Collections.sort(teams);
    }

    /**
     * Same as addPersonalGroupsStatic, then rebuilds the teams tab if it is selected, using the
     * activity of the static fragment reference.
     */
    public void addPersonalGroups(ArrayList<Team> newTeams) {
        teams.addAll(newTeams);
        Collections.sort(teams);

        contactsFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isUserTab) {
                    onTabChanged("tab_teams");
                }
            }
        });
    }

    public void updatePersonalGroups(ArrayList<Team> newGroups) {
        Log.d(TAG, "updatePersonalGroups");
        // removeAll followed by addAll replaces by Team.equals: groups already present are swapped
        // for the new objects and unknown ones are added. Sorting then restores the order.
        teams.removeAll(newGroups);
        teams.addAll(newGroups);
        Collections.sort(teams);

        contactsFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isUserTab) {
                    onTabChanged("tab_teams");
                }
            }
        });
    }

    /**
     * Only while the users tab is selected is the shared list merged and the row of the first
     * given user replaced, so the list must hold at least one user. The merged list is not sorted
     * here; onTabChanged sorts it on the next rebuild.
     */
    public void updateUsers(ArrayList<User> usersList) {
        Log.i(TAG, "Updating users");
        if (isUserTab) {
            users.removeAll(usersList);
            users.addAll(usersList);
            int index = rows.indexOf(usersList.get(0));
            if (index != -1) {
                rows.set(index, usersList.get(0));
            }
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    adapterUsers.notifyDataSetChanged();

                }
            });

        }
        if (BubblesActivity.bubblesActivity != null) {
            BubblesActivity.bubblesActivity.refreshUserStatus();
        }
        if (InboxOutboxMessageActivity.getInboxOutboxMessageActivity() != null) {
            InboxOutboxMessageActivity.getInboxOutboxMessageActivity().refreshUserStatus();
        }

    }

    /**
     * Merges updated and new users into the shared list without sorting or redrawing. The bubbles
     * and inbox screens are still told to refresh user status.
     */
    public static void updateUsersStatic(ArrayList<User> updatedAndNewUsers) {
        Log.i(TAG, "Setting users static");
        users.removeAll(updatedAndNewUsers);
        users.addAll(updatedAndNewUsers);

        if (BubblesActivity.bubblesActivity != null) {
            BubblesActivity.bubblesActivity.refreshUserStatus();
        }
        if (InboxOutboxMessageActivity.getInboxOutboxMessageActivity() != null) {
            InboxOutboxMessageActivity.getInboxOutboxMessageActivity().refreshUserStatus();
        }
    }

    /**
     * Creates the list on first use, so callers always get a list, and it is the same object the
     * fragment uses.
     */
    public static ArrayList<User> getUsers() {
        if (users == null) {
            users = new ArrayList<>();
        }
        return users;
    }

    public static ArrayList<Team> getTeams() {
        if (teams == null) {
            teams = new ArrayList<>();
        }
        return teams;
    }

    /**
     * Confirmation dialog for removing a user. setCancelable(false) stops it from being dismissed
     * by back press or an outside tap.
     */
    private void showDeleteDialog(final User user) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.delete_user_dialog_title);
        dialog.setMessage(getActivity().getString(R.string.delete_dialog_message, user.getFirstName()))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int id) {
                        // The server delete is sent before the local removal. The users tab is
                        // then rebuilt, which recomputes the section headers and side index.
                        TCPConnectionManager.getTcpManager().
                                sendMsg_deleteUser(user.getUserID());
                        rows.remove(user);
                        users.remove(user);
                        adapterUsers.notifyDataSetChanged();
                        onTabChanged("tab_user");
                        dialogInterface.cancel();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                Log.i(TAG, "No clicked");
                dialogInterface.cancel();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    private void showDeleteDialog(final Team team) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // The title and the server message both depend on whether the team is a personal group.
        if (team instanceof PersonalGroup) {
            dialog.setTitle(R.string.delete_personal_group_dialog_title);
        } else {
            dialog.setTitle(R.string.delete_team_dialog_title);
        }
        dialog.setMessage(getActivity().getString(R.string.delete_dialog_message, team.getName()))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int id) {
                        if (team instanceof PersonalGroup) {
                            TCPConnectionManager.getTcpManager().sendMsg_deleteGroup(team.getId());
                        } else {
                            TCPConnectionManager.getTcpManager().sendMsg_deleteTeam(team.getId());
                        }
                        // After the local removal the teams tab is rebuilt, so the sections and
                        // the letter bar match the remaining teams.
                        rows.remove(team);
                        teams.remove(team);
                        adapterTeams.notifyDataSetChanged();
                        onTabChanged("tab_teams");
                        dialogInterface.cancel();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                Log.i(TAG, "No clicked");
                dialogInterface.cancel();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Offers edit or delete for a personal group. Edit hands the group to
     * CreateModifyGroupActivity under the key group.
     */
    private void showEditGroup(final PersonalGroup personalGroup) {

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_actions)
                .setItems(R.array.long_click_personal_group_row_array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == EDIT_GROUP) {
                            Intent intent = new Intent(getActivity(), CreateModifyGroupActivity.class);
                            intent.putExtra("group", personalGroup);
                            startActivity(intent);
                        } else if (which == DELETE_GROUP) {
                            showDeleteDialog(personalGroup);
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Offers delete or call for a user. Call goes through AppContext with the user's id.
     */
    private void showLongClickDialogAppear(final User user) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_actions)
                .setItems(R.array.long_click_contact_array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DELETE) {
                            showDeleteDialog(user);
                        } else if (which == CALL) {
                            AppContext.getInstance().callPressed(user.getUserID());
                        }

                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }


}
