/*
 * Robolectric tests for what the server's config drives: templates, statuses, responses and alert
 * skins, the button pages in ShopsActivity and TabActivity, and the PDF user guide. Config is
 * changed with server.pushConfig using a higher configTimestamp, after which the tests poll until
 * the screens show it. Buttons are found by walking the view tree for a MessageButton with the
 * given text, and long-clicking one sends its content, which the target's client receives as a
 * type-22 frame. One test starts its own server from an edited copy of the stub data file and
 * points Host and the bob client at it.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solletia.mmessanger.sip.NumpadFragment;
import com.solletia.model.MessageButton;
import com.solletia.model.Row;
import com.solletia.model.Team;
import com.solletia.model.Template;
import com.solletia.model.User;
import com.solletia.stubserver.SmapClient;
import com.solletia.stubserver.SmapServer;
import com.solletia.util.DbUtil;
import com.solletia.util.XmlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The config from the server, the button pages, ShopsActivity with its user guide, TabActivity. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends WithBob {

    /**
     * Added to every pushed config, so the settings section stays the same across pushes.
     */
    private static final String LOGO = "<settings><CustomerLogo>customer_logo.png</CustomerLogo></settings>";

    private static ShopsActivity shops() {
        // Drawer entry 9 starts ShopsActivity, which is returned once it has started.
        Host.open(Host.signedIn("alice", "alice1"), 9);
        return Host.await(ShopsActivity.class, 5000);
    }

    /** The page button showing that text, or null. */
    private static MessageButton button(View view, String text) {
        // Host.find walks the tree with the predicate. The result is null if no MessageButton
        // shows exactly that text, which runUntil polls on.
        return (MessageButton) Host.find(view,
                v -> v instanceof MessageButton && text.equals(((TextView) v).getText().toString()));
    }

    private static MessageButton button(ShopsActivity shops, String text) {
        return button(shops.getWindow().getDecorView(), text);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the latest dialog (an AppCompat one, as ShopsActivity shows). */
    private static String messageShown() {
        // Reads the standard message view, because the latest dialog here is not the platform
        // AlertDialog that dialog() casts to.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf turns a null item into "null" instead of throwing.
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    /** bob sends alice a message of that priority; it shows on her alert screen. */
    private void bobAlerts(DrawerActivity drawer, int priority, String text) throws Exception {
        // The priority doubles as the device message id, so each priority used within one test
        // gives a distinct id.
        bob.send(67, "<SmapSMS Priority=\"" + priority + "\" isDestinationDisplayId=\"false\"><Source userID=\"102\" />"
                + "<DestinationUser userID=\"101\" DeviceMessageID=\"" + priority + "\" /><Content>" + text
                + "</Content></SmapSMS>");
        assertTrue(Host.runUntil(() -> text.equals(
                ((TextView) drawer.findViewById(R.id.alert_content)).getText().toString()), 10000));
    }

    private static int alertBackground(DrawerActivity drawer) {
        return ((ColorDrawable) drawer.findViewById(R.id.alert_const_layout).getBackground()).getColor();
    }

    private static String ackOf(String received) {
        // Pulls the ServerMessageID digits out of the received frame with a whole-string regex,
        // where (?s) lets the dot cross line breaks, and wraps them in an ACK with ACKStatus 1. A
        // frame with ServerMessageID="42" gives an ACK with ServerMessageID="42".
        return "<SmapACK DeviceMessageID=\"0\" ServerMessageID=\""
                + received.replaceAll("(?s).*ServerMessageID=\"(\\d+)\".*", "$1") + "\" ACKStatus=\"1\"/>";
    }

    /** The templates, custom statuses and responses the screens offer, and the alert's background. */
    private static List<List<String>> configShown(DrawerActivity drawer) {
        // Drawer entry 7 lists the templates, read here by heading.
        Host.open(drawer, 7);
        ListView templates = drawer.findViewById(R.id.listViewTemplate);
        List<String> headings = new ArrayList<>();
        for (int i = 0; i < templates.getAdapter().getCount(); i++) {
            headings.add(((Template) templates.getAdapter().getItem(i)).getHeading());
        }
        Host.open(drawer, 0);
        // The other-status button and the response selector each open a list dialog. Each is read
        // and then dismissed before the next is opened.
        drawer.findViewById(R.id.button_other).performClick();
        List<String> statuses = items(dialog().getListView());
        dialog().dismiss();
        drawer.findViewById(R.id.progress_view_selector).performClick();
        List<String> responses = items(dialog().getListView());
        dialog().dismiss();
        // Returns four lists: the headings, the statuses, the responses and the alert colour in
        // hex. For example, 0xFFB00020 gives "ffb00020".
        return Arrays.asList(headings, statuses, responses, Arrays.asList(Integer.toHexString(alertBackground(drawer))));
    }

    @Test
    public void configFromTheLoginShowsOnItsScreensAndA72ReplacesIt() throws Exception {
        DrawerActivity drawer = Host.signedIn("alice", "alice1");
        // The logo appearing shows that the config from the login has been applied.
        assertTrue(Host.runUntil(() -> ((ImageView) drawer.findViewById(R.id.customer_logo)).getDrawable() != null, 10000));
        bobAlerts(drawer, 1, "Gas leak");
        List<List<String>> shown = configShown(drawer);     // the server's templates beside the app's own
        assertTrue(shown.get(0).containsAll(Arrays.asList("On my way", "Busy", "Done")));
        assertEquals(Arrays.asList(Arrays.asList("On break", "In a meeting"), Arrays.asList("Accept", "On route", "On scene"),
                Arrays.asList("ffb00020")), shown.subList(1, 4));

        // Timestamp 2 is newer than the login config, so the app takes it. Its Emergency skin
        // changes the background to #0D47A1.
        server.pushConfig("<config><configTimestamp>2</configTimestamp><templates><template><Name>Stand by</Name>"
                + "<Message>Standing by.</Message></template></templates>" + LOGO + "<statuses><status><Status>207"
                + "</Status><Description>Driving</Description></status></statuses><responses><response>"
                + "<LiveboardAndResourceStatus>YES</LiveboardAndResourceStatus><Description>Yes</Description></response>"
                + "<response><LiveboardAndResourceStatus>NO</LiveboardAndResourceStatus><Description>No</Description>"
                + "</response></responses><applicationSkins><applicationSkin><Priority>Emergency</Priority>"
                + "<BackgroundColour>#0D47A1</BackgroundColour></applicationSkin></applicationSkins></config>");
        assertTrue(Host.runUntil(() -> "Reconfiguring…".equals(ShadowToast.getTextOfLatestToast()), 10000));
        List<List<String>> replaced = Arrays.asList(Arrays.asList("Driving"), Arrays.asList("Yes", "No"),
                Arrays.asList("ff0d47a1"));
        // configShown reopens the screens on each poll. The new template must be there, the old
        // "Done" must be gone, and the rest must match.
        assertTrue(Host.runUntil(() -> {
            List<List<String>> now = configShown(drawer);
            return now.get(0).contains("Stand by") && !now.get(0).contains("Done") && now.subList(1, 4).equals(replaced);
        }, 15000));
    }

    @Test
    public void pageButtonsSendToTheirTargetsConfirmLinkAndShowReadState() throws Exception {
        ShopsActivity shops = shops();
        MessageButton callBob = button(shops, "Call Bob");
        MessageButton alarm = button(shops, "Alert Operations");
        // Both colours come from the page config: the gradient fill of one button and the text
        // colour of the other.
        assertEquals(0xFF2E7D32, ((GradientDrawable) callBob.getBackground()).getColor().getDefaultColor());
        assertEquals(0xFFFFFF00, alarm.getCurrentTextColor());

        // This button sends on a long click without asking first.
        callBob.performLongClick();
        String received = bob.await(22, 5000);
        assertTrue(received.contains("<Content>Please come to reception</Content>"));
        // Acknowledging the sent message turns the button's background into square_green.
        bob.send(19, ackOf(received));
        assertTrue(Host.runUntil(() -> shadowOf(callBob.getBackground()).getCreatedFromResId() == R.drawable.square_green, 5000));

        // The alarm asks first. The negative button sends nothing, so a 500 ms wait gets null,
        // while the positive button sends to team 1.
        alarm.performLongClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(1000);
        assertNull(bob.await(22, 500));
        alarm.performLongClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(300);
        received = bob.await(22, 5000);
        assertTrue(received.contains("<DestinationTeam teamID=\"1\""));
        assertTrue(received.contains("<Content>Fire alarm in the plant</Content>"));

        // A short click follows the link to the Incidents page, whose title and back label fill
        // the two header buttons.
        button(shops, "Incidents").performClick();
        Host.run(500);
        assertEquals("Incidents", ((TextView) shops.findViewById(R.id.button1)).getText().toString());
        assertEquals("Back to Home Screen", ((TextView) shops.findViewById(R.id.button2)).getText().toString());
        MessageButton spill = button(shops, "Spill");

        // Closing the server drops the service to LOGGED_IN_OFFLINE, after which a send shows the
        // try_later toast.
        server.close();
        assertTrue(Host.runUntil(() -> ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE, 10000));
        spill.performLongClick();
        assertEquals(shops.getString(R.string.try_later), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shopsFromTheDrawerShowsItsHomePageAndItsUserGuidePages() {
        ShopsActivity shops = shops();
        assertTrue(shops.getSupportFragmentManager().findFragmentById(R.id.shops_main_fragment) instanceof ShopFragmentMain);
        assertTrue(Host.runUntil(() -> ((ImageView) shops.findViewById(R.id.imgForLogo)).getDrawable() != null
                && shops.findViewById(R.id.userGuideButton).getVisibility() == View.VISIBLE, 10000));

        // The guide has two pages: next is disabled on the last page, and previous on the first.
        shops.findViewById(R.id.userGuideButton).performClick();
        PdfFullScreen guide = Host.await(PdfFullScreen.class, 5000);
        TextView title = guide.getActionBar().getCustomView().findViewById(R.id.title_center);
        assertEquals("User guide 1/2", title.getText().toString());
        guide.findViewById(R.id.next).performClick();
        assertEquals("User guide 2/2", title.getText().toString());
        assertFalse(guide.findViewById(R.id.next).isEnabled());
        guide.findViewById(R.id.previous).performClick();
        assertEquals("User guide 1/2", title.getText().toString());
        assertFalse(guide.findViewById(R.id.previous).isEnabled());
    }

    @Test
    public void theFlipBackHomeDueWhileTheUserGuideIsOpenShowsTheHomePageOnReturn() {
        ShopsActivity shops = shops();
        button(shops, "Incidents").performClick();
        assertTrue(Host.runUntil(() -> shops.findViewById(R.id.userGuideButton).getVisibility() == View.VISIBLE, 10000));
        shops.findViewById(R.id.userGuideButton).performClick();
        PdfFullScreen guide = Host.await(PdfFullScreen.class, 5000);
        // Ninety seconds of main-looper time pass while the guide is in front, so anything
        // scheduled for the pages comes due in that time.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);     // the pages are stopped behind the guide
        // Up closes the guide, and on return the home page with Call Bob must show.
        assertTrue(shadowOf(guide).clickMenuItem(android.R.id.home));
        assertTrue(Host.runUntil(() -> button(shops, "Call Bob") != null, 5000));
    }

    @Test
    public void tabActivityFromTheDrawerShowsEachTabAndAsksTheSettingsPassword() throws Exception {
        server.close();     // carol is shown signed out (type 0), and a button of the home page calls her
        Path data = Files.createTempDirectory("smap").resolve("data.xml");     // beside the user guide
        // The symbolic link puts the stub files beside the edited copy, where the user guide is
        // looked for.
        Files.createSymbolicLink(data.resolveSibling("files"), Paths.get("stubs/server/files").toAbsolutePath());
        // Every status="0" entry also gets type="0". Button 9 is added to page 1 at row 1, column
        // 2, with an out-of-reach message, and a target aims it at user 103.
        Files.writeString(data, Files.readString(Paths.get("stubs/server/data.xml"))
                .replace("status=\"0\"", "status=\"0\" type=\"0\"")
                .replace("</buttons>", "<button><ButtonID>9</ButtonID><BelongToPageID>1</BelongToPageID><Title>Call Carol"
                        + "</Title><Content>Desk 3</Content><OutOfReachMessage>Carol is off duty</OutOfReachMessage>"
                        + "<Row>1</Row><Column>2</Column></button></buttons>")
                .replace("</buttonTargets>", "<buttonTarget><ButtonID>9</ButtonID><Target>(ID_USER/103/) Carol Clark"
                        + "</Target></buttonTarget></buttonTargets>"));
        // Port 0 lets the server pick a free port. Host and a new bob client are pointed at that
        // port, because the earlier ones were bound to the closed server.
        server = new SmapServer(0, data);
        server.start();
        Host.pointAt(server.getPort());
        bob.close();
        bob = new SmapClient("127.0.0.1", server.getPort());
        assertEquals(SmapClient.LOGIN_OK, bob.login("bob", "bob1"));
        DrawerActivity drawer = Host.signedIn("alice", "alice1");
        // Drawer entry 15 starts TabActivity.
        Host.open(drawer, 15);
        TabActivity tabs = Host.await(TabActivity.class, 5000);
        ActionBar bar = tabs.getSupportActionBar();
        List<Class<?>> screens = Arrays.asList(StatusFragment.class, MessagesFragment.class, NumpadFragment.class,
                ContactsFragment.class, TemplatesFragment.class, ShopFragmentMain.class);
        List<String> titles = new ArrayList<>();
        // Each tab is selected in turn. Its fragment is found by the tag FragmentPagerAdapter
        // gives it ("android:switcher:" + pager id + ":" + position), and it must be of the
        // expected class and resumed.
        for (int i = 0; i < bar.getTabCount(); i++) {
            titles.add(((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.tabText)).getText().toString());
            bar.selectTab(bar.getTabAt(i));
            Host.run(300);
            Fragment shown = tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainTabs + ":" + i);
            assertTrue(titles.get(i), screens.get(i).isInstance(shown) && shown.isResumed());
        }
        assertEquals(Arrays.asList("PROFILE", "MESSAGES", "PHONE", "CONTACTS", "TEMPLATES", "BUTTONS"), titles);
        button(tabs.getWindow().getDecorView(), "Incidents").performClick();    // a linked page opens over the tabs
        Host.run(500);
        assertEquals("Incidents", ((TextView) tabs.findViewById(R.id.button1)).getText().toString());
        // Pops the linked page to get back to the buttons.
        tabs.getSupportFragmentManager().popBackStackImmediate();

        button(tabs.getWindow().getDecorView(), "Call Bob").performLongClick();
        assertTrue(bob.await(22, 5000).contains("<Content>Please come to reception</Content>"));
        // carol is shown as out of reach, so this button shows its OutOfReachMessage instead of
        // sending.
        button(tabs.getWindow().getDecorView(), "Call Carol").performLongClick();
        assertEquals("Carol is off duty", messageShown());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(Host.runUntil(() -> tabs.findViewById(R.id.userGuideButton).getVisibility() == View.VISIBLE, 10000));
        tabs.findViewById(R.id.userGuideButton).performClick();
        PdfFullScreen guide = Host.await(PdfFullScreen.class, 5000);
        guide.findViewById(R.id.next).performClick();
        assertEquals("User guide 2/2", ((TextView) guide.findViewById(R.id.title_center)).getText().toString());
        // clickMenuItem returns true once the click is handled, and the guide must then be
        // finishing.
        assertTrue(shadowOf(guide).clickMenuItem(android.R.id.home) && guide.isFinishing());

        Toolbar toolbar = tabs.findViewById(R.id.action_bar);
        // One of the two passwords is refused with the wrongPassword toast, and the other opens
        // SettingsActivity.
        for (String password : new String[] {"1234", "4321"}) {
            toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
            ((EditText) dialog().findViewById(R.id.password)).setText(password);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.run(300);
        }
        assertEquals(tabs.getString(R.string.wrongPassword), ShadowToast.getTextOfLatestToast());
        assertNotNull(Host.await(SettingsActivity.class, 5000));

        Host.open(drawer, 9);     // the same offline dialog in ShopsActivity
        button(Host.await(ShopsActivity.class, 5000), "Call Carol").performLongClick();
        assertEquals("Carol is off duty", messageShown());
    }

    @Test
    public void gridPagesPlaceButtonsByRowAndColumnWithEmptyColumnsKept() throws Exception {
        ShopsActivity shops = shops();
        // Page 1 uses rows and columns. B1 is at row 2, column 2; B2 at row 1, column 3; B3 at row
        // 1, column 1.
        server.pushConfig("<config><configTimestamp>3</configTimestamp>" + LOGO + "<pages><page><PageID>1</PageID>"
                + "<BackgroundColour>#000000</BackgroundColour><Title>Grid</Title><IsUsingRowsAndColumns>true"
                + "</IsUsingRowsAndColumns></page></pages><buttons>" + gridButton(1, 2, 2) + gridButton(2, 1, 3)
                + gridButton(3, 1, 1) + "</buttons><buttonTargets/></config>");
        assertTrue(Host.runUntil(() -> button(shops, "B1") != null, 10000));
        LinearLayout rows = shops.findViewById(R.id.outerLinearLayout);
        int width = shops.getResources().getDisplayMetrics().widthPixels;
        // There are two rows. Row 1 reaches column 3, so its empty column 2 becomes a Space of
        // width/3. Row 2 reaches column 2, so its empty column 1 is width/2. On a 480 px screen
        // those are 160 and 240.
        assertEquals(2, rows.getChildCount());
        ViewGroup first = (ViewGroup) rows.getChildAt(0);
        ViewGroup second = (ViewGroup) rows.getChildAt(1);
        assertEquals(button(shops, "B3"), first.getChildAt(0));
        assertEquals(width / 3, ((Space) first.getChildAt(1)).getMinimumWidth());     // column 2 of 3 is empty
        assertEquals(button(shops, "B2"), first.getChildAt(2));
        assertEquals(width / 2, ((Space) second.getChildAt(0)).getMinimumWidth());    // column 1 of 2 is empty
        assertEquals(button(shops, "B1"), second.getChildAt(1));

        // A button without a Row on a row-and-column page makes the app show a dialog titled with
        // the error string.
        server.pushConfig("<config><configTimestamp>4</configTimestamp>" + LOGO + "<pages><page><PageID>1</PageID>"
                + "<Title>Grid</Title><IsUsingRowsAndColumns>true</IsUsingRowsAndColumns></page></pages><buttons>"
                + gridButton(1, 1, 1).replace("<Row>1</Row>", "") + "</buttons><buttonTargets/></config>");
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && shadowOf(dialog()).getTitle().equals(shops.getString(R.string.error)), 10000));
    }

    private static String gridButton(int id, int row, int column) {
        // Position reuses the id, so the buttons are listed in id order.
        return "<button><ButtonID>" + id + "</ButtonID><BelongToPageID>1</BelongToPageID><Position>" + id + "</Position>"
                + "<Title>B" + id + "</Title><Content>b</Content><Size>squareMedium</Size><Row>" + row + "</Row><Column>"
                + column + "</Column></button>";
    }

    @Test
    public void buttonTargetsNameUsersAndTeamsAndATargetNotInTheContactsIsAddedFirst() throws Exception {
        // Targets take the form "(ID_USER/id/) name" or "(ID_TEAM/id/) name". For a user, "Bob
        // Baker" yields the last name Baker. Any other kind, such as ID_SITE, gives null.
        Row user = XmlUtil.parseTargetUserTeam("(ID_USER/102/) Bob Baker", false);
        assertEquals(102, ((User) user).getUserID());
        assertEquals("Baker", ((User) user).getLastName());
        Row team = XmlUtil.parseTargetUserTeam("(ID_TEAM/3/) Night Shift", false);
        assertEquals(Long.valueOf(3), ((Team) team).getId());
        assertEquals("Night Shift", ((Team) team).getName());
        assertNull(XmlUtil.parseTargetUserTeam("(ID_SITE/3/) Depot", false));

        ShopsActivity shops = shops();
        // carol signs in so she can receive. The pushed config targets user 103, and the test
        // waits until DbUtil knows her before using the button.
        try (SmapClient carol = new SmapClient("127.0.0.1", server.getPort())) {
            assertEquals(SmapClient.LOGIN_OK, carol.login("carol", "carol1"));
            server.pushConfig("<config><configTimestamp>5</configTimestamp>" + LOGO + "<pages><page><PageID>1</PageID>"
                    + "<Title>Home</Title></page></pages><buttons><button><ButtonID>9</ButtonID><BelongToPageID>1"
                    + "</BelongToPageID><Title>Call Carol</Title><Content>Desk 3</Content><Size>squareMedium</Size>"
                    + "</button></buttons><buttonTargets><buttonTarget><ButtonID>9</ButtonID><Target>(ID_USER/103/) "
                    + "Carol Clark</Target></buttonTarget></buttonTargets></config>");
            assertTrue(Host.runUntil(() -> button(shops, "Call Carol") != null
                    && DbUtil.getDbUtil().isUserExist(103), 10000));
            button(shops, "Call Carol").performLongClick();
            assertTrue(carol.await(22, 5000).contains("<Content>Desk 3</Content>"));
        }
    }

    @Test
    public void theAlertTakesTheSkinOfItsPriorityElseThatPrioritysOwnLook() throws Exception {
        DrawerActivity drawer = Host.signedIn("alice", "alice1");
        TextView title = drawer.findViewById(R.id.alert_title);
        bobAlerts(drawer, 3, "Coffee is ready");     // the config has no skin for Normal
        assertEquals(drawer.getString(R.string.call_alert), title.getText().toString());
        // With no skin for this priority, the alert falls back to the call_alert title and the
        // normal_priority_alert_bg colour.
        assertEquals(drawer.getColor(R.color.normal_priority_alert_bg), alertBackground(drawer));
        bobAlerts(drawer, 2, "Pump failure");
        // The skin for priority 2 in the login config gives the title Assistance, the background
        // 0xFFE65100 and black title text.
        assertEquals("Assistance", title.getText().toString());
        assertEquals(0xFFE65100, alertBackground(drawer));
        assertEquals(0xFF000000, title.getCurrentTextColor());
    }
}
