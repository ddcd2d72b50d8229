/*
 * Shows a list of messages in a ListView backed by MessagesListAdapter, and leaves subclasses to
 * supply the rows, click handling, dialogs and deletion. The list is filled from getMessages when
 * the view is created and again on each resume. A local broadcast receiver, registered in onStart
 * and removed in onStop, reacts to added messages, refresh requests and idle events. An added
 * message is loaded by a background task whose callback reaches the fragment only through a weak
 * reference and ends in addMessage, which moves to the main thread before touching the adapter.
 * Every task started through executeTask is tracked in one set, so onDestroy can cancel them
 * together.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.Message;
import com.solletia.model.MessagesListAdapter;
import com.solletia.util.AsyncTaskUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * An abstract Fragment that can be used to provide functionality for a fragment which shows a list of
 * message. Handles displaying of messages and listens for incoming messages being added.
 */
public abstract class MessagesFragmentSupport extends Fragment
{
    public static final String TAG="MessageFragSup";

    /**
     * Both view fields stay null until onViewCreated, which is why the update methods check the
     * adapter for null before using it.
     */
    protected ListView messagesList;
    protected MessagesListAdapter messagesListAdapter;

    /**
     * Holds the tasks started through executeTask; onDestroy and cancelAllTasksOfType cancel
     * through this set.
     */
    private AsyncTaskUtil.AsyncTaskSet runningTasks = new AsyncTaskUtil.AsyncTaskSet();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //specify that this fragment has an options menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container itself.
        View v = inflater.inflate(R.layout.message_list_layout_inbox,
                container, false);

        // return the view associated with the fragment
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated");
        messagesList = (ListView) view.findViewById(R.id.listViewMessagesInbox);

        // A new adapter is built each time the view is created, so its rows are reloaded from
        // getMessages rather than kept from an earlier view.
        messagesListAdapter = new MessagesListAdapter();
        messagesListAdapter.setRows(getMessages());
        messagesList.setAdapter(messagesListAdapter);
        //on click listener for list items
        messagesList.setOnItemClickListener((parent, view1, position, id) ->
        {
            Log.i(TAG, "Messages List Item Clicked");
            onMessagesListItemClicked(parent, view1, position, id);
        });
        // Long clicks go straight to the subclass, and its boolean return tells the list whether
        // the press was consumed.
        messagesList.setOnItemLongClickListener(this::onMessagesListItemLongClicked);
    }

    protected abstract void onMessagesListItemClicked(AdapterView<?> parent, View view, int position, long id);

    protected abstract boolean onMessagesListItemLongClicked(AdapterView<?> parent, View view, int position, long id);

    /**
     * @return - The messages this fragment should list
     */
    protected abstract ArrayList<Message> getMessages();

    @Override
    public void onStart()
    {
        super.onStart();

        // The filter is rebuilt on every start, so actions that subclasses add by overriding
        // addBroadcastActions are included before registration.
        IntentFilter filter = new IntentFilter();
        addBroadcastActions(filter);

        // Paired with unregisterReceiver in onStop, so broadcasts arrive only while the fragment
        // is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((mMessageReceiver), filter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //reupdate the messages
        getActivity().runOnUiThread(()->
        {
            // Rows are reloaded on each resume so that changes made while another screen was shown
            // appear in the list.
            if(messagesListAdapter != null)
            {
                messagesListAdapter.setRows(getMessages());
                messagesListAdapter.notifyDataSetChanged();
            }
        });

        getActivity().runOnUiThread(() ->
        {
            if(messagesListAdapter != null)
            {
                        messagesListAdapter.notifyDataSetChanged();
            }
        });

        // Only a DrawerActivity host has its drawer switched off; other hosts are left unchanged.
        if(getActivity() instanceof DrawerActivity)
        {
            //disable the drawer from appearing when the messages fragment is shown
            ((DrawerActivity) getActivity()).setDrawerEnabled(false);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver((mMessageReceiver));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels every task still tracked, including message loads started by broadcasts.
        runningTasks.cancelAllTasks();
    }

    /**
     * Lists the actions the receiver listens for; a subclass that wants another case of
     * onBroadcastReceived, such as MESSAGE_RESPONDED, adds it here, and an override that skips
     * super loses these two actions.
     */
    protected void addBroadcastActions(IntentFilter filter)
    {
        filter.addAction("com.solletia.MESSAGE_ADDED");
        filter.addAction("com.solletia.USER_IDLE");
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "MessagesFragment: Received broadcast");
            // Intents without an action are dropped, so onBroadcastReceived sees a non-null action
            // on this path; this is the anonymous receiver, passed on so the handler can call
            // goAsync on it.
            if(intent != null && intent.getAction() != null)
            {
                //call the specific implementation of handling received broadcasts in MessagesFragmentSupport
                onBroadcastReceived(this, intent);
            }
        }
    };

    /**
     * Dispatches on the action string, and an action with no matching case has no effect.
     */
    protected void onBroadcastReceived(BroadcastReceiver receiver, Intent intent)
    {
        String action = intent.getAction();
        if(action != null)
        {
            Log.d(TAG, "Broadcast Received: " + action);

            switch (action)
            {
                case "com.solletia.MESSAGE_ADDED":
                    // Messages without a DEVICE_MESSAGE_ID extra are ignored, so the default of 0
                    // is read only when the extra is present.
                    if (intent.hasExtra("DEVICE_MESSAGE_ID"))
                    {
                        // The message is loaded off the main thread; goAsync hands the broadcast's
                        // pending result to the task so the broadcast stays open after onReceive
                        // returns, and MessageAddedCallback later passes the loaded message to
                        // addMessage.
                        executeTask(new AsyncTaskUtil.GetMessageTask
                                        (new MessageAddedCallback(this),
                                                receiver.goAsync()),
                                intent.getLongExtra("DEVICE_MESSAGE_ID", 0));
                    }
                    break;
                case "com.solletia.MESSAGE_RESPONDED":
                    // Skipped while the fragment is detached or has no view; otherwise the rows
                    // are reloaded from getMessages on the UI thread.
                    if(getActivity() != null && messagesListAdapter != null)
                    {
                        getActivity().runOnUiThread(()->
                        {
                            messagesListAdapter.setRows(getMessages());
                            messagesListAdapter.notifyDataSetChanged();
                        });
                    }
                    break;
                case "com.solletia.USER_IDLE":
                    // An idle event pops the most recent back stack entry of the host activity's
                    // support fragment manager.
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Log.d(TAG, "Back stack popped");
                    fm.popBackStack();
                    break;
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Log.i(TAG, "On create menu option of messages fragment");
        // Inflates the list menu, whose delete-all item is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.messages_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Returning true marks the item as handled; any other item falls through to the
            // default handling.
            case R.id.action_delete_all:
                deleteAllClicked();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void showLongClickDialog(Message message);

    private void deleteAllClicked()
    {
        //TODO - implement this
    }

    protected abstract void showDeleteDialog(Message message);

    protected abstract void deleteAllMessages();

    /**
     * Replaces all rows at once and does nothing before the view exists; GetMessagesTask calls it
     * from onPostExecute, which runs on the UI thread.
     */
    protected void setMessages(List<Message>messages)
    {
        if (messagesListAdapter != null)
        {
            messagesListAdapter.setRows(messages);
            messagesListAdapter.notifyDataSetChanged();
        }
    }

    public abstract void updateMessageWithStatus(long id, int status);

    public abstract void deleteMessage(Message message);

    /**
     * Can be called from any thread: off the main looper it reposts itself with runOnUiThread, and
     * the second call, now on the main thread, takes the else branch; without an adapter the
     * message is dropped.
     */
    public void addMessage(Message message)
    {
        Log.i("Msg Frag", "in add inbox");

        if (Looper.myLooper() != Looper.getMainLooper())
        {
            getActivity().runOnUiThread(()->
            {
                Log.i(TAG, "in thread");
                addMessage(message);
            });
        }
        else
        {
            Log.i(TAG, "already on main");
            if (messagesListAdapter != null)
            {
                messagesListAdapter.addMessage(message);
                messagesListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Callback for GetMessageTask that holds the fragment through a WeakReference, so a pending
     * load does not keep a destroyed fragment reachable.
     */
    private static class MessageAddedCallback implements AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Message>
    {
        private WeakReference<MessagesFragmentSupport> fragmentRef;

        public MessageAddedCallback(MessagesFragmentSupport fragment) {
            setFragment(fragment);
        }

        public void setFragment(MessagesFragmentSupport fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPostExecute(Message result)
        {
            MessagesFragmentSupport fragment;
            // The result is dropped if the fragment has been collected or is no longer attached,
            // which shows as a null getContext.
            if (fragmentRef != null && (fragment = fragmentRef.get()) != null && fragment.getContext() != null)
            {
                fragment.addMessage(result);
            }
        }
    }

    /**
     * Empties the list by giving the adapter a new empty list rather than clearing the current
     * one.
     */
    public void clearMessages()
    {
        if(messagesListAdapter != null)
        {
            messagesListAdapter.setRows(new ArrayList<>());
            messagesListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the accepted message's row and adds it again through the adapter's addMessage, so it
     * takes the place that method gives it; matching uses Message equality, and a message that is
     * not in the list is ignored.
     */
    public void setAsAccepted(Message messageApproved)
    {
        getActivity().runOnUiThread(()->
        {
            if(messagesListAdapter.getRows().contains(messageApproved))
            {
                //remove the message and add it again
                messagesListAdapter.getRows().remove(messageApproved);
                messagesListAdapter.addMessage(messageApproved);
                messagesListAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * A null task is ignored; a SmartAsyncTask is given the shared set before it runs, and every
     * task is started through runningTasks so the cancel methods can reach it.
     */
    protected final <T> void executeTask(AsyncTask<T,?,?> task, T... params)
    {
        if(task != null)
        {
            if(task instanceof AsyncTaskUtil.SmartAsyncTask)
            {
                AsyncTaskUtil.SmartAsyncTask smartTask = (AsyncTaskUtil.SmartAsyncTask) task;
                smartTask.setTaskSet(runningTasks);
            }
            runningTasks.executeTask(task, params);
        }
    }

    /**
     * Cancels only the tracked tasks of the given class and leaves the others running.
     */
    protected void cancelAllTasksOfType(Class taskClass)
    {
        runningTasks.cancelAllTasksOfType(taskClass);
    }


    /**
     * GetMessagesTask AsyncTask subclass used to get all the messages this fragment lists
     */
    protected static class GetMessagesTask extends AsyncTaskUtil.GetMessagesTask
    {
        /**
         * Weak for the same reason as in MessageAddedCallback.
         */
        private WeakReference<MessagesFragmentSupport> fragmentRef;

        public GetMessagesTask(MessagesFragmentSupport fragment)
        {
            fragmentRef = new WeakReference<MessagesFragmentSupport>(fragment);
        }

        /**
         * Runs getMessages on the background thread, and returns an empty list instead when the
         * fragment is gone or detached.
         */
        @Override
        protected List<Message> doInBackground(Void... params)
        {
            MessagesFragmentSupport fragment;
            if (fragmentRef != null && (fragment = fragmentRef.get()) != null && fragment.getContext() != null)
            {
                return fragment.getMessages();
            }
            return new ArrayList<Message>();
        }

        @Override
        protected void onPostExecute(List<Message> result)
        {
            MessagesFragmentSupport fragment;
            // No getContext check is needed here, because setMessages only uses the adapter and
            // checks it for null itself.
            if (fragmentRef != null && (fragment = fragmentRef.get()) != null)
            {
                fragment.setMessages(result);
            }
        }
    }


}
