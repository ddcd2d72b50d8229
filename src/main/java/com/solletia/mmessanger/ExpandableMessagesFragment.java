package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solletia.model.ExpandableMessagesListAdapter;
import com.solletia.model.Message;
import com.solletia.util.AsyncTaskUtil;
import com.solletia.util.DbUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows messages that have been responded to as an expandable list, and keeps it in step with
 * message and image broadcasts.
 */
public class ExpandableMessagesFragment extends MessagesFragmentSupport implements View.OnClickListener{
    public static final String TAG = "ExpandableMessageFrag";

    /**
     * Reference to the expandable ListView that is currently on the screen.
     */
    protected ExpandableListView acceptedList;
    /**
     * Adapter for the expandable ListView.
     */
    protected ExpandableMessagesListAdapter acceptedMessagesListAdapter;
    /**
     * Reference to the ImageView used to display the current customer logo.
     */
    private ImageView customerLogoImgView;

    // -----------------------------------------------------------------------------------------

    /** @see Fragment#onCreate(Bundle) */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // ALWAYS call the superclass implementation of this method.
        super.onCreate(savedInstanceState);

        // Let Android know this Fragment has an options menu.
        setHasOptionsMenu(true);
    }

    /**
     * Inflate the expandable ListView's layout, assign OnClickListeners to the buttons that are
     * contained in the layout, and set the text label for the bottom right button.
     *
     * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Inflate the accepted messages list layout.
        View view = inflater.inflate(R.layout.accepted_messages_list_layout, container, false);

        // Assign an OnClickListener to the "Live Alerts" button.
        Button liveAlertsBtn = view.findViewById(R.id.live_alerts_button);
        liveAlertsBtn.setOnClickListener(this);

        // Assign an OnClickListener to the "Accepted Alerts" button.
        Button acceptedAlertsBtn = view.findViewById(R.id.accepted_alerts_button);
        // Check the preference setting and set appropriate text directly on the layout for the
        //  bottom right button.
        if (DbUtil.getDbUtil().getBoolConfig("simpleMode"))
            acceptedAlertsBtn.setText(AppContext.getInstance().getResources().getString(R.string.archive));
        else
            acceptedAlertsBtn.setText("Recent");
        // The label follows the simpleMode config as read at view creation; a later change shows
        // only after the view is recreated.
        acceptedAlertsBtn.setOnClickListener(this);

        return view;
    }

    /** @see Fragment#onViewCreated(View, Bundle) */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated");

        // Find and store reference to the "acceptedList" ListView in the layout.
        acceptedList = view.findViewById(R.id.listViewExpandableMessages);

        // Create a layout listener to determine when layout process has completed.
        acceptedList.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            // The listener removes itself first so that the bounds are set only once, after the
            // first layout pass, rather than on every later relayout.
            @Override
            public void onGlobalLayout() {
                // Remove the layout listener.
                acceptedList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Get 3% of the width of the list.
                double percentOfWidth = 0.03;
                // The width is only known after layout, so it is read here. For example, a 1000 px
                // list gives widthCalc 30, and the indicator then spans 880 to 970 px, 30 px in
                // from the right edge.
                int widthCalc = (int) (acceptedList.getWidth() * percentOfWidth);

                // Set the indicator offset relative to the right edge of the list. This is to
                //  reposition the expand/collapse plus/minus images.
                acceptedList.setIndicatorBoundsRelative(
                        acceptedList.getWidth() - (4 * widthCalc), acceptedList.getWidth() - widthCalc);
            }
        });

        // Instantiate the adapter for the ExpandableMessages list.
        acceptedMessagesListAdapter = new ExpandableMessagesListAdapter();
        // The adapter is filled from the database each time the view is created, so a recreated
        // view never shows stale rows.
        acceptedMessagesListAdapter.setRows(getMessages());

        // Assign the adapter to the ExpandableMessages list.
        acceptedList.setAdapter(acceptedMessagesListAdapter);

        // Find and store the customer logo view.
        customerLogoImgView = view.findViewById(R.id.customer_logo);

        // Cancel all current SetWatermarkBackgroundTasks and then execute a new task to set
        //  the watermark background.
        cancelAllTasksOfType(AsyncTaskUtil.SetWatermarkBackgroundTask.class);
        executeTask(new AsyncTaskUtil.SetWatermarkBackgroundTask(customerLogoImgView));
    }

    /** @see Fragment#onResume() */
    @Override
    public void onResume() {
        // Only the rows already held are redrawn here; rows are loaded from the database in
        // onViewCreated and replaced via setMessages.
        super.onResume();

        // Check to make sure adapter has been created:
        if (acceptedMessagesListAdapter != null) {
            // Check to see if any messages data has changed, and refresh the screen if it has.
            acceptedMessagesListAdapter.notifyDataSetChanged();
        }
    }

    /** @see Fragment#onDestroy() */
    @Override
    public void onDestroy() {
        // This assumes the host is an AppCompatActivity with a support action bar, and it resets
        // the Up arrow so the next screen does not inherit it.
        super.onDestroy();

        // Disable setting a Home up button for the options menu.
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /** @see MessagesFragmentSupport#addBroadcastActions(IntentFilter) */
    @Override
    protected void addBroadcastActions(IntentFilter intentFilter) {
        super.addBroadcastActions(intentFilter);
        // These actions extend the base filter, and each string must match a case in
        // onBroadcastReceived, or the broadcast is received but ignored.
        intentFilter.addAction("com.solletia.IMAGE_DOWNLOADED");
        intentFilter.addAction("com.solletia.MESSAGE_RESPONDED");
        intentFilter.addAction("com.solletia.MESSAGE_PLAYING_STARTED");
        intentFilter.addAction("com.solletia.MESSAGE_PLAYING_FINISHED");
    }

    @Override
    protected void onBroadcastReceived(BroadcastReceiver broadcastReceiver, Intent intent) {
        super.onBroadcastReceived(broadcastReceiver, intent);
        Log.d(TAG, "onBroadcastReceived");

        String action = intent.getAction();
        // Intents without an action are ignored.
        if (action != null) {
            switch (action) {
                case "com.solletia.IMAGE_DOWNLOADED":
                    String imgName = intent.getStringExtra("ImageName");

                    // Cancel all current SetWatermarkBackgroundTasks and then execute a new
                    //  SetWatermarkBackgroundTask with a PendingResult so that the
                    //  BroadcastReceiver can be finished once the watermark background image is set.
                    cancelAllTasksOfType(AsyncTaskUtil.SetWatermarkBackgroundTask.class);
                    // goAsync() is called only in this branch, and the PendingResult goes to the
                    // task so the receiver stays alive until the watermark is set; imgName may be
                    // null if the extra is absent.
                    executeTask(new AsyncTaskUtil.SetWatermarkBackgroundTask(customerLogoImgView,
                            broadcastReceiver.goAsync()), imgName);
                    break;

                case "com.solletia.MESSAGE_RESPONDED":
                    // A message has been responded to. Load it and add it to the list.
                    boolean hasClientMsgID = intent.hasExtra("DEVICE_MESSAGE_ID");
                    boolean hasServerMsgID = intent.hasExtra("SERVER_MESSAGE_ID");
                    Long msgID = null;

                    // The PendingResult is taken before the IDs are checked, so it goes into the
                    // task whether or not the task is later executed.
                    AsyncTaskUtil.GetMessageTask getMessageTask =
                            new AsyncTaskUtil.GetMessageTask(new MessageRespondedCallback(this), broadcastReceiver.goAsync());
                    // When both IDs are present, the device ID wins and the server-ID flag stays
                    // unset.
                    if (hasClientMsgID)
                        msgID = intent.getLongExtra("DEVICE_MESSAGE_ID", 0);
                    else if (hasServerMsgID) {
                        msgID = intent.getLongExtra("SERVER_MESSAGE_ID", 0);
                        getMessageTask.setUsingServerMessageID(true);
                    }

                    // msgID stays null only when neither extra is present; the 0 defaults above
                    // are never used because hasExtra was checked first.
                    if (msgID != null)
                        executeTask(getMessageTask, msgID);

                    break;

                case "com.solletia.MESSAGE_PLAYING_STARTED":
                    //  A message has started playing. Reload the messages list.
                    if (intent.hasExtra("DEVICE_MESSAGE_ID")) {
                        // A reload happens only for a positive device ID; a missing, zero or
                        // negative ID is ignored, while the finished action below always reloads.
                        if (intent.getLongExtra("DEVICE_MESSAGE_ID", 0)
                                > 0)
                            executeTask(new GetMessagesTask(this));
                    }
                    break;

                case "com.solletia.MESSAGE_PLAYING_FINISHED":
                    //  A message has finished playing. Reload the messages list.
                    executeTask(new GetMessagesTask(this));
                    break;
            }
        }
    }

    /**
     * Remove the "Delete All Messages" item from the menu items.
     *
     * @see Fragment#onPrepareOptionsMenu(Menu)
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // removeItem() does nothing when the item is absent, so this is safe whatever the parent
        // menu holds.
        super.onPrepareOptionsMenu(menu);

        // Remove the "Delete All Messages" item from the Options Menu.
        menu.removeItem(R.id.action_delete_all);
    }

    /** @see Fragment#onOptionsItemSelected(MenuItem) */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle presses on the action bar items:
        switch (item.getItemId()) {
            case android.R.id.home:
                // The "Up" button has been pressed. Clear the active message and hide the
                //  messages view.
                if (TabActivity.getTabActivity() != null) {
                    // These calls are skipped when no TabActivity exists, but the press is still
                    // consumed by returning true.
                    TabActivity.getTabActivity().setActiveMessage(null, true);
                    TabActivity.getTabActivity().setMessagesVisibility(false);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Define the actions to take when the "Live Alerts" button is pressed. */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.live_alerts_button) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // The tag is the string form of a resource ID, and the same string must be passed to
            // replace() below so that later lookups find this fragment.
            Fragment frag = fm.findFragmentByTag(String.valueOf(R.id.messagesFragment));
            if (frag == null) {
                frag = new InboxMessagesFragment();
                ((InboxMessagesFragment) frag).firstRun = false;
            }
            // Try to clean up the FragmentStack:
            fm.popBackStack();
            fm.beginTransaction().replace(R.id.content_frame, frag, String.valueOf(R.id.messagesFragment)).addToBackStack(null).commit();
        }
    }

    /** @see MessagesFragmentSupport#getMessages() */
    @Override
    protected ArrayList<Message> getMessages() {
        ArrayList<Message> recentMessages = DbUtil.getDbUtil().getRespondedMessages();
        return recentMessages;
    }

    /** @see MessagesFragmentSupport#setMessages(List) */
    @Override
    protected void setMessages(List<Message> messages) {
        if (acceptedMessagesListAdapter != null) {
            acceptedMessagesListAdapter.setRows(messages);
            acceptedMessagesListAdapter.notifyDataSetChanged();
        }
    }

    /** Add a message to the expandable list adapter. */
    @Override
    public void addMessage(Message message) {
        Log.d(TAG, "addMessage");

        // Check that the message isn't null, and that it is both an inbox message and has been
        //  responded to:
        if (message != null && message.getInboxOutboxCloud() == Message.INBOX &&
                message.hasResponded()) {
            if (acceptedMessagesListAdapter != null) {
                acceptedMessagesListAdapter.addMessage(message);
                acceptedMessagesListAdapter.notifyDataSetChanged();
            }
        }
    }

    /** @see MessagesFragmentSupport#updateMessageWithStatus(long, int) */
    @Override
    public void updateMessageWithStatus(long messageID, int status) {
        // Nothing to do here.
        return;
    }

    /** No operation. */
    @Override
    protected void onMessagesListItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // Stubbed.
    }

    /** No operation. */
    @Override
    protected boolean onMessagesListItemLongClicked(AdapterView<?> parent, View view, int position, long id) {
        // Stubbed.
        return false;
    }

    @Override
    protected void showLongClickDialog(Message message) {
        // No long-click dialog is shown from this list.
        return;
    }

    @Override
    protected void showDeleteDialog(Message message) {
        // No delete dialog is shown from this list.
        return;
    }

    /** Delete a message from the local database and from the displayed ListView array. */
    @Override
    public void deleteMessage(Message message) {
        // Delete message from local database.
        DbUtil.getDbUtil().deleteMessage(message.getDeviceMessageID());

        // Delete audio from local application storage, if applicable:
        if (message.getAudioPath() != null) {
            File file = new File(message.getAudioPath());
            // The result of delete() is ignored, so a missing or locked file does not stop the
            // other cleanup; the database row is already gone by this point.
            file.delete();
        }

        // Delete image from local application storage, if applicable:
        if (message.getImagePath() != null) {
            File imgFile = new File(message.getImagePath());
            imgFile.delete();
        }

        // Adapter rows are changed only on the UI thread, while the database row and files are
        // removed on the calling thread before that.
        getActivity().runOnUiThread(() -> {
            // Delete message from ListView adapter's array.
            acceptedMessagesListAdapter.getRows().remove(message);
            acceptedMessagesListAdapter.notifyDataSetChanged();
        });
    }

    /** @see MessagesFragmentSupport#deleteAllMessages() */
    @Override
    protected void deleteAllMessages() {
        // Delete the audio and image files of every row, if present.
        for (Message message : acceptedMessagesListAdapter.getRows()) {
            // Delete audio from local application storage, if applicable:
            if (message.getAudioPath() != null) {
                File file = new File(message.getAudioPath());
                file.delete();
            }
            // Delete image from local application storage, if applicable:
            if (message.getImagePath() != null) {
                File imgFile = new File(message.getImagePath());
                imgFile.delete();
            }
        }

        // Clear the ExpandableListView data on the UI thread.
        getActivity().runOnUiThread(() -> {
            acceptedMessagesListAdapter.getRows().clear();
            acceptedMessagesListAdapter.notifyDataSetChanged();
        });

        // Delete messages from local database.
        DbUtil.getDbUtil().deleteAllMessages(0);
    }

    // -----------------------------------------------------------------------------------------

    private static class MessageRespondedCallback implements AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Message> {
        /** The WeakReference should prevent a memory leak from occurring. */
        private WeakReference<ExpandableMessagesFragment> fragmentRef;

        /**
         * The fragment is held only weakly, so a pending task does not keep a destroyed fragment
         * alive.
         */
        public MessageRespondedCallback(ExpandableMessagesFragment liveAlertsFrag) { setFragment(liveAlertsFrag); }

        public void setFragment(ExpandableMessagesFragment liveAlertsFrag) { fragmentRef = new WeakReference<>(liveAlertsFrag); }

        @Override
        public void onPostExecute(Message responseMsg) {
            if (fragmentRef != null) {
                ExpandableMessagesFragment fragment = fragmentRef.get();
                // A null context means the fragment is detached, so the message is dropped; a null
                // message is rejected by addMessage itself.
                if (fragment != null && fragment.getContext() != null) {
                    fragment.addMessage(responseMsg);
                }
            }
        }
    }
}
