/*
 * Robolectric tests that drive alice's session in the app against a local stub server, using Host
 * to run the main looper in real time and to keep the activity stack. Each test signs in, opens a
 * drawer screen and then acts through list rows, menu items, dialogs and the action bar's search
 * field. After each action it polls until the screen or the server shows the result. The helpers
 * read rows back as plain text and find rows by their item's toString. Some tests connect a second
 * SmapClient to change or read data on the server directly. setUp and tearDown reset the app's
 * statics around each test, and the server lives only for that one test.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.solletia.model.PersonalGroup;
import com.solletia.model.User;
import com.solletia.stubserver.SmapClient;
import com.solletia.stubserver.SmapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Contacts and teams, search and add, personal groups, and the user's own status. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Replaced in the last test by a server with edited data; tearDown closes whichever one is
     * current.
     */
    private SmapServer server;
    /**
     * Stays null until open() runs; tearDown only finishes it when a test got that far.
     */
    private DrawerActivity drawer;

    @Before
    public void setUp() {
        // Clears the statics an earlier test left behind, so this test's sign-in starts logged out
        // with empty lists.
        Host.reset();
        // startServer also writes the server's port to the app's settings, so the sign-in below
        // connects here.
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        if (drawer != null) {
            drawer.finish();   // its contacts screen, which the service would otherwise still feed in later tests
            // Lets the host pause, stop and destroy the finished drawer before reset empties the
            // stack.
            Host.run(100);
        }
        // Reset runs before the server closes, so the app's TCP link is shut down while its peer
        // still exists.
        Host.reset();
        server.close();
    }

    /** Signs alice in, waits for her lists, and opens the drawer item at that position. */
    private void open(int drawerItem) {
        drawer = Host.signedIn("alice", "alice1");
        assertNotNull(drawer);
        // A non-empty team list shows that the sign-in fetched alice's lists; waits at most 5 s.
        assertTrue(Host.runUntil(() -> !ContactsFragment.getTeams().isEmpty(), 5000));
        // The tests use item 6 for the contacts screen and item 8 for the status screen; Host.open
        // then runs the host for 1000 ms.
        Host.open(drawer, drawerItem);
    }


    /** What each row of the list shows: a section letter, a user's name, a team's name or a group member. */
    private static List<String> shown(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yet yields an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Builds a fresh row with no recycled view, so reading it does not depend on the list
            // having been laid out.
            View row = adapter.getView(i, null, list);
            if (row.getId() == R.id.contactRowId) {
                // A contact row becomes "first last", for example "Bob Baker".
                texts.add(((TextView) row.findViewById(R.id.firstNameContactRow)).getText() + " "
                        + ((TextView) row.findViewById(R.id.lastNameContactRow)).getText());
            } else if (row.getId() == R.id.teamRowId) {
                texts.add(((TextView) row.findViewById(R.id.teamNameTeamRow)).getText().toString());
            } else {
                // Any other row is cast to TextView as a whole, which covers section letters and
                // group members.
                texts.add(((TextView) row).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Reads the side index letters in order; every child is cast to TextView.
     */
    private static List<String> index(LinearLayout side) {
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < side.getChildCount(); i++) {
            letters.add(((TextView) side.getChildAt(i)).getText().toString());
        }
        return letters;
    }

    /**
     * Matches on the adapter item's toString, not on the row text. The tests rely on a user's
     * toString reading "first last".
     */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                return i;
            }
        }
        // Fails with the rows as they are shown, which makes a missing name easy to diagnose.
        throw new AssertionError(text + " not in " + shown(list));
    }

    /** The status icon on the row of that user. */
    private static int statusIcon(ListView list, String name) {
        ImageView icon = list.getAdapter().getView(row(list, name), null, list).findViewById(R.id.statusIconContactRow);
        // The drawable's source resource id, so tests compare against R.drawable constants.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static void tap(ListView list, String text) {
        int i = row(list, text);
        // Passes the row index as both position and id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static void longPress(ListView list, String text) {
        int i = row(list, text);
        // Calls the long-click listener directly instead of simulating a touch.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
    }

    /** Taps the button or action bar item of that text. */
    private static void tap(Activity screen, int text) {
        String label = screen.getString(text);
        // Host.find searches depth first and returns null when nothing matches, so a missing label
        // throws here.
        Host.find(screen.getWindow().getDecorView(),
                v -> v instanceof TextView && label.contentEquals(((TextView) v).getText())).performClick();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of the list dialog shown last. */
    private static void choose(int position) {
        ListView choices = dialog().getListView();
        choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
    }

    private static boolean toasted(int text) {
        // Only the latest toast counts, so a later toast hides a matching earlier one; polls for
        // up to 5 s.
        return Host.runUntil(() -> RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /** Types the text in the action bar's search field, submits it and waits for the result list. */
    private static ListView search(SearchActivity screen, String text, int listId) {
        View decor = screen.getWindow().getDecorView();
        // The SearchView only appears once the action bar menu exists, so this waits for it first.
        assertTrue(Host.runUntil(() -> Host.find(decor, SearchView.class::isInstance) != null, 5000));
        SearchView field = (SearchView) Host.find(decor, SearchView.class::isInstance);
        View typed = Host.find(field, EditText.class::isInstance);
        typed.requestFocus();
        shadowOf(screen).setCurrentFocus(typed);   // the host's getCurrentFocus knows only what it is told
        ListView list = screen.findViewById(listId);
        // The adapter before submitting is kept so the wait below can tell when a result has been
        // installed.
        ListAdapter before = list.getAdapter();
        // Passing true submits the query as well as typing it.
        field.setQuery(text, true);
        // Even an empty result must install a new adapter, or this wait times out.
        assertTrue(Host.runUntil(() -> list.getAdapter() != before, 5000));
        return list;
    }

    @Test
    public void contactsShowUsersAndTeamsWithStatusRefreshAndLiveChanges() throws Exception {
        open(6);
        ListView users = drawer.findViewById(R.id.myListViewUsers);
        assertEquals(List.of("B", "Bob Baker", "C", "Carol Clark"), shown(users));
        assertEquals(List.of("B", "C"), index(drawer.findViewById(R.id.sideIndexUsers)));
        // In the stub data Bob starts online and Carol absent.
        assertEquals(R.drawable.online_sip, statusIcon(users, "Bob Baker"));
        assertEquals(R.drawable.absent, statusIcon(users, "Carol Clark"));

        try (SmapClient bob = new SmapClient("127.0.0.1", server.getPort())) {
            // A second session signed in as bob pushes status changes that alice's screen must
            // receive live.
            assertEquals(SmapClient.LOGIN_OK, bob.login("bob", "bob1"));
            // Message 3 carries a status code; code 3 maps to busy_sip, as the table in the last
            // test shows.
            bob.send(3, "<Status>3</Status>");
            assertTrue(Host.runUntil(() -> statusIcon(users, "Bob Baker") == R.drawable.busy_sip, 5000));
        }

        // what the app lost shows again after a refresh
        ((User) users.getAdapter().getItem(row(users, "Bob Baker"))).setStatus(0);
        // The local change alone switches the icon to absent_sip; only the refresh brings back
        // busy from the server.
        assertEquals(R.drawable.absent_sip, statusIcon(users, "Bob Baker"));
        shadowOf(drawer).clickMenuItem(R.id.action_refresh);
        assertTrue(Host.runUntil(() -> statusIcon(users, "Bob Baker") == R.drawable.busy_sip, 5000));

        TabHost tabs = drawer.findViewById(R.id.TabHost01);
        tabs.setCurrentTab(1);
        ListView teams = drawer.findViewById(R.id.myListViewTeams);
        assertEquals(List.of("O", "Operations", "S", "Security"), shown(teams));
        assertEquals(List.of("O", "S"), index(drawer.findViewById(R.id.sideIndexTeams)));
        // Emptying the static team list makes the refresh's effect observable as the count
        // returning to 2.
        ContactsFragment.getTeams().clear();
        shadowOf(drawer).clickMenuItem(R.id.action_refresh);
        tabs.setCurrentTab(0);   // the team list arrives while the users are shown
        assertTrue(Host.runUntil(() -> ContactsFragment.getTeams().size() == 2, 5000));
        // Gives the team list time to be applied to its list view before the tab is shown.
        Host.run(300);
        tabs.setCurrentTab(1);
        assertEquals(List.of("O", "Operations", "S", "Security"), shown(teams));
    }

    @Test
    public void searchAndAddUserAndTeamDeleteContactAndNoMatch() throws Exception {
        open(6);
        ListView users = drawer.findViewById(R.id.myListViewUsers);
        shadowOf(drawer).clickMenuItem(R.id.action_search);
        SearchActivity searching = Host.await(SearchActivity.class, 5000);
        // A search with no match still installs an empty adapter, then toasts.
        assertEquals(List.of(), shown(search(searching, "zzz", R.id.myListViewUsers)));
        assertTrue(toasted(R.string.search_no_match));

        ListView found = search(searching, "driv", R.id.myListViewUsers);
        assertEquals(List.of("D", "David Dunn"), shown(found));
        // A user not yet in the contacts gets an add confirmation; the positive button adds them
        // to the drawer's list.
        tap(found, "David Dunn");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.runUntil(() -> shown(users).contains("David Dunn"), 5000));
        // Finishing the search screen uncovers the drawer on the host's next step.
        searching.finish();
        Host.await(DrawerActivity.class, 5000);

        TabHost tabs = drawer.findViewById(R.id.TabHost01);
        tabs.setCurrentTab(1);
        ListView teams = drawer.findViewById(R.id.myListViewTeams);
        shadowOf(drawer).clickMenuItem(R.id.action_search);
        searching = Host.await(SearchActivity.class, 5000);
        ListView foundTeams = search(searching, "log", R.id.myListViewTeams);
        assertEquals(List.of("L", "Logistics"), shown(foundTeams));
        tap(foundTeams, "Logistics");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.runUntil(() -> shown(teams).contains("Logistics"), 5000));
        searching.finish();
        Host.await(DrawerActivity.class, 5000);

        tabs.setCurrentTab(0);
        // A long press on a contact asks to delete it; the positive answer removes her and toasts.
        longPress(users, "Carol Clark");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toasted(R.string.user_deleted));
        assertFalse(shown(users).contains("Carol Clark"));
        assertEquals(List.of("B", "Bob Baker", "D", "David Dunn"), shown(users));   // her section goes with her

        try (SmapClient alice = new SmapClient("127.0.0.1", server.getPort())) {   // her lists on the server
            assertEquals(SmapClient.LOGIN_OK, alice.login("alice", "alice1"));
            // Message 5 asks for the contact list, which the server answers with message 6;
            // messages 23 and 24 do the same for teams.
            alice.send(5, "");
            String contacts = alice.await(6, 5000);
            assertTrue(contacts.contains("David") && contacts.contains("Bob") && !contacts.contains("Carol"));
            alice.send(23, "");
            assertTrue(alice.await(24, 5000).contains("Logistics"));
        }
    }

    private static void answer(int button) {
        // Always clicks on the dialog shown last.
        dialog().getButton(button).performClick();
    }

    @Test
    public void personalGroupIsCreatedModifiedAndDeletedAndNeedsAName() {
        open(6);
        ((TabHost) drawer.findViewById(R.id.TabHost01)).setCurrentTab(1);
        ListView teams = drawer.findViewById(R.id.myListViewTeams);
        shadowOf(drawer).clickMenuItem(R.id.action_create_new_group);
        CreateModifyGroupActivity group = Host.await(CreateModifyGroupActivity.class, 5000);

        // Saving without a name toasts an error and leaves the screen open.
        tap(group, R.string.action_save);
        assertTrue(toasted(R.string.error_group_name_empty));
        assertFalse(group.isFinishing());

        ((EditText) group.findViewById(R.id.groupDisplayNameTV)).setText("Night shift");
        tap(group, R.string.action_add_member);
        ContactsAddActivity picker = Host.await(ContactsAddActivity.class, 5000);
        // Tapping in the picker adds the member at once; the picker stays open until it is
        // finished.
        tap((ListView) picker.findViewById(R.id.myListViewUsers), "Bob Baker");
        ((TabHost) picker.findViewById(R.id.TabHost01)).setCurrentTab(1);
        tap((ListView) picker.findViewById(R.id.myListViewTeams), "Operations");
        picker.finish();
        Host.await(CreateModifyGroupActivity.class, 5000);
        // Members are listed in the order they were picked.
        assertEquals(List.of("Bob Baker", "Operations"), shown(group.findViewById(R.id.groupMembersListView)));
        tap(group, R.string.action_save);
        Host.await(DrawerActivity.class, 5000);
        // The new personal group appears among the teams.
        assertTrue(Host.runUntil(() -> shown(teams).contains("Night shift"), 5000));

        longPress(teams, "Night shift");
        choose(0);   // Edit
        group = Host.await(CreateModifyGroupActivity.class, 5000);
        ListView members = group.findViewById(R.id.groupMembersListView);
        assertEquals(List.of("Bob Baker", "Operations"), shown(members));
        ((EditText) group.findViewById(R.id.groupDisplayNameTV)).setText("Day shift");
        // A long press on a member asks to remove it; the positive answer removes Bob.
        longPress(members, "Bob Baker");
        answer(DialogInterface.BUTTON_POSITIVE);
        tap(group, R.string.action_search_user);
        SearchActivity searching = Host.await(SearchActivity.class, 5000);
        // From the group screen, tapping a search result adds the user as a member.
        tap(search(searching, "carol", R.id.myListViewUsers), "Carol Clark");
        searching.finish();
        Host.await(CreateModifyGroupActivity.class, 5000);
        tap(group, R.string.action_save);
        Host.await(DrawerActivity.class, 5000);
        assertTrue(Host.runUntil(() -> shown(teams).contains("Day shift"), 5000));
        assertFalse(shown(teams).contains("Night shift"));
        assertTrue(shown(teams).contains("Operations"));   // a team is not a group of the same id
        PersonalGroup saved = (PersonalGroup) teams.getAdapter().getItem(row(teams, "Day shift"));
        assertEquals("[Carol Clark, Operations]", saved.getGroupMembers().toString());   // as the server answered

        longPress(teams, "Day shift");
        choose(1);   // Delete
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toasted(R.string.group_deleted));
        assertFalse(shown(teams).contains("Day shift"));
    }

    @Test
    public void statusScreenShowsTheUserAndChangesStatusAndNightMode() {
        open(8);
        assertEquals("Alice Archer", ((TextView) drawer.findViewById(R.id.userNameTextView)).getText().toString());
        assertEquals("Operations", ((TextView) drawer.findViewById(R.id.departmentTextView)).getText().toString());
        assertEquals("Supervisor", ((TextView) drawer.findViewById(R.id.positionTextView)).getText().toString());
        ImageView status = drawer.findViewById(R.id.statusImageView);
        assertEquals(R.drawable.onlinebig, shadowOf(status.getDrawable()).getCreatedFromResId());

        // Tapping the status image opens a list of statuses; entry 2 is Busy, which the server
        // stores as code 3.
        status.performClick();
        choose(2);   // Busy
        assertTrue(Host.runUntil(() -> server.statusOf("alice") == 3, 5000));
        // Toggles night mode so that its persistence can be checked below.
        drawer.findViewById(R.id.switch1).performClick();

        // Leaving the screen and opening it again rebuilds it from the saved state.
        Host.open(drawer, 0);
        Host.open(drawer, 8);
        status = drawer.findViewById(R.id.statusImageView);
        assertEquals(R.drawable.busybig, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertTrue(((CompoundButton) drawer.findViewById(R.id.switch1)).isChecked());
    }

    @Test
    public void listRulesSortingSectionsMembershipAndStatusCodes() throws Exception {
        // Replaced by a server over a copy of the data that adds one more contact to the contact
        // list, lowercases Bob's first name, and gives David a first name starting with a digit
        // and type 0.
        server.close();
        Path data = Files.createTempFile("smap", ".xml");
        Files.writeString(data, Files.readString(Paths.get("stubs/server/data.xml"))
                .replace("contacts=\"102,103\"", "contacts=\"102,103,104\"")
                .replace("firstName=\"Bob\"", "firstName=\"bob\"")
                .replace("firstName=\"David\"", "firstName=\"7th\" type=\"0\""));
        server = new SmapServer(0, data);
        server.start();
        // Must come before open(), so that sign-in connects to the new port.
        Host.pointAt(server.getPort());
        open(6);
        ListView users = drawer.findViewById(R.id.myListViewUsers);
        // by name ignoring case, a section per first letter, digits under "#"
        assertEquals(List.of("#", "7th Dunn", "B", "bob Baker", "C", "Carol Clark"), shown(users));
        assertEquals(List.of("#", "B", "C"), index(drawer.findViewById(R.id.sideIndexUsers)));
        assertEquals(R.drawable.logouticon, statusIcon(users, "7th Dunn"));   // type 0: shown signed out

        // Indexed by status code 0 to 5; codes 1 and 2 both show online_sip.
        int[] icons = {R.drawable.absent_sip, R.drawable.online_sip, R.drawable.online_sip, R.drawable.busy_sip,
                R.drawable.oncall_sip, R.drawable.transfer_sip};
        try (SmapClient bob = new SmapClient("127.0.0.1", server.getPort())) {
            assertEquals(SmapClient.LOGIN_OK, bob.login("bob", "bob1"));
            // Counts down from 5, so each step changes the code. The step from 2 to 1 keeps the
            // same icon and passes at once.
            for (int code = 5; code >= 0; code--) {
                bob.send(3, "<Status>" + code + "</Status>");
                int icon = icons[code];
                assertTrue("status " + code, Host.runUntil(() -> statusIcon(users, "bob Baker") == icon, 5000));
            }
        }

        // a user already in the contacts is offered a message, not added again
        shadowOf(drawer).clickMenuItem(R.id.action_search);
        SearchActivity searching = Host.await(SearchActivity.class, 5000);
        // Bob is already a contact, so tapping him offers a new message dialog, not an add
        // confirmation.
        tap(search(searching, "bob", R.id.myListViewUsers), "bob Baker");
        assertEquals(searching.getString(R.string.new_message_dialog_title), shadowOf(dialog()).getTitle().toString());
    }
}
