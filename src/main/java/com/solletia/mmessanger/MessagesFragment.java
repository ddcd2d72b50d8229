/*
 * Shows the user's messages in one fragment. A live list and an accepted, expandable list are
 * switched by two buttons; outbox and cloud lists are built only when their tabs are selected. The
 * static messagesFragment field holds the latest constructed instance, so other code can reach it
 * through getMessagesFragment until onDestroy clears it. Methods that other threads call to add,
 * update or delete messages change the adapters' rows inside runOnUiThread, while DbUtil and
 * ServiceSMAP hold the stored data. In conversation layout the inbox shows conversations, and each
 * new inbox or outbox message replaces the first row of its conversation.
 */
package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solletia.mmessanger.bubbles.BubblesActivity;
import com.solletia.model.CurrentUser;
import com.solletia.model.ExpandableMessagesListAdapter;
import com.solletia.model.Message;
import com.solletia.model.MessagesListAdapter;
import com.solletia.model.Team;
import com.solletia.model.User;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;

import java.io.File;
import java.util.ArrayList;

public class MessagesFragment extends Fragment implements TabHost.OnTabChangeListener, View.OnClickListener {
    public static final String TAG = "MessageFrag";
    /**
     * Set by the constructor and cleared in onDestroy, so it is null while no instance is alive;
     * AsyncTask callbacks check it before touching views.
     */
    private static MessagesFragment messagesFragment;
    /**
     * Positions of the items in R.array.long_click_message_array as compared in
     * showLongClickDialog; they must follow that array's order.
     */
    private static final int DELETE = 0;
    private static final int ADD_TO_CLOUD = 1;

    /**
     * Looked up the first time the accepted pane is shown, so it stays null until then;
     * setLiveActiveTab uses that null to skip swapping visibility.
     */
    ExpandableListView acceptedList;

    private ImageView customerLogoImgView;

    /**
     * Applied to the logo view in onViewCreated and again on every setLiveActiveTab, so a value
     * set later shows after the next switch to the live pane.
     */
    private Drawable watermarkBackground;

    /**
     * Indexes used by deleteAllMessages.
     */
    final int INBOX_TAB = 0;
    /**
     * These final fields have constant initializers, which makes them constant expressions usable
     * as case labels in deleteAllMessages; the inbox and outbox values 0 and 1 are also the
     * category codes passed to DbUtil.deleteAllMessages there.
     */
    final int OUTBOX_TAB = 1;
    final int CLOUD_TAB = 2;
    final int CONV_MESSAGES_TAB = 0;
    final int CONV_CLOUD_TAB = 1;

    private TabHost myTabHost;

    /**
     * Only inboxList is bound in onViewCreated; outboxList and cloudList are bound on each
     * selection of their tab in onTabChanged.
     */
    ListView inboxList;
    ListView outboxList;
    ListView cloudList;

    /**
     * inboxListAdapter is created in onViewCreated, but outboxListAdapter and cloudListAdapter
     * stay null until their tab is opened, which is why most callers null-check them.
     */
    MessagesListAdapter inboxListAdapter;
    MessagesListAdapter outboxListAdapter;
    MessagesListAdapter cloudListAdapter;

    ExpandableMessagesListAdapter acceptedMessagesListAdapter;

    private ProgressBar bar;

    private View rootView;

    /**
     * True while the live pane is shown; it picks which pane reloadMessages refreshes and which
     * button updateLiveAcceptedButtonColors highlights.
     */
    private boolean isLiveActiveTab = true;

    public MessagesFragment() {
        messagesFragment = this;
    }

    public static MessagesFragment getMessagesFragment() {
        return messagesFragment;
    }

    /**
     * Every tab is first reset to the same pink, then the current tab gets the selected color; the
     * current tab must be painted last because the loop also resets it.
     */
    public static void setTabColor(TabHost tabhost) {
        for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
            tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#FF99FF"));
        }
        tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.selected_button_bg));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would never get onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.live_alert_list_layout, container, false);


        Button liveAlertsButton = (Button) rootView.findViewById(R.id.live_alerts_button);
        liveAlertsButton.setOnClickListener(this);

        Button acceptedAlertsButton = (Button) rootView.findViewById(R.id.accepted_alerts_button);
        // The accepted button label comes from the simpleMode config: the archive string resource
        // when it is on, a fixed "Recent" label when it is off.
        boolean isSimpleMode = DbUtil.getDbUtil().getBoolConfig("simpleMode");
        if (isSimpleMode) {
            acceptedAlertsButton.setText(AppContext.getInstance().getResources().getString(R.string.archive));
        }
        else {
            acceptedAlertsButton.setText("Recent");
        }

        acceptedAlertsButton.setOnClickListener(this);


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated");
        inboxList = (ListView) view.findViewById(R.id.listViewMessagesInbox);
        // The adapter is created even in demo mode, so onResume, addInboxMessage and the other
        // callers can use it without a null check; only its rows, binding and click listener are
        // skipped there.
        inboxListAdapter = new MessagesListAdapter();
        if (!SettingsFragment.demoMode) {
            inboxListAdapter.setRows(DbUtil.getDbUtil().getActiveMessages(true));

            inboxList.setAdapter(inboxListAdapter);
            inboxList.setOnItemClickListener((parent, view1, position, id) -> {
                Log.i(TAG, "We got a click click");
                if (view1.getId() == R.id.messageRowId) {
                    Message m = (Message) parent.getItemAtPosition(position);
                    // Only an inbox message with no response opens as the active message, and the
                    // message list is then hidden; outbox rows, answered rows or a missing
                    // TabActivity make the click do nothing.
                    if ((m.getInboxOutboxCloud() == Message.INBOX) && !m.hasResponded() && TabActivity.getTabActivity() != null) {
                        TabActivity.getTabActivity().setActiveMessage(m, true);
                        TabActivity.getTabActivity().setMessagesVisibility(false);
                    }
                }
            });
        }


        customerLogoImgView = (ImageView) view.findViewById(R.id.customer_logo);
        customerLogoImgView.setImageDrawable(watermarkBackground);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    private boolean onInboxItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Any audio the service is playing is stopped before the row is handled.
        if (ServiceSMAP.getService() != null)
            ServiceSMAP.getService().stopPlayingAudio(true, true);

        if (!(parent.getItemAtPosition(position) instanceof Message))
            return true;

        Message m = (Message) parent.getItemAtPosition(position);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rows may have changed while the fragment was paused, so every adapter that exists is
        // refreshed; the outbox, cloud and accepted adapters may not have been created yet.
        getActivity().runOnUiThread(() -> {
            inboxListAdapter.notifyDataSetChanged();
            if (outboxListAdapter != null) {
                outboxListAdapter.notifyDataSetChanged();
            }
            if (cloudListAdapter != null) {
                cloudListAdapter.notifyDataSetChanged();
            }
            if (acceptedMessagesListAdapter != null) {
                acceptedMessagesListAdapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Clearing the static reference makes getMessagesFragment return null and makes pending
        // AsyncTask results in setLiveActiveTab and setAcceptedActiveTab return early.
        messagesFragment = null;
    }

    @Override
    public void onTabChanged(String tabId) {

        // Switching tabs always stops any audio playback first, whatever tab is chosen.
        if (ServiceSMAP.getService() != null)
            ServiceSMAP.getService().stopPlayingAudio(true, true);

        Log.i(TAG, "OnTabChange " + tabId);
        if (tabId.equals("tab_inbox")) {
            // nothing to load for the inbox tab
        } else if (tabId.equals("tab_outbox")) {
            // Each selection of the outbox tab builds a new adapter and reloads the rows from the
            // database, so the list is current every time the tab opens.
            outboxList = (ListView) getView().findViewById(R.id.listViewMessagesOutbox);
            outboxListAdapter = new MessagesListAdapter();
            outboxListAdapter.setRows(DbUtil.getDbUtil().getOutboxMessages());
            outboxList.setAdapter(outboxListAdapter);
            // Tapping an outbox row opens InboxOutboxMessageActivity with the Message passed as
            // the "message" extra.
            outboxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.i(TAG, "We got a click click");
                    if (view.getId() == R.id.messageRowId) {
                        Message m = (Message) parent.getItemAtPosition(position);
                        Intent intent = new Intent(getActivity(), InboxOutboxMessageActivity.class);
                        intent.putExtra("message", m);
                        startActivity(intent);
                    }
                }
            });

        } else if (tabId.equals("tab_cloud")) {
            // Without a running service the cloud list is neither bound nor filled, and
            // cloudListAdapter keeps its earlier value, possibly null.
            if (ServiceSMAP.getService() != null) {
                cloudList = (ListView) getView().findViewById(R.id.listViewMessagesCloud);
                cloudListAdapter = new MessagesListAdapter();
                cloudListAdapter.setRows(ServiceSMAP.getService().getCloudMessages());
                cloudList.setAdapter(cloudListAdapter);
                cloudList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.i(TAG, "We got a click click");
                        if (view.getId() == R.id.messageRowId) {
                            Message m = (Message) parent.getItemAtPosition(position);
                            Intent intent = new Intent(getActivity(), InboxOutboxMessageActivity.class);
                            intent.putExtra("message", m);
                            startActivity(intent);
                        }
                    }
                });

                cloudList.setOnItemLongClickListener((parent, view, position, id) -> {

                    // Rows that are not Message objects still consume the long click by returning
                    // true, but open no dialog.
                    if (!(parent.getItemAtPosition(position) instanceof Message))
                        return true;
                    showDeleteDialog((Message) parent.getItemAtPosition(position));
                    return true;
                });
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean bConversation = SettingsFragment.CONVERSATION_LAYOUT;
        // The delete-all item inflated from the menu resource is removed every time the menu is
        // prepared, whatever the layout.
        menu.removeItem(R.id.action_delete_all);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(TAG, "On create menu option of contacts fragment");
        inflater.inflate(R.menu.messages_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The Up button clears the active message and hides the message pane, mirroring the
        // display-home-as-up flag set in onViewCreated.
        if (itemId == android.R.id.home) {
            if (TabActivity.getTabActivity() != null) {
                TabActivity.getTabActivity().setActiveMessage(null, true);
                TabActivity.getTabActivity().setMessagesVisibility(false);
            }
            return true;
        } else if (itemId == R.id.action_delete_all) {
            deleteAllClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void deleteAllClicked() {
    }

    public void addInboxMessage(final Message message) {
        // Callers may come from any thread; the call is re-posted to the main thread so the rows
        // are read and changed only there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getActivity().runOnUiThread(() -> addInboxMessage(message));
            return;
        }
        boolean bConversation = SettingsFragment.CONVERSATION_LAYOUT;

        if (bConversation) {
            boolean found = false;
            // The loop iterates a copy because matching rows are removed from the adapter's own
            // list inside it; removing from the list being iterated would throw
            // ConcurrentModificationException.
            ArrayList<Message> currentInbox = new ArrayList<>(inboxListAdapter.getRows());
            Message topMessage = null;

            // Rows are scanned until the first one in the same conversation is found, and only
            // that row is removed. Inbox rows match by sender; outbox rows of types 0 and 3 match
            // by sendee; for a new outbox message of type 1 or 2, teamToSend is compared. Example:
            // with rows [outbox of type 0 to user A, inbox from user B] and a new inbox message
            // from user A, the first row's sendee equals the new sender, so it is removed and the
            // new message is added.
            for (Message m : currentInbox) {
                if (!found) {
                    topMessage = m;
                    if ((message.getInboxOutboxCloud() == Message.INBOX)) {
                        Log.i(TAG, "new message is inbox");
                        if ((topMessage.getInboxOutboxCloud() == Message.INBOX) &&
                                topMessage.getSender().equals(message.getSender())) {
                            Log.i(TAG, "inbox new and old is inbox");
                            found = true;
                            inboxListAdapter.getRows().remove(topMessage);
                        } else if ((topMessage.getInboxOutboxCloud() != Message.INBOX)) {
                            Log.i(TAG, "topMessage on the list is outbox but the new message is inbox");
                            // An outbox row of any type other than 0 or 3 never matches a new
                            // inbox message, so a team conversation is not merged with a direct
                            // one.
                            if ((topMessage.getMessageType() == 0 || topMessage.getMessageType() == 3)) {
                                if (topMessage.getSendee().equals(message.getSender())) {
                                    found = true;
                                    inboxListAdapter.getRows().remove(topMessage);
                                }
                            } else {
                                Log.i(TAG, "It's a team message");
                            }
                        }
                    } else {
                        Log.i(TAG, "AAA new message is outbox");
                        if ((topMessage.getInboxOutboxCloud() == Message.INBOX)) {
                            if (topMessage.getSender().equals(message.getSendee())) {
                                Log.i(TAG, "AAA match 1");
                                found = true;
                                inboxListAdapter.getRows().remove(topMessage);
                            }
                        } else {
                            // For a new outbox message of type 1 or 2, the team is compared with
                            // the row's teamToSend; a new message of another type is compared by
                            // sendee only against rows of type 0 or 3.
                            if ((message.getMessageType() == 1 || message.getMessageType() == 2)) {
                                if (message.getTeamToSend().equals(topMessage.getTeamToSend())) {
                                    Log.i(TAG, "AAA match 2");
                                    inboxListAdapter.getRows().remove(topMessage);
                                    found = true;
                                }
                            } else if ((topMessage.getMessageType() == 0 || topMessage.getMessageType() == 3)) {
                                if (topMessage.getSendee().equals(message.getSendee())) {
                                    Log.i(TAG, "AAA match 3 " + message.getSendee().getFirstName() + " " + topMessage.getSendee().getFirstName());
                                    found = true;
                                    inboxListAdapter.getRows().remove(topMessage);
                                }
                            }
                        }
                    }
                }
            }
        }

        Log.i("Msg Frag", "in add inbox");

        if (Looper.myLooper() != Looper.getMainLooper()) {
            getActivity().runOnUiThread(() -> {
                Log.i(TAG, "in thread");
                inboxListAdapter.addMessage(message);
                inboxListAdapter.notifyDataSetChanged();
            });
        } else {
            Log.i(TAG, "already on main");
            // The new message is always added, whether or not an older row of its conversation was
            // removed above.
            inboxListAdapter.addMessage(message);
            inboxListAdapter.notifyDataSetChanged();
        }
    }

    public void addOutboxMessage(final Message message) {
        // The outbox adapter exists only after the outbox tab was opened, so before that the
        // message is not shown in any outbox list.
        if (outboxListAdapter != null) {
            Log.i(TAG, "Outbox messages is not null");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    outboxListAdapter.addMessage(message);
                    outboxListAdapter.notifyDataSetChanged();
                    Log.i(TAG, "GUI is running so we adding message ....");
                }
            });
        } else {
            Log.d(TAG, "Outbox list adapter is NULL");
        }

        if (SettingsFragment.CONVERSATION_LAYOUT) {
            Log.i(TAG, "in add outbox to conv");

            // In conversation layout the outgoing message also goes through addInboxMessage,
            // replacing the first row of its conversation there.
            addInboxMessage(message);  //For conv messages outbox stays the same and we just add outbox to inbox in the right "conv stack"
        }
    }

    public void updateMessageWithStatus(final long messageID, final int nStatus) {
        Log.d(TAG, "updateMessageWithStatus");

        if (outboxListAdapter != null) {
            // A new Message carrying only the device ID is used as the probe for contains and
            // indexOf, so the lookup relies on how Message defines equality.
            Message message = new Message();
            message.setDeviceMessageID(messageID);
            getActivity().runOnUiThread(() -> {
                if (outboxListAdapter.getRows().contains(message)) {
                    outboxListAdapter.getRows().get(outboxListAdapter.getRows().indexOf(message)).setACKstatus(nStatus);
                    outboxListAdapter.notifyDataSetChanged();
                }
            });
        }
        if (inboxListAdapter != null) {
            Message message = new Message();
            message.setDeviceMessageID(messageID);
            getActivity().runOnUiThread(() -> {
                if (inboxListAdapter.getRows().contains(message)) {
                    inboxListAdapter.getRows().get(inboxListAdapter.getRows().indexOf(message)).setACKstatus(nStatus);
                    inboxListAdapter.notifyDataSetChanged();
                }
            });
        }

        // In conversation layout the inbox row also gets extra handling: status 4 also marks it
        // read, and the list refreshes only when the row is of type 3.
        if (SettingsFragment.CONVERSATION_LAYOUT && inboxListAdapter != null) {
            final Message message = new Message();
            message.setDeviceMessageID(messageID);
            // The try covers posting the task and any exception thrown while it runs on the
            // calling thread; such errors are only logged.
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (inboxListAdapter != null && inboxListAdapter.getRows().contains(message)) {
                            Message messageInList = inboxListAdapter.getRows().get(inboxListAdapter.getRows().indexOf(message));
                            messageInList.setACKstatus(nStatus);
                            if (nStatus == 4) {
                                messageInList.setRead(true, false, false);
                            }

                            if (messageInList.getMessageType() == 3) {
                                inboxListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "updateMessageStatus " + e.getMessage());
            }
        }

    }

    public void setAsAccepted(final Message message)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing and re-adding a row moves it to wherever addMessage places new rows;
                // messages not in the inbox are ignored.
                if (inboxListAdapter.getRows().contains(message)) {
                    inboxListAdapter.getRows().remove(message);
                    inboxListAdapter.addMessage(message);
                    inboxListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void deleteMessage(final Message message) {
        // Local messages are deleted from the database, along with their audio and image files, on
        // the calling thread before the list is updated; cloud messages are handed to the service
        // instead.
        if (message.getInboxOutboxCloud() != Message.CLOUD) {
            DbUtil.getDbUtil().deleteMessage((message.getDeviceMessageID()));
            if (message.getAudioPath() != null)
                new File(message.getAudioPath()).delete();
            if (message.getImagePath() != null)
                new File(message.getImagePath()).delete();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In conversation layout the whole inbox is reloaded from getAllMessages
                    // instead of removing one row, and the bubbles screen is rebuilt if it is
                    // open.
                    if (SettingsFragment.CONVERSATION_LAYOUT) {
                        if (inboxListAdapter.getRows().contains(message)) {
                            inboxListAdapter.setRows(DbUtil.getDbUtil().getAllMessages());
                            inboxListAdapter.notifyDataSetChanged();
                        }

                        if (BubblesActivity.bubblesActivity != null)
                            BubblesActivity.bubblesActivity.addItems(false);
                    } else {
                        if (message.getInboxOutboxCloud() == Message.INBOX) {
                            inboxListAdapter.getRows().remove(message);
                            inboxListAdapter.notifyDataSetChanged();
                        } else if (message.getInboxOutboxCloud() == Message.OUTBOX) {
                            outboxListAdapter.getRows().remove(message);
                            outboxListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        } else {
            ServiceSMAP.getService().deleteCloudMessage(message);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cloudListAdapter.getRows().remove(message);
                    cloudListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void deleteConversation(final Message message) {
        // Does nothing for cloud messages or outside conversation layout.
        if (message.getInboxOutboxCloud() != Message.CLOUD && SettingsFragment.CONVERSATION_LAYOUT) {
            User otherUser = null;
            Team team = null;
            // The other party of the conversation depends on the message: the sender for inbox
            // messages, the team for outbox messages of type 1 or 2, and the sendee for any other
            // outbox message.
            if (message.getInboxOutboxCloud() == Message.INBOX)
                otherUser = message.getSender();
            else {
                if (message.getMessageType() == 1 ||
                        message.getMessageType() == 2)
                    team = message.getTeamToSend();
                else
                    otherUser = message.getSendee();
            }

            // The current user's ID is passed together with the other party's user ID, or with the
            // team ID for team conversations, to fetch every stored message of the conversation.
            ArrayList<Message> toDelete = otherUser != null ? DbUtil.getDbUtil().
                    getMessagesForUserId(otherUser.getUserID(), CurrentUser.getCurrentInstance().getUserID()) :
                    DbUtil.getDbUtil().getMessagesForUserId(team.getId(),
                            CurrentUser.getCurrentInstance().getUserID());

            // Each stored message of the conversation is deleted with its files, but only the
            // given row is removed from the list, as it stands for the whole conversation.
            for (Message m : toDelete) {
                DbUtil.getDbUtil().deleteMessage(m.getDeviceMessageID());
                if (m.getAudioPath() != null)
                    new File(m.getAudioPath()).delete();
                if (m.getImagePath() != null)
                    new File(m.getImagePath()).delete();
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    inboxListAdapter.getRows().remove(message);
                    inboxListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void deleteAllMessages(int category) {
        // Acts only outside conversation layout; in conversation layout no category is cleared.
        if (!SettingsFragment.CONVERSATION_LAYOUT) {
            switch (category) {
                case INBOX_TAB:
                    // Files are deleted while iterating the rows on the calling thread, before the
                    // task that clears those rows is posted to the main thread.
                    for (Message m : inboxListAdapter.getRows()) {
                        if (m.getAudioPath() != null)
                            new File(m.getAudioPath()).delete();
                        if (m.getImagePath() != null)
                            new File(m.getImagePath()).delete();
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            inboxListAdapter.getRows().clear();
                            inboxListAdapter.notifyDataSetChanged();
                        }
                    });
                    DbUtil.getDbUtil().deleteAllMessages(0);
                    break;
                case OUTBOX_TAB:
                    for (Message m : outboxListAdapter.getRows()) {
                        if (m.getAudioPath() != null)
                            new File(m.getAudioPath()).delete();
                        if (m.getImagePath() != null)
                            new File(m.getImagePath()).delete();
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            outboxListAdapter.getRows().clear();
                            outboxListAdapter.notifyDataSetChanged();
                        }
                    });
                    DbUtil.getDbUtil().deleteAllMessages(1);
                    break;
                case CLOUD_TAB:
                    // Cloud messages are not removed locally from the database; one TCP delete
                    // request is sent per row by cloud message ID, then the list is cleared.
                    for (Message m : cloudListAdapter.getRows()) {
                        TCPConnectionManager.getTcpManager().sendMsg_deleteCloud(m.getCloudMessageID());
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cloudListAdapter.getRows().clear();
                            cloudListAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    public void addCloudMessage(final Message message) {
        if (cloudListAdapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cloudListAdapter.addMessage(message);
                    cloudListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void showLongClickDialog(final Message message) {
        CharSequence[] choices = getResources().getStringArray(R.array.long_click_message_array);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_actions)
                .setItems(R.array.long_click_message_array, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position of the chosen item in the string array, compared
                        // against DELETE and ADD_TO_CLOUD.
                        if (which == DELETE) {
                            showDeleteDialog(message);
                        } else if (which == ADD_TO_CLOUD) {
                            // A message already among the service's cloud messages is not added
                            // again; a toast tells the user instead.
                            if (ServiceSMAP.getService().getCloudMessages().contains(message)) {
                                MainActivity.getInstance().showToast(R.string.message_already_in_cloud);
                            } else {
                                ServiceSMAP.getService().addMessageToCloud(message);
                            }
                        }

                    }
                })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    private void showDeleteDialog(final Message message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // In conversation layout every message but a cloud message gets the conversation wording,
        // as it deletes its whole conversation.
        int title = SettingsFragment.CONVERSATION_LAYOUT && message.getInboxOutboxCloud() != Message.CLOUD ? R.string.delete_conv_title : R.string.delete_message_dialog_title;

        builder.setTitle(title);
        int message_text = SettingsFragment.CONVERSATION_LAYOUT && message.getInboxOutboxCloud() != Message.CLOUD
                ? R.string.delete_messages_conv_dialog_message :
                R.string.delete_message_dialog_message;
        builder.setMessage(getActivity().getString(message_text))
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The action depends on the layout and the message kind, as the
                                // dialog text does.
                                if (SettingsFragment.CONVERSATION_LAYOUT && message.getInboxOutboxCloud() != Message.CLOUD) {
                                    Log.i(TAG, "AAA entered delete conversaion ");
                                    deleteConversation(message);
                                } else {
                                    deleteMessage(message);
                                }
                                dialog.cancel();
                                // The tab badge is refreshed after a confirmed deletion; it is not
                                // refreshed when the user answers no.
                                if (TabActivity.getTabActivity() != null)
                                    TabActivity.getTabActivity().updateTabBadge();
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                Log.i(TAG, "No clicked");
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each existing adapter gets a new empty list instead of clearing its current one; adapters
     * that were never created stay null.
     */
    public void clearMessages() {
        if (inboxListAdapter != null) {
            inboxListAdapter.setRows(new ArrayList<Message>());
            inboxListAdapter.notifyDataSetChanged();
        }
        if (outboxListAdapter != null) {
            outboxListAdapter.setRows(new ArrayList<Message>());
            outboxListAdapter.notifyDataSetChanged();
        }
        if (cloudListAdapter != null) {
            cloudListAdapter.setRows(new ArrayList<Message>());
            cloudListAdapter.notifyDataSetChanged();
        }
        if (acceptedMessagesListAdapter != null) {
            acceptedMessagesListAdapter.setRows(new ArrayList<Message>());
            acceptedMessagesListAdapter.notifyDataSetChanged();
        }
    }

    public ProgressBar getProgressBar() {
        return bar;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.live_alerts_button) {
            // A tap reloads only when it switches panes, so tapping the button of the pane already
            // shown does nothing.
            if (!isLiveActiveTab) {
                setLiveActiveTab(false);
            }
        }
        if (view.getId() == R.id.accepted_alerts_button) {
            if (isLiveActiveTab) {
                setAcceptedActiveTab();
            }
        }
    }

    public void setLiveActiveTab(boolean gotoMessagesPane) {
        Log.d(TAG, "setLiveActiveTab");
        // The flag is set before the background load, so reloadMessages and the button colors
        // reflect the chosen pane even while the query runs.
        this.isLiveActiveTab = true;

        new AsyncTask<Void, Void, ArrayList<Message>>() {
            @Override
            protected ArrayList<Message> doInBackground(Void... voids) {
                ArrayList<Message> messages = DbUtil.getDbUtil().getActiveMessages(true);
                return messages;
            }

            @Override
            protected void onPostExecute(ArrayList<Message> messages) {
                // The query may finish after the fragment was destroyed or detached, so the result
                // is dropped instead of touching views.
                if (TabActivity.getTabActivity() == null ||
                        messagesFragment == null || !messagesFragment.isAdded()) {
                    return;
                }
                customerLogoImgView.setImageDrawable(watermarkBackground);
                updateLiveAcceptedButtonColors();

                inboxListAdapter.setRows(messages);
                inboxListAdapter.notifyDataSetChanged();

                // If acceptedList is still null the accepted pane was never shown, so the inbox is
                // already visible and nothing needs swapping.
                if (acceptedList != null) {
                    inboxList.setVisibility(View.VISIBLE);
                    acceptedList.setVisibility(View.INVISIBLE);
                }

                if (gotoMessagesPane && TabActivity.getTabActivity() != null)
                    TabActivity.getTabActivity().setMessagesVisibility(true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setAcceptedActiveTab() {
        Log.d(TAG, "setAcceptedActiveTab");
        this.isLiveActiveTab = false;

        new AsyncTask<Void, Void, ArrayList<Message>>() {
            @Override
            protected ArrayList<Message> doInBackground(Void... voids) {
                ArrayList<Message> messages = DbUtil.getDbUtil().getRespondedMessages();
                return messages;
            }

            @Override
            protected void onPostExecute(ArrayList<Message> messages) {
                if (TabActivity.getTabActivity() == null ||
                        messagesFragment == null || !messagesFragment.isAdded()) {
                    return;
                }
                updateLiveAcceptedButtonColors();

                if (acceptedList == null) {
                    // The first time the pane is shown, the expandable list is looked up and its
                    // indicator area is set from its current width. Example: a width of 1000 px
                    // gives paddingPx 30 and bounds 880 to 970. If the list has not been laid out
                    // its width is 0, giving bounds 0 to 0.
                    acceptedList = (ExpandableListView) getView().findViewById(R.id.listViewAcceptedMessages);
                    int paddingPx = (int) (0.03 * acceptedList.getWidth());
                    // Add some padding to the indicator area (increase area from which you can click on the indicator)
                    acceptedList.setIndicatorBoundsRelative(
                            acceptedList.getWidth() - 4 * paddingPx,
                            acceptedList.getWidth() - paddingPx);
                }

                // The adapter is attached once; later switches only replace its rows and notify
                // it.
                if (acceptedMessagesListAdapter == null) {
                    acceptedMessagesListAdapter = new ExpandableMessagesListAdapter();
                    acceptedMessagesListAdapter.setRows(messages);
                    acceptedList.setAdapter(acceptedMessagesListAdapter);
                } else {

                    acceptedMessagesListAdapter.setRows(messages);
                    acceptedMessagesListAdapter.notifyDataSetChanged();
                }

                acceptedList.setVisibility(View.VISIBLE);
                inboxList.setVisibility(View.INVISIBLE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateLiveAcceptedButtonColors() {
        Button liveAlertsButton = (Button) rootView.findViewById(R.id.live_alerts_button);
        Button acceptedAlertsButton = (Button) rootView.findViewById(R.id.accepted_alerts_button);
        // Colors always follow isLiveActiveTab, so it must be set before this runs.
        if (isLiveActiveTab) { // set live tab button as selected and accepted button as not selected
            liveAlertsButton.setBackgroundColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.selected_button_bg));
            liveAlertsButton.setTextColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.selected_button_text));
            acceptedAlertsButton.setBackgroundColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.not_selected_button_bg));
            acceptedAlertsButton.setTextColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.not_selected_button_text));
        } else { // set accepted button as selected and live tab button as not selected
            liveAlertsButton.setBackgroundColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.not_selected_button_bg));
            liveAlertsButton.setTextColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.not_selected_button_text));
            acceptedAlertsButton.setBackgroundColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.selected_button_bg));
            acceptedAlertsButton.setTextColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.selected_button_text));
        }
    }

    public void reloadMessages() {
        if (isLiveActiveTab) {
            setLiveActiveTab(false);
        } else {
            setAcceptedActiveTab();
        }

    }

    public void setWatermarkBackground(Drawable watermarkBackground) {
        this.watermarkBackground = watermarkBackground;
    }

    public void updateMessageWithLiveBoardStatus(long serverMessageId, String status) {
        Log.d(TAG, "in updating with recall");
        if (inboxListAdapter != null) {

            for (final Message m : inboxListAdapter.getRows()) {
                // The server ID is narrowed to int before comparing; values beyond the int range
                // wrap, so 4294967297 compares as 1. The loop stops at the first matching row.
                if (m.getServerMessageID() == (int) serverMessageId) {
                    getActivity().runOnUiThread(() -> {
                        // An unread message is removed completely: database row, files and list
                        // row, and the ShopsActivity badge is refreshed. A read message is kept
                        // and given status 9 both in the database and in the list.
                        if (!m.isRead()) { //delete
                            DbUtil.getDbUtil().deleteMessage((m.getDeviceMessageID()));
                            if (m.getAudioPath() != null)
                                new File(m.getAudioPath()).delete();
                            if (m.getImagePath() != null)
                                new File(m.getImagePath()).delete();

                            inboxListAdapter.getRows().remove(m);
                            inboxListAdapter.notifyDataSetChanged();

                            if (ShopsActivity.getShopsActivity() != null) {
                                ShopsActivity.getShopsActivity().updateTabBadge();
                            }
                        } else {
                            Log.d(TAG, "updating with recall");
                            DbUtil.getDbUtil().updateMessageWithStatus(m.getDeviceMessageID(), 9);
                            updateMessageWithStatus(m.getDeviceMessageID(), 9); //update GUI
                        }
                    });
                    break;
                }
            }
        }
    }

}
