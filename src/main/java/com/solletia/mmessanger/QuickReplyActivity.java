/*
 * Lists the quick reply templates supplied by the service and sends the one the user taps as an
 * outgoing message, then closes. The priority comes from the launching intent's priority extra,
 * and the recipient comes from the template's target or, when it has none, from the team or user
 * extras. A template's audio bytes are saved to a private file whose name becomes the message's
 * audio path. The newest instance is kept in a static field that other code reads through
 * getQuickReplyActivity.
 */
package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solletia.model.Message;
import com.solletia.model.Row;
import com.solletia.model.Template;
import com.solletia.model.TemplatesListAdapter;
import com.solletia.model.User;
import com.solletia.util.DbUtil;
import com.solletia.util.XmlUtil;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class QuickReplyActivity extends AppCompatActivity {
    private final static String TAG = "QuickReply";
    private ListView listViewTemplate;
    private TemplatesListAdapter adapter;

    /**
     * Assigned at the end of onCreate, after the template list is built; nothing here resets it.
     */
    private static QuickReplyActivity quickReplyActivity = null;

    public static QuickReplyActivity getQuickReplyActivity() {
        return quickReplyActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.template_list_layout);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays when
        // AppContext enables it.
        if (AppContext.SECURE_FLAG_ENABLED) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        displayTemplates();
        quickReplyActivity = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated leaves the options menu empty; the home-as-up arrow
        // is handled in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow closes the activity, and the call still falls through to the
            // superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void displayTemplates() {
        listViewTemplate = findViewById(R.id.listViewTemplate);

        adapter = new TemplatesListAdapter();
        adapter.setRows(ServiceSMAP.getService().getQuickReplyTemplates());

        listViewTemplate.setAdapter(adapter);

        listViewTemplate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click acts only when the row view carries templateRowId.
                if (view.getId() == R.id.templateRowId) {
                    Template template = (Template) parent.getItemAtPosition(position);

                    Log.i(TAG, "Item clicked on quick reply");

                    /* Priority of quick reply */
                    Bundle extras = getIntent().getExtras();
                    // With no extras at all nothing is sent, since both the priority and the
                    // fallback recipients come from them; a missing priority extra defaults to 3.
                    if (extras != null) {
                        int priority = extras.getInt("priority", 3);

                        Message msg = new Message();
                        msg.setText(template.getContentText());
                        msg.setPriority(priority);

                        if (template.getAudioInBytes() != null) {
                            // The current time in milliseconds gives each saved clip its own file
                            // name.
                            String fileName = "voice" + System.currentTimeMillis();

                            try (FileOutputStream fos = ServiceSMAP.getService().openFileOutput(fileName, MODE_PRIVATE)) {
                                fos.write(template.getAudioInBytes());
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A failed write deletes the partial file and the message still
                                // goes out, only with a null audio path.
                                ServiceSMAP.getService().deleteFile(fileName);
                                fileName = null;
                            }

                            msg.setAudioPath(fileName);
                        }

                        ArrayList<Row> selectedRows = new ArrayList<Row>();
                        Row targetRow;

                        // A template with no target of its own answers the team or sender of the
                        // message it was opened from; with neither, only a toast is shown.
                        if (template.getTargetStr() == null) {
                            Row replyTo = extras.getParcelable("team");
                            if (replyTo == null) {
                                replyTo = extras.getParcelable("user");
                            }
                            if (replyTo != null) {
                                selectedRows.add(replyTo);
                            } else {
                                MainActivity.getInstance().showToast(R.string.no_target);
                            }
                        } else {
                            // A null result leaves selectedRows empty, so nothing is sent and the
                            // activity stays open.
                            targetRow = XmlUtil.parseTargetUserTeam(template.getTargetStr(), false);
                            if (targetRow != null) {
                                if(!(targetRow instanceof User)) {
                                    selectedRows.add(targetRow);
                                } else {
                                    // User targets are looked up again by ID; a user of type 0
                                    // gets a non-cancelable error dialog whose OK closes the
                                    // activity, and is not added, so no message is sent.
                                    User targetUser = DbUtil.getDbUtil().getUserForID(((User) targetRow).getUserID());
                                    if(targetUser.getType() == 0) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new AlertDialog.Builder(QuickReplyActivity.this)
                                                        .setTitle(R.string.error)
                                                        .setMessage(R.string.destination_offline)
                                                        .setCancelable(false)
                                                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                finish();
                                                            }
                                                        }).show();
                                            }
                                        });
                                    } else {
                                        selectedRows.add(targetRow);
                                    }
                                }
                            }
                        }

                        msg.setInboxOutboxCloud(Message.OUTBOX);
                        // Sending and closing happen only with at least one recipient; otherwise
                        // the activity stays open behind the toast or dialog. The tag argument
                        // here is null.
                        if(selectedRows.size() > 0) {
                            ServiceSMAP.getService().getTcp().sendMsg_messageToUsers(selectedRows, msg, null);

                            // close the activity
                            finish();
                        }
                    }
                }
            }
        });
    }
}
