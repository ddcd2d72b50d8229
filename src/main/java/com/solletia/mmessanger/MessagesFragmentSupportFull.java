/*
 * Shows message lists in tabs. The inbox list is filled from the database's active messages when
 * the view is created, unless demo mode is on. The outbox and cloud lists are built anew each time
 * their tab is chosen. Other components push changes in through the public add, update, accept and
 * delete methods, which edit the adapters' rows and post redraws to the main thread through the
 * host activity. A local broadcast receiver, registered in onResume and unregistered in onDestroy,
 * reloads the inbox or the customer logo in background tasks. The settings conversation flag
 * changes how inbox rows are merged and what a delete removes.
 */
package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.mmessanger.bubbles.BubblesActivity;
import com.solletia.model.CurrentUser;
import com.solletia.model.ExpandableMessagesListAdapter;
import com.solletia.model.Message;
import com.solletia.model.MessagesListAdapter;
import com.solletia.model.Team;
import com.solletia.model.User;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens both for tab changes, which build the outbox and cloud lists, and for clicks on the live
 * and accepted header buttons.
 */
public class MessagesFragmentSupportFull extends Fragment implements TabHost.OnTabChangeListener, View.OnClickListener {

    /**
     * The log tag is also used by OpenMessageTask for its completion message.
     */
    public static final String TAG = "MessageFragFull";
    private ListView inboxList;
    ExpandableListView acceptedList;
    private ListView outboxList;
    private ListView cloudList;
    private TabHost myTabHost;
    private ProgressBar bar;
    private ImageView customerLogoImgView;
    /**
     * The watermark task's background thread writes this logo drawable, and the main thread reads
     * it in onViewCreated and onPostExecute. It stays null until a download broadcast names the
     * configured customer logo.
     */
    private Drawable watermarkBackground;

    /**
     * These are the page indexes that deleteAllMessages switches on.
     */
    final int INBOX_TAB = 0;
    final int OUTBOX_TAB = 1;
    final int CLOUD_TAB = 2;
    /**
     * The conversation constants reuse the same values, so the conversation messages page is index
     * 0 and the conversation cloud page is index 1.
     */
    final int CONV_MESSAGES_TAB = INBOX_TAB;
    final int CONV_CLOUD_TAB = OUTBOX_TAB;

    /**
     * These are item positions in long_click_message_array, compared against the clicked index in
     * showLongClickDialog: 0 deletes and 1 adds to the cloud.
     */
    private static final int DELETE = 0;
    private static final int ADD_TO_CLOUD = 1;
    /**
     * Created in onViewCreated. onResume, addInboxMessage and setAsAccepted use it without a null
     * check, so they must run after the view exists.
     */
    MessagesListAdapter inboxListAdapter;
    /**
     * Stays null until the outbox tab is first chosen. addOutboxMessage and
     * updateMessageWithStatus skip the outbox list while it is null.
     */
    private MessagesListAdapter outboxListAdapter;
    /**
     * Stays null until the cloud tab is chosen while the service is running. addCloudMessage skips
     * the cloud list while it is null.
     */
    private MessagesListAdapter cloudListAdapter;
    ExpandableMessagesListAdapter acceptedMessagesListAdapter;
    /**
     * Records which header button is active. onClick uses it to ignore a press on the button that
     * is already active, and reloadMessages uses it to pick the query.
     */
    private boolean isLiveActiveTab = true;

    private View rootView;

    /**
     * These hold the most recently started receiver tasks. Starting a new one cancels the previous
     * one, and onDestroy cancels both.
     */
    private AsyncTask<String, Void, Void> setWatermarkBackgroundTask;
    private AsyncTask<Void, Void, ArrayList<Message>> updateMessagesTask;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.live_alert_list_layout, container, false);

        Button liveButton = (Button) rootView.findViewById(R.id.live_alerts_button);
        // Both header buttons send their clicks to this fragment's onClick, which tells them apart
        // by view id.
        liveButton.setOnClickListener(this);
        Button acceptedButton = (Button) rootView.findViewById(R.id.accepted_alerts_button);

        // The simpleMode config flag chooses the second button's label: the archive string
        // resource when set, otherwise the literal text Recent.
        if (DbUtil.getDbUtil().getBoolConfig("simpleMode")) {
            acceptedButton.setText(AppContext.getInstance().getResources().getString(R.string.archive));
        } else {
            acceptedButton.setText("Recent");
        }

        acceptedButton.setOnClickListener(this);

        // rootView is kept in a field because updateLiveAcceptedButtonColors looks the two buttons
        // up again later.
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated");

        inboxList = (ListView) view.findViewById(R.id.listViewMessagesInbox);
        // The adapter is created even in demo mode, so onResume and the add methods still find an
        // adapter. In demo mode the list gets no rows, no attached adapter and no click listener.
        inboxListAdapter = new MessagesListAdapter();
        if (!SettingsFragment.demoMode) {
            // The database query runs here on the calling thread, before the adapter is attached
            // to the list.
            inboxListAdapter.setRows(this.getMessages());
            inboxList.setAdapter(inboxListAdapter);
        inboxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> l, final View v, final int position, final long id) {
                // This method is called when the user clicks on a list item

                Log.i(TAG, "We got a click click");
                // Only a row whose root view carries the messageRowId id reacts. Clicks on rows
                // with any other id fall through the switch and are ignored.
                switch (v.getId()) {
                    case R.id.messageRowId:
                        // The cast assumes every row with that id holds a Message.
                        Message messageClicked = (Message) l.getItemAtPosition(position);

                        // only received messages that have not been responded to are opened
                        if (messageClicked.getInboxOutboxCloud() == Message.INBOX) {
                            if (!messageClicked.hasResponded()){

                                // The tab activity may be absent. When it exists, it receives the
                                // clicked message as the active one and hides the message list.
                                if (TabActivity.getTabActivity() != null) {
                                    TabActivity.getTabActivity().setActiveMessage(messageClicked, true);
                                    TabActivity.getTabActivity().setMessagesVisibility(false);
                                }
                            }
                        }

                        break;
                }
            }
        });

        }

        customerLogoImgView = (ImageView) view.findViewById(R.id.customer_logo);
        // Shows whatever logo the watermark task has already loaded. A null drawable leaves the
        // image view empty.
        customerLogoImgView.setImageDrawable(watermarkBackground);

    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // Two local broadcasts are handled: a new inbox message reloads the inbox, and a
        // downloaded image may replace the customer logo.
        IntentFilter filter = new IntentFilter("com.solletia.NEW_INBOX_MESSAGE");
        filter.addAction("com.solletia.IMAGE_DOWNLOADED");
        lbm.registerReceiver(mMessageReceiver, filter);

        // Every adapter that exists is redrawn. The outbox, cloud and accepted adapters may still
        // be null, but the inbox adapter is expected to exist by this point.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
            }
        });

        Log.d(TAG, "onResume");

        // Only a DrawerActivity host has its drawer re-enabled.
        if (getActivity() instanceof DrawerActivity) {
            ((DrawerActivity) getActivity()).setDrawerEnabled(true);
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            goAsync();
            Log.d(TAG, "drawerActivity: Received broadcast");
            // A broadcast without an action is ignored.
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    case "com.solletia.NEW_INBOX_MESSAGE":
                        // The task finishes this pending result, when it is non-null, on both its
                        // completion and cancellation paths.
                        executeUpdateMessagesTask(goAsync());
                        break;
                    case "com.solletia.IMAGE_DOWNLOADED":
                        // The ImageName extra names the downloaded image. The task acts on it only
                        // when it equals the configured customer logo.
                        String imageName = intent.getStringExtra("ImageName");
                        executeSetWatermarkBackgroundTask(goAsync(), imageName);
                    default:
                        break;
                }
            }
        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // The receiver is unregistered before the tasks are cancelled. A cancelled task runs
        // onCancelled instead of onPostExecute, so it no longer touches the views.
        lbm.unregisterReceiver(mMessageReceiver);
        cancelRunningTasks();
    }

    /**
     * onViewCreated, the update task and deleteMessage all call this, so all three fill the inbox
     * with the same query.
     */
    private ArrayList<Message> getMessages() {
        return DbUtil.getDbUtil().getActiveMessages(true);
    }

    @Override
    public void onTabChanged(String tabId) {

        if (ServiceSMAP.getService() != null) {
            ServiceSMAP.getService().stopPlayingAudio(true, true);
        }

        Log.i(TAG, "OnTabChange " + tabId);
        if (tabId.equals("tab_inbox")) {
            // the inbox list is set up in onViewCreated
        } else if (tabId.equals("tab_outbox")) {
            // getView() is non-null only after onCreateView, so tab changes must come after the
            // view exists.
            outboxList = (ListView) getView().findViewById(R.id.listViewMessagesOutbox);
            outboxListAdapter = new MessagesListAdapter();
            outboxListAdapter.setRows(DbUtil.getDbUtil().getOutboxMessages());
            outboxList.setAdapter(outboxListAdapter);
            outboxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(final AdapterView<?> l, final View v, final int position, final long id) {
                    // This method is called when the user clicks on a list item

                    Log.i(TAG, "We got a click click");
                    // Unlike inbox rows, every outbox row with the messageRowId id opens in
                    // InboxOutboxMessageActivity, whatever its response state.
                    switch (v.getId()) {
                        case R.id.messageRowId:

                            Message messageClicked = (Message) l.getItemAtPosition(position);

                            Intent i = new Intent(getActivity(), InboxOutboxMessageActivity.class);
                            i.putExtra("message", messageClicked);
                            startActivity(i);
                            break;
                    }
                }
            });

        } else if (tabId.equals("tab_cloud")) {
            // Without a running service no cloud list is built, and cloudListAdapter keeps its
            // earlier value, which may be null.
            if (ServiceSMAP.getService() != null) {
                cloudList = (ListView) getView().findViewById(R.id.listViewMessagesCloud);
                cloudListAdapter = new MessagesListAdapter();
                cloudListAdapter.setRows(ServiceSMAP.getService().getCloudMessages());
                cloudList.setAdapter(cloudListAdapter);
                cloudList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(final AdapterView<?> l, final View v, final int position, final long id) {
                        // This method is called when the user clicks on a list item

                        Log.i(TAG, "We got a click click");
                        switch (v.getId()) {
                            case R.id.messageRowId:

                                Message messageClicked = (Message) l.getItemAtPosition(position);

                                Intent i = new Intent(getActivity(), InboxOutboxMessageActivity.class);
                                i.putExtra("message", messageClicked);
                                startActivity(i);
                                break;
                        }
                    }
                });

                // A long press on a cloud row asks for confirmation before deleting. Rows that are
                // not Messages are ignored, but the press is still consumed.
                cloudList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(final AdapterView<?> l, final View v, final int position, final long id) {
                        if (!(l.getItemAtPosition(position) instanceof Message)) {
                            return true;
                        }
                        Message msg = (Message) l.getItemAtPosition(position);
                        showDeleteDialog(msg);
                        return true;
                    }
                });

            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // The delete-all item is removed from the menu inflated in onCreateOptionsMenu every time
        // the menu is prepared.
        menu.removeItem(R.id.action_delete_all);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        Log.i(TAG, "On create menu option of contacts fragment");


        /**
         * This does two things -
         * 1) adds the items listed in our XML file to the menu
         * 2) moves menu items into the action bar (if possible)
         */
        inflater.inflate(R.menu.messages_list_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Delete-all and home are consumed here and return true. Every other item goes to the
        // superclass.
        switch (id) {
            case R.id.action_delete_all:
                this.deleteAllClicked();
                break;
            case android.R.id.home:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void deleteAllClicked() {
    }

    /**
     * In the conversation layout the inbox list holds one top message per conversation. Before the
     * new message is added, the row of the conversation it belongs to is removed, so the
     * conversation appears once, with the new message on top. At most one row is removed. A call
     * from another thread is moved whole to the main thread.
     */
    public void addInboxMessage(final Message message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addInboxMessage(message);
                }
            });
            return;
        }

        boolean conv_layout;

        if (SettingsFragment.CONVERSATION_LAYOUT) {
            conv_layout = true;
        } else {
            conv_layout = false;
        }

        if (conv_layout) {
            // The loop runs over a copy because matching rows are removed from the adapter's own
            // list inside it, and iterating the live list while removing from it would fail.
            List<Message> tempInboxListItems = new ArrayList<>(inboxListAdapter.getRows());
            boolean found = false;
            // Once a row has matched, found stays true and every later row is skipped, so the scan
            // removes at most one row, the first match.
            for (Message topMessage : tempInboxListItems) {

                if (found == false) {
                    // There are four cases, by the direction of the new message and of the top
                    // row. For example, a new inbox message from user A removes an inbox row sent
                    // by A, or an outbox row of type 0 or 3 sent to A.
                    if (message.getInboxOutboxCloud() == Message.INBOX) {
                        Log.i(TAG, "new message is inbox");
                        if (topMessage.getInboxOutboxCloud() == Message.INBOX) {
                            // Matching relies on User.equals. The top row's sender must be
                            // non-null, or calling equals on it throws.
                            if (topMessage.getSender().equals(message.getSender())) {
                                Log.i(TAG, "inbox new and old is inbox");
                                inboxListAdapter.getRows().remove(topMessage);
                                found = true;
                            }
                        } else {
                            /**
                             * topMessage on the list is outbox but the new message is inbox
                             * that means the topMessage is conversation. It is conversation with the sendee
                             * not with the sender. So in this case sender should be matched with sendee
                             */
                            Log.i(TAG, "topMessage on the list is outbox but the new message is inbox");
                            // An outbox top row whose type is neither 0 nor 3 is skipped, so only
                            // those two types are matched by sendee here.
                            if (topMessage.getMessageType() != 0 &&
                                    topMessage.getMessageType() != 3) {
                                Log.i(TAG, "It's a team message");
                                continue;
                            }
                            if (topMessage.getSendee().equals(message.getSender())) {
                                inboxListAdapter.getRows().remove(topMessage);
                                found = true;
                            }
                        }

                    } else {
                        Log.i(TAG, "AAA new message is outbox");
                        // A new outbox message to user B removes an inbox row whose sender is B.
                        if (topMessage.getInboxOutboxCloud() == Message.INBOX) {
                            //New message is outbox, topMessage is inbox, so check if topMessage sender is new message destination
                            if (topMessage.getSender().equals(message.getSendee())) {
                                Log.i(TAG, "AAA match 1");
                                inboxListAdapter.getRows().remove(topMessage);
                                found = true;
                            }
                        } else {
                            /**
                             * new message is outbox, topMessage is outbox, if the new message goes to a team
                             * the topMessage has to be for the same team
                             */
                            if ((message.getMessageType() == 1) ||
                                    (message.getMessageType() == 2)) {
                                //the topMessage should have same team id
                                if (message.getTeamToSend().equals(topMessage.getTeamToSend())) {
                                    Log.i(TAG, "AAA match 2");
                                    inboxListAdapter.getRows().remove(topMessage);
                                    found = true;
                                }

                            } else {
                                //two messages from one user to another
                                if (topMessage.getMessageType() != 0 &&
                                        topMessage.getMessageType() != 3) {
                                    continue;
                                }
                                /**
                                 * we have message to another user, so the two sendees must be the same
                                 */
                                if (topMessage.getSendee().equals(message.getSendee())) {
                                    Log.i(TAG, "AAA match 3 " + message.getSendee().getFirstName() + " "
                                            + topMessage.getSendee().getFirstName());
                                    inboxListAdapter.getRows().remove(topMessage);
                                    found = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        Log.i("Msg Frag", "in add inbox");
        boolean amIonUIThread = Looper.myLooper() == Looper.getMainLooper();
        if (amIonUIThread) {
            Log.i(TAG, "already on main");
            // The new row is added after any removal, and one redraw shows both changes together.
            inboxListAdapter.addMessage(message);
            inboxListAdapter.notifyDataSetChanged();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "in thread");
                    inboxListAdapter.addMessage(message);
                    inboxListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * A sent message goes into the outbox list if that tab has been built. In the conversation
     * layout it also goes through addInboxMessage, where it replaces its conversation's row.
     */
    public void addOutboxMessage(final Message message) {
        if (outboxListAdapter != null) {
            Log.i(TAG, "Outbox messages is not null");
            // getActivity() returns null once the fragment is detached, so this post is only valid
            // while the fragment is attached.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    outboxListAdapter.addMessage(message);
                    outboxListAdapter.notifyDataSetChanged();
                    Log.i(TAG, "GUI is running so we adding message ....");
                }
            });

        } else{
            Log.d(TAG, "Outbox list adapter is NULL");
        }

        if (SettingsFragment.CONVERSATION_LAYOUT) {
            Log.i(TAG, "in add outbox to conv");
            addInboxMessage(message);
        }
    }

    public void updateMessageWithStatus(final long deviceID, final int newStatus) {

        // When the outbox list has been built it takes precedence. The inbox is searched only when
        // there is no outbox adapter and the conversation layout is on.
        if (outboxListAdapter != null) {
            // This probe Message holds only the device id. contains and indexOf find the real row
            // only if Message.equals compares device message ids.
            final Message message = new Message();
            message.setDeviceMessageID(deviceID);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (outboxListAdapter.getRows().contains(message)) {
                        Message messageInList = outboxListAdapter.getRows().get(outboxListAdapter.getRows().indexOf(message));
                        messageInList.setACKstatus(newStatus);
                        outboxListAdapter.notifyDataSetChanged();
                    }
                }
            });
        } else if (SettingsFragment.CONVERSATION_LAYOUT) {

            if (inboxListAdapter == null) {
                return;
            }

            final Message message = new Message();
            message.setDeviceMessageID(deviceID);

            // The catch covers posting the task, for example with a null activity. When this is
            // called on the main thread, runOnUiThread runs the task at once, so the task's own
            // exceptions are caught too.
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (inboxListAdapter != null && inboxListAdapter.getRows().contains(message)) {
                            Message messageInList = inboxListAdapter.getRows().get(inboxListAdapter.getRows().indexOf(message));
                            messageInList.setACKstatus(newStatus);

                            // Status 4 also marks the row as read. The list redraws only for a row
                            // of type 3; for other types the change stays in memory without a
                            // redraw here.
                            if (newStatus == 4) {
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

    public void setAsAccepted(final Message message) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same object is removed and then re-added, so it moves to wherever addMessage
                // places new rows. A message that is not already in the list is not added.
                if (inboxListAdapter.getRows().contains(message)) {
                    inboxListAdapter.getRows().remove(message);
                    inboxListAdapter.addMessage(message);
                    inboxListAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    public void deleteMessage(final Message message) {

        // A non-cloud message is deleted from the database along with its audio and image files. A
        // cloud message is deleted through the service, which is not null-checked here and must be
        // running.
        if (message.getInboxOutboxCloud() != Message.CLOUD) {

            DbUtil.getDbUtil().deleteMessage(message.getDeviceMessageID());

            if (message.getAudioPath() != null) {
                File tmp_file = new File(message.getAudioPath());
                // File.delete reports failure by returning false rather than throwing, and the
                // result is not checked.
                tmp_file.delete();
            }

            if (message.getImagePath() != null) {
                File tmp_file = new File(message.getImagePath());
                tmp_file.delete();
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In the conversation layout the whole inbox is reloaded from the database
                    // instead of one row being removed. This happens only when the deleted message
                    // was a visible row, and the bubbles screen, if open, is refreshed as well.
                    if (SettingsFragment.CONVERSATION_LAYOUT) {
                        if (inboxListAdapter.getRows().contains(message)) {
                            inboxListAdapter.setRows(getMessages());
                            inboxListAdapter.notifyDataSetChanged();
                        }
                        if (BubblesActivity.bubblesActivity != null) {
                            BubblesActivity.bubblesActivity.addItems(false);
                        }
                    } else if (message.getInboxOutboxCloud() == Message.INBOX) {
                        inboxListAdapter.getRows().remove(message);
                        inboxListAdapter.notifyDataSetChanged();
                    } else if (message.getInboxOutboxCloud() == Message.OUTBOX) {
                        outboxListAdapter.getRows().remove(message);
                        outboxListAdapter.notifyDataSetChanged();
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

    /**
     * Works only in the conversation layout and only for non-cloud rows. It deletes every stored
     * message of the conversation with its files, then removes just the top row from the inbox
     * list.
     */
    public void deleteConversation(final Message topMessage) {


        if (topMessage.getInboxOutboxCloud() != Message.CLOUD && SettingsFragment.CONVERSATION_LAYOUT) {

            List<Message> conversationList;
            User otherUser = null;
            Team team = null;

            // The other party is the sender for an inbox top row, the team for an outbox row of
            // type 1 or 2, and otherwise the sendee. For example, an outbox type-1 row to team T
            // fetches by T's id, while an outbox type-0 row fetches by its sendee's user id.
            if (topMessage.getInboxOutboxCloud() == Message.INBOX) {
                otherUser = topMessage.getSender();
            } else if ((topMessage.getMessageType() == 1) ||
                    (topMessage.getMessageType() == 2)) {
                team = topMessage.getTeamToSend();
            } else {
                otherUser = topMessage.getSendee();
            }

            if (otherUser != null) {
                conversationList = DbUtil.getDbUtil().getMessagesForUserId(otherUser.getUserID(), CurrentUser.getCurrentInstance().getUserID());
            } else {
                // The team's id goes into the same user-id lookup, paired with the current user's
                // id.
                conversationList = DbUtil.getDbUtil().getMessagesForUserId(team.getId(), CurrentUser.getCurrentInstance().getUserID());
            }

            /**
             * Fetch the DB messages of the conv, and remove any used files
             */

            for (Message messageInList : conversationList) {
                DbUtil.getDbUtil().deleteMessage(messageInList.getDeviceMessageID());

                if (messageInList.getAudioPath() != null) {
                    File tmp_file = new File(messageInList.getAudioPath());
                    tmp_file.delete();
                }

                if (messageInList.getImagePath() != null) {
                    File tmp_file = new File(messageInList.getImagePath());
                    tmp_file.delete();
                }
            }

            // The rows were fetched and deleted on the calling thread; only the list edit is
            // posted to the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    inboxListAdapter.getRows().remove(topMessage);
                    inboxListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void deleteAllMessages(final int page) {

        // Does nothing in the conversation layout. Otherwise it handles one page per call.
        if (!SettingsFragment.CONVERSATION_LAYOUT) {
            switch (page) {
                case INBOX_TAB:
                    // The rows are read here, before the clear is posted, so the loop sees the
                    // full list.
                    for (Message msg : inboxListAdapter.getRows()) {
                        if (msg.getAudioPath() != null) {
                            File tmp_file = new File(msg.getAudioPath());
                            tmp_file.delete();
                        }

                        if (msg.getImagePath() != null) {
                            File tmp_file = new File(msg.getImagePath());
                            tmp_file.delete();
                        }

                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            inboxListAdapter.getRows().clear();
                            inboxListAdapter.notifyDataSetChanged();
                        }
                    });
                    // The inbox page passes 0 and the outbox page passes 1 to the database delete.
                    DbUtil.getDbUtil().deleteAllMessages(0);
                    break;
                case OUTBOX_TAB:
                    for (Message msg : outboxListAdapter.getRows()) {
                        if (msg.getAudioPath() != null) {
                            File tmp_file = new File(msg.getAudioPath());
                            tmp_file.delete();
                        }

                        if (msg.getImagePath() != null) {
                            File tmp_file = new File(msg.getImagePath());
                            tmp_file.delete();
                        }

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

                    // The cloud page sends one TCP delete request per message and clears the list,
                    // without a database call.
                    for (Message msg : cloudListAdapter.getRows()) {
                        TCPConnectionManager.getTcpManager().sendMsg_deleteCloud(msg.getCloudMessageID());
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cloudListAdapter.getRows().clear();
                            cloudListAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Ignored until the cloud tab has built its adapter. Choosing that tab later loads the
     * service's cloud list fresh.
     */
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

        getResources().getStringArray(R.array.long_click_message_array);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_actions)
                .setItems(R.array.long_click_message_array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // which is the position of the chosen item in long_click_message_array.
                        if (which == DELETE) {
                            showDeleteDialog(message);
                        } else if (which == ADD_TO_CLOUD) {
                            // Adding is refused with a toast when the service's cloud list already
                            // contains the message, as judged by Message.equals.
                            if (ServiceSMAP.getService().getCloudMessages().contains(message)) {
                                MainActivity.getInstance().showToast(R.string.message_already_in_cloud);
                            } else {
                                ServiceSMAP.getService().addMessageToCloud(message);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();

    }

    private void showDeleteDialog(final Message msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // in the conversation layout every message but a cloud message deletes its whole conversation
        boolean isConversationDelete = SettingsFragment.CONVERSATION_LAYOUT && msg.getInboxOutboxCloud() != Message.CLOUD;

        // The title, the text and the positive action all use the same rule, so the dialog
        // describes exactly what yes will do.
        alertDialogBuilder.setTitle(isConversationDelete
                ? R.string.delete_conv_title : R.string.delete_message_dialog_title);

        alertDialogBuilder
                .setMessage(getActivity().getString(isConversationDelete
                        ? R.string.delete_messages_conv_dialog_message : R.string.delete_message_dialog_message))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (SettingsFragment.CONVERSATION_LAYOUT && msg.getInboxOutboxCloud() != Message.CLOUD) {
                            Log.i(TAG, "AAA entered delete conversaion ");
                            deleteConversation(msg);
                        } else {
                            deleteMessage(msg);
                        }
                        dialog.cancel();
                        // The tab badge is recounted after the delete, when the tab activity
                        // exists.
                        if (TabActivity.getTabActivity() != null) {
                            TabActivity.getTabActivity().updateTabBadge();
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i(TAG, "No clicked");

                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Every built list is replaced with a new empty list. Unlike the add methods, this runs on the
     * calling thread instead of posting to the main thread.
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
    public void onClick(View v) {
        // A press on the button that is already active does nothing. Otherwise the live button
        // switches to live and the accepted button switches to accepted.
        if (v.getId() == R.id.live_alerts_button && !isLiveActiveTab) {
            setLiveActiveTab(false);
        }

        if (v.getId() == R.id.accepted_alerts_button && isLiveActiveTab) {
            setAcceptedActiveTab();
        }
    }

    public void setLiveActiveTab(boolean isStartup) {
        Log.d(TAG, "setLiveActiveTab");
        isLiveActiveTab = true;

        // Neither switching task is stored in a field, so cancelRunningTasks does not reach it.
        new AsyncTask<Void, Void, ArrayList<Message>>() {

            @Override
            protected ArrayList<Message> doInBackground(Void... params) {
                // This is the same active-messages query as getMessages, run on the thread pool.
                ArrayList<Message> messages = DbUtil.getDbUtil().getActiveMessages(true);
                return messages;
            }

            @Override
            protected void onPostExecute(ArrayList<Message> result) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setAcceptedActiveTab() {
        Log.d(TAG, "setAcceptedActiveTab");
        isLiveActiveTab = false;

        new AsyncTask<Void, Void, ArrayList<Message>>() {

            @Override
            protected ArrayList<Message> doInBackground(Void... params) {
                // Responded messages are queried on the thread pool.
                ArrayList<Message> messages = DbUtil.getDbUtil().getRespondedMessages();
                return messages;
            }

            @Override
            protected void onPostExecute(ArrayList<Message> result) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The active button gets the selected colours and the other gets the not-selected ones.
     * rootView must be set, which happens in onCreateView.
     */
    private void updateLiveAcceptedButtonColors(){
        Button liveBtn = (Button)rootView.findViewById(R.id.live_alerts_button);
        Button acceptedBtn = (Button)rootView.findViewById(R.id.accepted_alerts_button);
        if (isLiveActiveTab){
            liveBtn.setBackgroundColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.selected_button_bg));
            liveBtn.setTextColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.selected_button_text));
            acceptedBtn.setBackgroundColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.not_selected_button_bg));
            acceptedBtn.setTextColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.not_selected_button_text));
        }
        else {
            liveBtn.setBackgroundColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.not_selected_button_bg));
            liveBtn.setTextColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.not_selected_button_text));
            acceptedBtn.setBackgroundColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.selected_button_bg));
            acceptedBtn.setTextColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.selected_button_text));
        }
    }

    /**
     * Repeats the query for whichever list is currently active.
     */
    public void reloadMessages() {
        if (isLiveActiveTab) {
            setLiveActiveTab(false);
        } else {
            setAcceptedActiveTab();
        }
    }

    private void cancelRunningTasks() {
        if (updateMessagesTask != null) {
            // cancel(true) may interrupt a query that is already running.
            updateMessagesTask.cancel(true);
        }
        if (setWatermarkBackgroundTask != null) {
            setWatermarkBackgroundTask.cancel(true);
        }
    }

    private void executeUpdateMessagesTask(final BroadcastReceiver.PendingResult pendingResult){

        if (updateMessagesTask != null){
            // The previous task is cancelled without interruption, so a slower earlier query
            // cannot overwrite newer rows. A cancelled task runs onCancelled instead of
            // onPostExecute.
            updateMessagesTask.cancel(false);
        }
        updateMessagesTask = new AsyncTask<Void, Void, ArrayList<Message>>() {

            @Override
            protected ArrayList<Message> doInBackground(Void... params) {
                return getMessages();
            }

            @Override
            protected void onPostExecute(ArrayList<Message> result) {
                // Both result paths finish a non-null pending result, so the broadcast is released
                // whether the task completes or is cancelled.
                if (inboxListAdapter != null) {
                    inboxListAdapter.setRows(result);
                    inboxListAdapter.notifyDataSetChanged();
                }
                if (pendingResult != null){
                    pendingResult.finish();
                }
            }

            @Override
            protected void onCancelled(ArrayList<Message> result) {
                if (pendingResult != null){
                    pendingResult.finish();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void executeSetWatermarkBackgroundTask(final BroadcastReceiver.PendingResult pendingResult, String... logoName){
        if (setWatermarkBackgroundTask != null){
            setWatermarkBackgroundTask.cancel(false);
        }
        setWatermarkBackgroundTask = new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... imageNameList) {
                // The task acts only when a name was passed and customerLogo is set and non-empty.
                // The drawable is replaced only when the first name equals that config value.
                if (imageNameList.length > 0) {
                    String customerLogo = DbUtil.getDbUtil().getStringConfig("customerLogo");
                    if (customerLogo != null && !customerLogo.equals("")) {
                        //Check if current image is for the set logo
                        if (customerLogo.equals(imageNameList[0])) {
                            // For example, a download broadcast for any other image leaves
                            // watermarkBackground as it was, and onPostExecute just shows the
                            // current one again.
                            watermarkBackground = Util.getDrawableByName(AppContext.getAppContext(), customerLogo);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                //The check must be done because in that time when is downloaded this fragment can be even closed
                if (customerLogoImgView != null) {
                    customerLogoImgView.setImageDrawable(watermarkBackground);
                }
                if (pendingResult != null){
                    pendingResult.finish();
                }
            }

            @Override
            protected void onCancelled(Void result) {
                if (pendingResult != null){
                    pendingResult.finish();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, logoName);
    }

}
