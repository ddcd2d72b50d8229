/*
 * Outbox form of MessagesFragmentSupport: its rows come from DbUtil's outbox messages, a tap opens
 * the message in InboxOutboxMessageActivity, and addMessage passes on only messages marked OUTBOX.
 * Status updates, single deletes and delete-all change the adapter's rows on the UI thread.
 * Deleting also removes the message from the database and its audio and image files from storage,
 * and dialogs are provided for confirming a delete and for choosing a long-click action.
 */
package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.solletia.model.Message;
import com.solletia.util.DbUtil;

import java.io.File;
import java.util.ArrayList;

public class OutboxMessagesFragment extends MessagesFragmentSupport
{
    public static final String TAG = "OutboxMessageFrag";

    /**
     * Positions of the entries in long_click_message_array, compared against the which index that
     * the dialog passes to its click listener.
     */
    private static final int DELETE = 0;
    private static final int ADD_TO_CLOUD = 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected void onMessagesListItemClicked(AdapterView<?> parent, View view, int position, long id)
    {
        // Only clicks on a view whose id is messageRowId open the detail screen, and the Message
        // itself travels as the "message" extra.
        if(view.getId() == R.id.messageRowId)
        {
            Message message = (Message) parent.getItemAtPosition(position);
            Intent intent = new Intent(getActivity(), InboxOutboxMessageActivity.class);
            intent.putExtra("message", message);
            startActivity(intent);
        }
    }

    @Override
    protected boolean onMessagesListItemLongClicked(AdapterView<?> parent, View view, int position, long id)
    {
        //long presses are consumed without any action
        return true;
    }

    @Override
    protected ArrayList<Message> getMessages()
    {
        return DbUtil.getDbUtil().getOutboxMessages();
    }

    @Override
    public void addMessage(Message message)
    {
        // Messages of any other inbox, outbox or cloud type are ignored, so they never become rows
        // in this list.
        if(message.getInboxOutboxCloud() == Message.OUTBOX) {
                super.addMessage(message);
        }
    }

    @Override
    public void updateMessageWithStatus(long messageId, int status)
    {
        // A bare Message that carries only the id serves as the lookup key, so contains and
        // indexOf find the row only if Message equality matches on the device message id.
        Message messageUpdated = new Message();
        messageUpdated.setDeviceMessageID(messageId);

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // All adapter reads and writes happen on the UI thread, and nothing changes if no
                // row matches.
                if(messagesListAdapter.getRows().contains(messageUpdated))
                {
                    messagesListAdapter.getRows().get(messagesListAdapter.getRows().indexOf(messageUpdated))
                            .setACKstatus(status);
                    messagesListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void deleteMessage(Message messageToDelete)
    {
        // The database row goes first, then the audio and image files, each only when its path is
        // set; File.delete returns false rather than throwing when a file is absent.
        DbUtil.getDbUtil().deleteMessage(messageToDelete.getDeviceMessageID());
        if(messageToDelete.getAudioPath() != null)
        {
            //delete it's file if applicable
            new File(messageToDelete.getAudioPath()).delete();
        }
        if(messageToDelete.getImagePath() != null)
        {
            new File(messageToDelete.getImagePath()).delete();
        }
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Removes the row from the adapter list on the UI thread, matched by Message
                // equality.
                messagesListAdapter.getRows().remove(messageToDelete);
                messagesListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void deleteAllMessages()
    {
        // Files are deleted while the rows are iterated on the calling thread, before the clear
        // posted below runs; the database delete comes last.
        for (Message message : messagesListAdapter.getRows())
        {
            //delete all message files
            if(message.getAudioPath() != null)
            {
                //delete it's file if applicable
                new File(message.getAudioPath()).delete();
            }
            if(message.getImagePath() != null)
            {
                new File(message.getImagePath()).delete();
            }
        }

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                messagesListAdapter.getRows().clear();
                messagesListAdapter.notifyDataSetChanged();
            }
        });

        //delete the messages from the database
        DbUtil.getDbUtil().deleteAllMessages(0);
    }

    /**
     * Shows the entries of long_click_message_array as the actions, and the cancel button only
     * dismisses the dialog.
     */
    @Override
    protected void showLongClickDialog(final Message message)
    {
        getResources().getStringArray(R.array.long_click_message_array);

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.choose_actions)
                    .setItems(R.array.long_click_message_array, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // DELETE opens the confirmation dialog instead of deleting at once,
                            // and ADD_TO_CLOUD adds the message to the service's cloud list only
                            // when it is not already there, showing a toast otherwise.
                            if(which == DELETE)
                            {
                                showDeleteDialog(message);
                            }
                            else if(which == ADD_TO_CLOUD)
                            {
                                if(!ServiceSMAP.getService().getCloudMessages().contains(message))
                                {
                                    ServiceSMAP.getService().addMessageToCloud(message);
                                }
                                else
                                {
                                    MainActivity.getInstance().showToast(R.string.message_already_in_cloud);
                                }

                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).show();
    }

    @Override
    protected void showDeleteDialog(final Message message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_message_dialog_title);
        builder.setMessage(getActivity().getString(R.string.delete_message_dialog_message));

        // Not cancelable, so the dialog closes only through yes or no; yes deletes the message and
        // then refreshes the tab badge when a TabActivity instance exists.
        builder.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                deleteMessage(message);
                dialog.cancel();
                if(TabActivity.getTabActivity() != null)
                {
                    TabActivity.getTabActivity().updateTabBadge();
                }
            }
        })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Log.i(TAG, "No clicked");
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
