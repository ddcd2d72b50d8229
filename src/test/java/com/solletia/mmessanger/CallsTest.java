/*
 * Robolectric tests that drive SIP calls end to end against a local SmapServer started before
 * every test. Calls are placed from the app's own screens, or far-end events are injected through
 * the PortSipSdk that AppContext hands out (incomingCall, remoteAnswer, remoteHangUp, hangUp). The
 * tests then check the call screen's widgets, the engine's call state and the current Session.
 * Host pumps the main looper, waits for a given activity to come on top, and polls conditions with
 * a time limit. setUp and tearDown reset Host around every test, so screens, service and server
 * from one test do not feed the next.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;
import com.solletia.mmessanger.sip.Session;
import com.solletia.mmessanger.sip.SipCallActivity;
import com.solletia.model.User;
import com.solletia.stubserver.SmapClient;
import com.solletia.stubserver.SmapServer;
import com.solletia.util.DbUtil;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** SIP calls through the PortSip stand-in, placed from the app's screens and received from the network. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /**
     * The far end used by most tests; its extension 1102 is the one alice's contacts resolve to
     * "Bob Baker", which the call screen is expected to show.
     */
    private static final String BOB = "sip:1102@127.0.0.1";

    private SmapServer server;
    /**
     * Set by whichever sign-in the test performs; tearDown finishes it only when it was set.
     */
    private DrawerActivity drawer;

    @Before
    public void setUp() {
        // Reset before the server starts so nothing left by an earlier test carries over into this
        // one.
        Host.reset();
        server = Host.startServer();
        // Robolectric's ShadowMediaPlayer needs media info for any data source it is given; a
        // default MediaInfo for every source covers whatever tone the call screen loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());   // the ring-back tone plays
    }

    @After
    public void tearDown() {
        if (drawer != null) {
            drawer.finish();   // its screens, which the service would otherwise still feed in later tests
            // Lets the finish callbacks run on the looper before Host is reset below.
            Host.run(100);
        }
        // Host is reset before the server closes, so the app is no longer talking to it when the
        // socket goes away.
        Host.reset();
        server.close();
    }

    /**
     * The same engine object the app uses, so events injected through it reach the app's own
     * listeners.
     */
    private static PortSipSdk sdk() {
        return AppContext.getInstance().getPortSIPSDK();
    }

    private static Session session() {
        return AppContext.getInstance().getCurrentSession();
    }

    /** alice signed in, with the contacts whose names the call screen shows. */
    private void alice() {
        drawer = Host.signedIn("alice", "alice1");
        // Contacts arrive from the server after sign-in; waiting up to 5 s until extension 1102
        // has a display name keeps the "Bob Baker" assertions from racing that sync.
        assertTrue(Host.runUntil(() -> !DbUtil.getDbUtil().getDisplayNameForSipExt("1102").isEmpty(), 5000));
    }

    private static void selectTab(TabActivity tabs, int position) {
        tabs.getSupportActionBar().getTabAt(position).select();
        // Gives the newly selected tab 300 ms to show its fragment before the caller looks at it.
        Host.run(300);
    }

    /** The tab screen (the drawer's last item) on its phone tab. */
    private TabActivity phoneTab() {
        Host.open(drawer, 15);
        TabActivity tabs = Host.await(TabActivity.class, 5000);
        // Position 2 is the phone tab that holds the number pad.
        selectTab(tabs, 2);
        return tabs;
    }

    private static void press(View pad, int... keys) {
        for (int key : keys) {
            // Ids are looked up inside the given pad, so the same helper serves the tab's number
            // pad and the in-call keypad.
            pad.findViewById(key).performClick();
        }
    }

    private static String shownName(SipCallActivity call) {
        return ((TextView) call.findViewById(R.id.tvSipUserName)).getText().toString();
    }

    /** bob calls alice and she answers on the call screen; the in-call buttons show. */
    private static SipCallActivity answerBob() {
        // An empty display name leaves the app to take the caller's name from the contacts.
        sdk().incomingCall(BOB, "");
        SipCallActivity call = Host.await(SipCallActivity.class, 5000);
        call.findViewById(R.id.bSipAccept).performClick();
        // The hold button exists only once the call is connected, so its appearance marks the
        // switch to in-call controls.
        assertTrue(Host.runUntil(() -> call.findViewById(R.id.button_ongoing_hold) != null, 5000));
        return call;
    }

    /** The far end answers the call placed here: the in-call controls take Accept and Decline's place. */
    private static void answeredByTheFarEnd(SipCallActivity call, long id) {
        // The engine answers 0 when the far end's answer is applied to a call it knows.
        assertEquals(0, sdk().remoteAnswer(id));
        assertTrue(Host.runUntil(() -> call.findViewById(R.id.button_ongoing_hold) != null, 5000));
        assertEquals(call.getString(R.string.title_active_call), call.getTitle());
        assertEquals("Bob Baker", shownName(call));
        assertEquals(View.GONE, call.findViewById(R.id.bSipDecline).getVisibility());
    }

    @Test
    public void dialledNumberIsAnsweredAndHungUpByTheFarEndAndTheDialerReturns() {
        alice();
        TabActivity tabs = phoneTab();
        // Keys 1, 1, 0, 2 dial "1102", bob's extension, which is why the screen then reads
        // "Calling Bob Baker".
        press(tabs.getNumpadFragment().getView(),
                R.id.numpad_key_1, R.id.numpad_key_1, R.id.numpad_key_0, R.id.numpad_key_2, R.id.numpad_call);
        SipCallActivity call = Host.await(SipCallActivity.class, 5000);
        assertEquals(call.getString(R.string.calling_x, "Bob Baker"), shownName(call));
        assertEquals(call.getString(R.string.outgoing_title), call.getTitle());
        long id = session().getSessionId();
        assertEquals(PortSipSdk.CallState.OUTGOING, sdk().getCallState(id));

        // Before the far end answers, the decline button of an outgoing call is labelled as a
        // hang-up.
        assertEquals(call.getString(R.string.str_hangup), ((TextView) call.findViewById(R.id.bSipDecline)).getText().toString());

        answeredByTheFarEnd(call, id);
        assertEquals(PortSipSdk.CallState.CONNECTED, sdk().getCallState(id));
        assertEquals(0, sdk().remoteHangUp(id));
        // The same tab screen instance returns to the top once the far end hangs up, rather than a
        // fresh one.
        assertSame(tabs, Host.await(TabActivity.class, 5000));
        assertEquals(PortSipSdk.CallState.CLOSED, sdk().getCallState(id));
        // After the remote hang-up the Session reports no call in progress.
        assertFalse(session().getSessionState());
    }

    @Test
    public void callBackLinkOfAMessageCallsItsSenderAndHangingUpReturnsToTheMessage() throws Exception {
        // A second client signed in as alice puts bob's message into her cloud and waits for the
        // reply of type 38 before disconnecting, so the message is stored before the app signs in.
        try (SmapClient elsewhere = new SmapClient("127.0.0.1", server.getPort())) {   // bob's message in alice's cloud
            assertEquals(SmapClient.LOGIN_OK, elsewhere.login("alice", "alice1"));
            elsewhere.send(37, "<addMessageReq><SmapSMS DeviceMessageID=\"5\" ServerMessageID=\"78\" Priority=\"3\">"
                    + "<Source userID=\"102\" /><DestinationUser userID=\"101\" /><Content>Please call me back on 1102."
                    + "</Content></SmapSMS><extraInfo ackStatus=\"4\" Date=\"1700000000000\"/></addMessageReq>");
            assertNotNull(elsewhere.await(38, 5000));
        }
        alice();
        Host.open(drawer, 5);
        // Row 0 is bob's message, the only one in the list.
        shadowOf((ListView) drawer.findViewById(R.id.listViewMessagesInbox)).performItemClick(0);
        InboxOutboxMessageActivity message = Host.await(InboxOutboxMessageActivity.class, 5000);
        TextView text = message.findViewById(R.id.messageText);
        // The text "call me back on 1102" is turned into exactly one clickable span; clicking it
        // directly stands in for a tap on the link.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);

        SipCallActivity call = Host.await(SipCallActivity.class, 5000);
        assertEquals(call.getString(R.string.calling_x, "Bob Baker"), shownName(call));
        assertEquals(PortSipSdk.CallState.OUTGOING, sdk().getCallState(session().getSessionId()));
        call.findViewById(R.id.bSipDecline).performClick();
        // Declining the outgoing call returns to the very message screen the call started from.
        assertSame(message, Host.await(InboxOutboxMessageActivity.class, 5000));
    }

    @Test
    public void callToAContactAsksTheServerForTheExtensionToDial() {
        alice();
        Host.open(drawer, 6);
        ListView users = drawer.findViewById(R.id.myListViewUsers);
        int bob = -1;
        // Finds bob's row by extension; the list can hold rows that are not Users, which the
        // instanceof check skips. bob stays -1 if no row matches.
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            if (users.getAdapter().getItem(i) instanceof User && "1102".equals(((User) users.getAdapter().getItem(i)).getSipExt())) {
                bob = i;
            }
        }
        // A long click on bob's row opens a dialog of actions, of which row 1 is Call.
        users.getOnItemLongClickListener().onItemLongClick(users, users.getAdapter().getView(bob, null, users), bob, bob);
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        actions.performItemClick(actions.getAdapter().getView(1, null, actions), 1, 1);   // Call

        assertTrue(Host.runUntil(() -> {
            // Each poll also advances the main looper's clock by 100 ms, so the 1.3 s delay
            // elapses after about 13 polls, well inside the 10 s limit.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);   // the app dials 1.3 s after the 76
            return Host.top() instanceof SipCallActivity;
        }, 10000));
        SipCallActivity call = (SipCallActivity) Host.top();
        assertEquals(call.getString(R.string.calling_x, "Bob Baker"), shownName(call));
        long id = session().getSessionId();
        assertEquals(PortSipSdk.CallState.OUTGOING, sdk().getCallState(id));
        answeredByTheFarEnd(call, id);
        sdk().remoteHangUp(id);
        // A call placed from the contacts list returns to the drawer once the far end hangs up.
        assertSame(drawer, Host.await(DrawerActivity.class, 5000));
    }

    @Test
    public void incomingCallIsDeclinedOneIsCancelledByTheFarEndAndTheNextAnsweredAndHungUp() {
        alice();
        long declined = sdk().incomingCall(BOB, "");
        SipCallActivity ringing = Host.await(SipCallActivity.class, 5000);
        assertEquals("Bob Baker", shownName(ringing));
        // The service reports ringing while an incoming call waits for an answer, and stops once
        // it is declined, cancelled or answered.
        assertTrue(ServiceSMAP.getService().isPhoneRinging());
        ringing.findViewById(R.id.bSipDecline).performClick();
        assertSame(drawer, Host.await(DrawerActivity.class, 5000));
        assertEquals(PortSipSdk.CallState.CLOSED, sdk().getCallState(declined));
        assertFalse(ServiceSMAP.getService().isPhoneRinging());

        long cancelled = sdk().incomingCall(BOB, "");
        assertNotNull(Host.await(SipCallActivity.class, 5000));
        // A remote hang-up before any answer cancels the ringing call and closes its screen.
        sdk().remoteHangUp(cancelled);
        assertSame(drawer, Host.await(DrawerActivity.class, 5000));
        assertFalse(ServiceSMAP.getService().isPhoneRinging());

        // A caller with a display name of its own is shown by that name, "Front desk", here.
        long answered = sdk().incomingCall("sip:1199@127.0.0.1", "Front desk");
        SipCallActivity call = Host.await(SipCallActivity.class, 5000);
        assertEquals("Front desk", shownName(call));
        call.findViewById(R.id.bSipAccept).performClick();
        assertTrue(Host.runUntil(() -> call.findViewById(R.id.button_ongoing_hold) != null, 5000));
        assertEquals(call.getString(R.string.title_active_call), call.getTitle());
        assertEquals(PortSipSdk.CallState.CONNECTED, sdk().getCallState(answered));
        // Answering makes the new call the current Session.
        assertEquals(answered, session().getSessionId());
        assertFalse(ServiceSMAP.getService().isPhoneRinging());
        // Once answered, Accept and Decline are hidden and the in-call hang-up button ends the
        // call.
        assertEquals(View.GONE, call.findViewById(R.id.bSipAccept).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.bSipDecline).getVisibility());
        call.findViewById(R.id.button_ongoing_hangup).performClick();
        assertSame(drawer, Host.await(DrawerActivity.class, 5000));
        assertEquals(PortSipSdk.CallState.CLOSED, sdk().getCallState(answered));
    }

    @Test
    public void holdMuteSpeakerAndKeypadDuringACallReachTheEngine() {
        alice();
        SipCallActivity call = answerBob();
        long id = session().getSessionId();
        call.findViewById(R.id.button_ongoing_hold).performClick();
        // The hold button toggles; each press must change both the engine's held flag and the
        // Session's hold state.
        assertTrue(sdk().isHeld(id) && session().getHoldState());
        call.findViewById(R.id.button_ongoing_hold).performClick();
        assertFalse(sdk().isHeld(id) || session().getHoldState());

        call.findViewById(R.id.button_ongoing_mute).performClick();
        assertTrue(sdk().isOutgoingAudioMuted(id));
        // Audio starts on the earpiece and the speaker button moves it to the speaker phone.
        assertEquals(PortSipEnumDefine.AudioDevice.EARPIECE, sdk().getAudioDevice());
        call.findViewById(R.id.button_ongoing_spk).performClick();
        assertEquals(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE, sdk().getAudioDevice());

        call.findViewById(R.id.button_ongoing_dial).performClick();
        // Gives the in-call keypad 300 ms to appear before it is checked.
        Host.run(300);
        View keypad = call.findViewById(R.id.dail_pad_frame);
        assertEquals(View.VISIBLE, keypad.getVisibility());
        press(keypad, R.id.numpad_key_1, R.id.numpad_key_2, R.id.numpad_key_pound);
        // Keys pressed on the in-call keypad reach the engine as DTMF tones in order: 1, 2, #
        // gives "12#".
        assertEquals("12#", sdk().getDtmfSent(id));
        press(keypad, R.id.numpad_close);
        // Closing the keypad makes it INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, keypad.getVisibility());
    }

    @Test
    public void withoutASipAccountNoDialerOrPhoneTabShows() {
        // carol signs in with no SIP account, so the drawer and tab screen must hide every calling
        // entry.
        drawer = Host.signedIn("carol", "carol1");
        ListView items = drawer.findViewById(R.id.left_drawer);
        // The dialer's label is entry 14 of the drawer items; no row of the drawer may show it.
        String dialer = drawer.getResources().getStringArray(R.array.drawer_items)[14];
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            assertFalse(dialer.equals(items.getAdapter().getItem(i)));
        }
        assertFalse(AppContext.getInstance().isOnline());
        // With no registration the engine refuses the incoming call and returns a negative id.
        assertTrue(sdk().incomingCall(BOB, "") < 0);    // no registration: no call reaches her

        // The last drawer row opens the tab screen, as for alice.
        Host.open(drawer, items.getAdapter().getCount() - 1);
        TabActivity tabs = Host.await(TabActivity.class, 5000);
        ActionBar bar = tabs.getSupportActionBar();
        assertTrue(bar.getTabCount() >= 4);
        for (int i = 0; i < bar.getTabCount(); i++) {
            TextView title = bar.getTabAt(i).getCustomView().findViewById(R.id.tabText);
            // Tab titles are compared without regard to case, so a capitalised tab label still
            // counts as the SIP tab.
            assertFalse(tabs.getString(R.string.title_sip_tab).equalsIgnoreCase(title.getText().toString()));
        }
    }

    @Test
    public void failedResumeLeavesTheCallOnHold() {
        alice();
        SipCallActivity call = answerBob();
        call.findViewById(R.id.button_ongoing_hold).performClick();
        assertTrue(session().getHoldState());
        // Ends the call in the engine only, behind the call screen's back, so the Session still
        // believes the call is held.
        sdk().hangUp(session().getSessionId());    // the engine loses the call, so it cannot resume it
        call.findViewById(R.id.button_ongoing_hold).performClick();
        // The resume attempt fails in the engine, the app shows this toast and the Session stays
        // on hold.
        assertEquals("unhold operation failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(session().getHoldState());
    }

    @Test
    public void duringACallAnotherIsBusyAndThePhoneTabReturnsToTheCallUntilItEnds() {
        alice();
        TabActivity tabs = phoneTab();
        SipCallActivity call = answerBob();
        long id = session().getSessionId();
        // A second incoming call during an active one is closed at once, and the current Session
        // keeps the first call's id.
        long busy = sdk().incomingCall("sip:1199@127.0.0.1", "Front desk");
        assertEquals(PortSipSdk.CallState.CLOSED, sdk().getCallState(busy));
        assertEquals(id, session().getSessionId());

        // Back leaves the call running and returns to the tab screen.
        call.onBackPressed();
        assertSame(tabs, Host.await(TabActivity.class, 5000));
        selectTab(tabs, 0);
        // Leaving the phone tab and selecting it again brings the running call's screen back
        // instead of the number pad.
        selectTab(tabs, 2);
        SipCallActivity again = Host.await(SipCallActivity.class, 5000);
        assertEquals("Bob Baker", shownName(again));
        assertTrue(Host.runUntil(() -> again.findViewById(R.id.button_ongoing_hangup) != null, 5000));
        again.findViewById(R.id.button_ongoing_hangup).performClick();
        assertSame(tabs, Host.await(TabActivity.class, 5000));
        assertEquals(PortSipSdk.CallState.CLOSED, sdk().getCallState(id));

        selectTab(tabs, 0);
        selectTab(tabs, 2);
        // After the call ends, reselecting the phone tab opens no call screen; 500 ms leaves time
        // for one to start, if it were going to.
        Host.run(500);
        assertSame(tabs, Host.top());
    }
}
