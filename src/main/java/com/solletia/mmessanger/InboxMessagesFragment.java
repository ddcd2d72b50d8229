/*
 * Shows the unanswered inbox messages as a list and sends a tapped message to an alert or task
 * screen placed in the activity's content frame. The base class fills the list through getMessages
 * and addMessage, and here both keep only inbox messages that have not been responded to.
 * Broadcasts reload the logo background after an image download, and remove a message from the
 * list once a lookup by its id finishes after a response. On its first resume the fragment also
 * swaps in an alert fragment for the first row. The delete paths remove the database row, any
 * audio or image file, and the adapter row.
 */
package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solletia.model.CurrentUser;
import com.solletia.model.Message;
import com.solletia.model.MessagesListAdapter;
import com.solletia.util.AsyncTaskUtil;
import com.solletia.util.DbUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class InboxMessagesFragment extends MessagesFragmentSupport implements View.OnClickListener
{
    /**
     * Log tag; OpenMessageTask logs under the same literal string.
     */
    public final static String TAG = "InboxMessageFrag";
    private View rootView;
    /**
     * Passed to the alert fragment that onResume creates on the first run.
     */
    private Drawable watermarkBackground;
    private ImageView customerLogoImgView;

    /**
     * Indexes into R.array.long_click_message_array, compared with the dialog's which argument, so
     * the order of that array must match these values.
     */
    private static final int DELETE = 0;
    private static final int ADD_TO_CLOUD = 1;

    /**
     * Cleared on the first onResume, so the alert fragment replaces the content frame only once
     * per instance of this fragment.
     */
    public boolean firstRun = true;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.live_messages_list_layout, container, false);

        Button liveAlertsButton = rootView.findViewById(R.id.live_alerts_button);
        liveAlertsButton.setOnClickListener(this);

        Button acceptedAlertsButton = rootView.findViewById(R.id.accepted_alerts_button);
        // The label comes from the stored simpleMode config, archive when it is set and recent
        // otherwise, but both labels lead to the same screen in onClick.
        if (DbUtil.getDbUtil().getBoolConfig("simpleMode"))
        {
            acceptedAlertsButton.setText(AppContext.getInstance().getResources().getString(R.string.archive));
        }
        else
        {
            acceptedAlertsButton.setText(R.string.recent);
        }
        acceptedAlertsButton.setOnClickListener(this);

        // Kept so the watermark tasks can set the logo image once the view exists.
        customerLogoImgView = rootView.findViewById(R.id.customer_logo);

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Log.i(TAG, "onViewCreated");


        // Cancelling any running watermark task first stops an older task from finishing after the
        // new one and overwriting its image.
        cancelAllTasksOfType(AsyncTaskUtil.SetWatermarkBackgroundTask.class);
        executeTask(new AsyncTaskUtil.SetWatermarkBackgroundTask(customerLogoImgView));
    }


    @Override
    public void onResume()
    {
        super.onResume();



        // Later resumes, such as coming back from another screen, leave the content frame as it
        // is.
        if (firstRun)
        {
            firstRun = false;

            FragmentActivity activity = getActivity();

            if (activity != null)
            {
                AlertFragmentSupport fragment = new AlertFragmentSupport();

                fragment.setWatermarkBackground(watermarkBackground);

                // With no rows the alert fragment gets a null active message; otherwise it gets
                // row 0 of the adapter.
                Message activeMessage = !messagesListAdapter.getRows().isEmpty() ?
                        messagesListAdapter.getRows().get(0) : null;
                fragment.setActiveMessage(activeMessage);

                // This replace adds no back-stack entry. The tag lets
                // onMessageListItemClickedWorkflow and the lite-family handler find this same
                // fragment later.
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, fragment, String.valueOf(R.id.alertFragment))
                        .setTransition(FragmentTransaction.TRANSIT_NONE)
                        .commit();
            }
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Turns off the action bar's up arrow when this fragment is destroyed.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }


    @Override
    protected void addBroadcastActions(IntentFilter filter)
    {
        // Keeps the base class actions and adds the two that onBroadcastReceived handles below.
        super.addBroadcastActions(filter);

        filter.addAction("com.solletia.IMAGE_DOWNLOADED");
        filter.addAction("com.solletia.MESSAGE_RESPONDED");
    }


    @Override
    protected void onBroadcastReceived(BroadcastReceiver receiver, Intent intent)
    {
        super.onBroadcastReceived(receiver, intent);

        String action = intent.getAction();

        if (action != null)
        {
            switch (action)
            {
                case "com.solletia.IMAGE_DOWNLOADED":
                {
                    String imageName = intent.getStringExtra("ImageName");

                    cancelAllTasksOfType(AsyncTaskUtil.SetWatermarkBackgroundTask.class);
                    // goAsync keeps the broadcast open after this method returns; its
                    // PendingResult goes to the task along with the image name as the task
                    // argument.
                    executeTask(new AsyncTaskUtil.SetWatermarkBackgroundTask(customerLogoImgView, receiver.goAsync()), imageName);
                    break;
                }

                case "com.solletia.MESSAGE_RESPONDED":
                {
                    // The device id is used before the server id when both are present; if neither
                    // is present, no lookup starts. The 0 defaults are never read, because
                    // hasExtra was checked first.
                    Long messageId = null;

                    if (intent.hasExtra("DEVICE_MESSAGE_ID"))
                    {
                        messageId = intent.getLongExtra("DEVICE_MESSAGE_ID", 0);
                    }
                    else if (intent.hasExtra("SERVER_MESSAGE_ID"))
                    {
                        messageId = intent.getLongExtra("SERVER_MESSAGE_ID", 0);
                    }

                    if (messageId != null)
                    {
                        // The task fetches the message by id, and the callback then removes it
                        // from the adapter, because responded messages do not belong in this list
                        // (see addMessage).
                        MessageRespondedCallback callback = new MessageRespondedCallback(messagesListAdapter);
                        executeTask(new AsyncTaskUtil.GetMessageTask(callback, receiver.goAsync()), messageId);
                    }
                    break;
                }
            }
        }

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        //Remove the delete all messages option
        menu.removeItem(R.id.action_delete_all);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow clears the tab activity's active message and hides the messages view.
            // The event is consumed even when no tab activity exists.
            case android.R.id.home:
            {
                if (TabActivity.getTabActivity() != null)
                {
                    TabActivity.getTabActivity().setActiveMessage(null, true);
                    TabActivity.getTabActivity().setMessagesVisibility(false);
                }

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Chooses between the accept screen and a task-type screen. Example: status 0, type 3,
     * responded by another user and not yet accepted gives true; once accepted it gives false, so
     * the caller falls through to the type switch.
     */
    private boolean shouldShowAcceptScreen(Message msg)
    {
        //Unanswered task that was not responded to by the current user
        boolean status0 = (msg.getTask().getStatus() == 0 && msg.getUserIDResponded() != CurrentUser.getCurrentInstance().getUserID());

        //Status -1, type 1 and type 2 always show the accept screen; otherwise only if not accepted yet
        return msg.getTask().getStatus() == -1 || msg.getTask().getType() == 1 || msg.getTask().getType() == 2
                || (status0 && !msg.getTask().isAcceptedAlready());
    }


    //Load alert screens
    private void onMessageListItemClickedWorkflow(Message message, FragmentActivity activity)
    {
        Log.d(TAG, "onMessageListItemClickedWorkflow");
        Log.d(TAG, "task status is " + message.getTask().getStatus() + " task type is " + message.getTask().getType()
                + " alreadyAccepted: " + message.getTask().isAcceptedAlready());

        AlertFragmentSupport alertFrag;
        FragmentManager fm = activity.getSupportFragmentManager();

        // An existing alert fragment found by its tag gets the new message, and the top back-stack
        // entry is popped. Otherwise a new one is added with a back-stack entry named by the tag.
        if (shouldShowAcceptScreen(message))
        {
            alertFrag = (AlertFragmentSupport) fm.findFragmentByTag(String.valueOf(R.id.alertFragment));

            if (alertFrag != null)
            {
                alertFrag.setActiveMessage(message);
                fm.popBackStack();
            }
            else
            {
                alertFrag = new AlertFragmentSupport();
                alertFrag.setActiveMessage(message);

                fm.beginTransaction()
                        .replace(R.id.content_frame, alertFrag, String.valueOf(R.id.alertFragment))
                        .addToBackStack(String.valueOf(R.id.alertFragment))
                        .commit();
            }
        }
        else
        {
            // Types other than 3, 6 and 7 load nothing, so a tap on such a message has no visible
            // effect.
            switch (message.getTask().getType())
            {
                case 3:
                {
                    loadTaskType3Fragment(fm, message);
                    break;
                }
                case 6:
                {
                    loadTaskType6Fragment(fm, message);
                    break;
                }
                case 7:
                {
                    loadTaskType7Fragment(fm, message);
                    break;
                }
            }
        }
    }


    /**
     * Reuses the type 3 fragment if the manager still holds one under its tag, otherwise creates
     * one. It then sets the message and replaces the content frame, adding a back-stack entry
     * named by the same tag.
     */
    public void loadTaskType3Fragment(FragmentManager fm, Message message)
    {
        Log.d(TAG, "loadTaskType3Fragment");

        TaskType3Fragment taskType3Frag = (TaskType3Fragment) fm.findFragmentByTag(String.valueOf(R.id.taskType3Fragment));

        if (taskType3Frag == null)
        {
            taskType3Frag = new TaskType3Fragment();
        }
        taskType3Frag.setActiveMessage(message);
        fm.beginTransaction()
                .replace(R.id.content_frame, taskType3Frag, String.valueOf(R.id.taskType3Fragment))
                .addToBackStack(String.valueOf(R.id.taskType3Fragment))
                .commit();
    }


    /**
     * Same steps as loadTaskType3Fragment, using the type 6 fragment and its tag.
     */
    public void loadTaskType6Fragment(FragmentManager fm, Message message)
    {
        Log.d(TAG, "loadTaskType6Fragment");

        TaskType6Fragment taskType6Frag = (TaskType6Fragment) fm.findFragmentByTag(String.valueOf(R.id.taskType6Fragment));

        if (taskType6Frag == null)
        {
            taskType6Frag = new TaskType6Fragment();
        }
        taskType6Frag.setActiveMessage(message);
        fm.beginTransaction()
                .replace(R.id.content_frame, taskType6Frag, String.valueOf(R.id.taskType6Fragment))
                .addToBackStack(String.valueOf(R.id.taskType6Fragment))
                .commit();
    }

    /**
     * Same steps as loadTaskType3Fragment, using the type 7 fragment and its tag.
     */
    public void loadTaskType7Fragment(FragmentManager fm, Message message)
    {
        Log.d(TAG, "loadTaskType7Fragment");

        TaskType7Fragment taskType7Frag = (TaskType7Fragment) fm.findFragmentByTag(String.valueOf(R.id.taskType7Fragment));

        if (taskType7Frag == null)
        {
            taskType7Frag = new TaskType7Fragment();
        }
        taskType7Frag.setActiveMessage(message);
        fm.beginTransaction()
                .replace(R.id.content_frame, taskType7Frag, String.valueOf(R.id.taskType7Fragment))
                .addToBackStack(String.valueOf(R.id.taskType7Fragment))
                .commit();
    }

        //Lite Family
        private void onMessageListItemClickedLiteFamily(Message msg)
        {
            FragmentActivity activity;
            AlertFragmentSupport fragment;
            FragmentManager fm;

            //Only handle messages that are still in the Inbox
            if (msg.getInboxOutboxCloud() == Message.INBOX)
            {
                activity = getActivity();

                if (activity != null)
                {
                    fm = activity.getSupportFragmentManager();

                    // Unlike onMessageListItemClickedWorkflow, a newly created alert fragment here
                    // replaces the frame without a back-stack entry.
                    fragment = (AlertFragmentSupport) fm.findFragmentByTag(String.valueOf(R.id.alertFragment));

                    if (fragment != null)
                    {
                        fragment.setActiveMessage(msg);

                        // popBackStack is asynchronous, so the message is set first and the
                        // fragment already holds msg when it shows again.
                        fm.popBackStack();
                    }
                    else
                    {
                        fragment = new AlertFragmentSupport();

                        fragment.setActiveMessage(msg);

                        fm.beginTransaction()
                                .replace(R.id.content_frame, fragment, String.valueOf(R.id.alertFragment))
                                .commit();
                    }
                }
            }
        }


    @Override
    protected void onMessagesListItemClicked(AdapterView<?> parent, View view, int position, long id)
    {
        Log.d(TAG, "onMessagesListItemClicked");

        // Only clicks whose view is a message row are handled; views with any other id are
        // ignored.
        if (view.getId() == R.id.messageRowId)
        {
            final Message msg = (Message) parent.getItemAtPosition(position);

            onMessageListItemClickedLiteFamily(msg);
        }
    }

    /**
     * Returns true to consume every long press; nothing else happens for a long press in this
     * method.
     */
    @Override
    protected boolean onMessagesListItemLongClicked(AdapterView<?> parent, View view, int position, long id)
    {
        return true;
    }

    /**
     * Holds the adapter weakly so the task does not keep the list alive after this fragment is
     * gone; if the adapter has been collected by then, the result is dropped.
     */
    private class MessageRespondedCallback implements AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Message>
    {
        private WeakReference<MessagesListAdapter> listAdapterRef;

        public MessageRespondedCallback(MessagesListAdapter adapter)
        {
            setListAdapter(adapter);
        }

        public void setListAdapter(MessagesListAdapter adapter)
        {
            this.listAdapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void onPostExecute(Message result)
        {
            if (listAdapterRef != null)
            {
                MessagesListAdapter listAdapter = listAdapterRef.get();

                if (listAdapter != null)
                {
                    // List.remove matches by equals, so the fetched Message must be equal to the
                    // row object already in the list.
                    listAdapter.getRows().remove(result);
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    @Override
    public void onClick(View v)
    {
        // The live-alerts button also has this listener, but only the second button leads to an
        // action.
        if (v.getId() == R.id.accepted_alerts_button)
        {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(String.valueOf(R.id.expandableMessagesFragment));

            if (fragment == null)
            {
                fragment = new ExpandableMessagesFragment();
            }

            // The top back-stack entry is popped before the replace. The new transaction records a
            // back-stack entry with no name.
            fm.popBackStack();

            //Load ExpandableMessagesFragment
            fm.beginTransaction()
                    .replace(R.id.content_frame, fragment, String.valueOf(R.id.expandableMessagesFragment))
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    protected ArrayList<Message> getMessages()
    {
        Log.d(TAG, "getMessages");

        // New messages passed to addMessage below go through the inbox and not-responded filter
        // before joining this list.
        return DbUtil.getDbUtil().getActiveMessages(true);
    }


    @Override
    public void addMessage(Message message)
    {
        // Messages in the outbox or cloud, and messages already responded to, are never added to
        // this list.
        if (message.getInboxOutboxCloud() == Message.INBOX && !message.hasResponded())
        {
            super.addMessage(message);
        }
    }


    /**
     * Status changes are ignored; responded messages leave the list through
     * MessageRespondedCallback.
     */
    @Override
    public void updateMessageWithStatus(long messageId, int status)
    {
        //do nothing
    }


    @Override
    public void deleteMessage(Message message)
    {
        // The database row is deleted first, then the files. File.delete returns false instead of
        // throwing when a file is missing, and that result is not checked.
        DbUtil.getDbUtil().deleteMessage(message.getDeviceMessageID());

        if (message.getAudioPath() != null)
        {
            File mediaFile = new File(message.getAudioPath());
            mediaFile.delete();
        }

        if (message.getImagePath() != null)
        {
            File imageFile = new File(message.getImagePath());
            imageFile.delete();
        }

        // The adapter change is posted to the UI thread, so this method can also be called from a
        // background thread.
        getActivity().runOnUiThread(() ->
        {
            messagesListAdapter.getRows().remove(message);
            messagesListAdapter.notifyDataSetChanged();
        });
    }


    @Override
    protected void deleteAllMessages()
    {
        // Files are deleted for every row in the adapter before the rows are cleared.
        for (Message m : messagesListAdapter.getRows())
        {
            if (m.getAudioPath() != null)
            {
                File mediaFile = new File(m.getAudioPath());
                mediaFile.delete();
            }

            if (m.getImagePath() != null)
            {
                File imageFile = new File(m.getImagePath());
                imageFile.delete();
            }
        }

        // On the UI thread, runOnUiThread runs the clear at once, before the database call. From
        // any other thread it is queued and may run after that call.
        getActivity().runOnUiThread(() ->
        {
            messagesListAdapter.getRows().clear();
            messagesListAdapter.notifyDataSetChanged();
        });

        DbUtil.getDbUtil().deleteAllMessages(0);
    }


    @Override
    protected void showLongClickDialog(final Message message)
    {
        getResources().getStringArray(R.array.long_click_message_array);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // which is the index of the tapped item in long_click_message_array, matched against
        // DELETE and ADD_TO_CLOUD.
        builder.setTitle(R.string.choose_actions)
                .setItems(R.array.long_click_message_array,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (which == DELETE)
                                {
                                    showDeleteDialog(message);
                                }
                                else if (which == ADD_TO_CLOUD)
                                {
                                    // contains matches by equals. A message already in the cloud
                                    // list only produces a toast.
                                    if (ServiceSMAP.getService().getCloudMessages().contains(message))
                                    {
                                        MainActivity.getInstance().showToast(R.string.message_already_in_cloud);
                                    }
                                    else
                                    {
                                        ServiceSMAP.getService().addMessageToCloud(message);
                                    }
                                }
                            }
                        }).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        builder.show();
    }


    @Override
    protected void showDeleteDialog(final Message message)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // Set dialog title
        alertDialogBuilder.setTitle(R.string.delete_message_dialog_title);
        alertDialogBuilder.setMessage(getActivity().getString(R.string.delete_message_dialog_message))
                .setCancelable(false) //back button does not dismiss dialog
                .setPositiveButton(R.string.yes, (dialog, which) ->
                {
                    // This click runs on the UI thread, so the runOnUiThread block in
                    // deleteMessage runs at once and the row is gone before the badge update.
                    deleteMessage(message);

                    dialog.cancel();

                    //Update tab badge with remaining live alerts
                    if (TabActivity.getTabActivity() != null)
                    {
                        TabActivity.getTabActivity().updateTabBadge();
                    }
                })

                .setNegativeButton(R.string.no, (dialog, which) ->
                {
                    Log.i(TAG, "No clicked");
                    dialog.cancel();
                });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }
}
