/*
 * Runs one scan-and-complete task for the active message. The user scans barcodes, each new
 * barcode goes to the server as a data lookup, and pressing complete sends an XML acknowledgement
 * that lists every scanned barcode. setActiveMessage must run before the view is created, and
 * after recreation onCreate reloads the message from its saved ID. Lookup replies and message
 * status changes arrive as local broadcasts, received from onAttach to onDetach and routed by
 * action in handleBroadcast. refreshGUI reads the task status to choose the screen: 0 asks for a
 * scan, 1 shows the asset or barcode with the complete button, and 2 closes the fragment.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.AssetRegistry;
import com.solletia.model.Message;
import com.solletia.model.Status;
import com.solletia.service.tcp.Parameter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.WorkflowUtils;
import com.solletia.util.XmlUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskType7Fragment extends Fragment implements TaskFragmentInterface {

    /**
     * Shared by every instance of the class and raised before each lookup, so only the reply to
     * the most recent lookup sent matches it. It starts at 100, so the first scan sends ID 101.
     */
    private static int fetchID = 100;
    private String TAG = "TaskType7Fragment";

    private FragmentManager fragmentManager;

    private TextView taskText;
    private TextView helpText;
    private Button completeButton;
    private Message activeMessage;
    /**
     * Set only when the reply to the current lookup names an asset. Each new scan clears it, so
     * the help text falls back to the bare barcode until a reply arrives.
     */
    private boolean assetFound = false;

    /**
     * An empty value means nothing has been scanned yet, and in status 1 refreshGUI then leaves
     * the help text as it was.
     */
    private String  lastScannedBarcode = "";

    private AssetRegistry lastScannedAsset = new AssetRegistry();
    /**
     * Holds every accepted barcode in scan order, and generateXML lists them all in the completion
     * message.
     */
    private ArrayList<String> barcodes = new ArrayList<String>();

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(intent);
        }
    };

    /**
     * Leaves the task screen by popping the host activity's back stack.
     */
    public void taskCancelled() {
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.task_layout, container, false);

        taskText = view.findViewById(R.id.task_text);
        // setActiveMessage must have been called before the view is first created, or this
        // dereferences null. A recreated fragment has its message back from the saved state in
        // onCreate.
        taskText.setText(activeMessage.getText());

        helpText = view.findViewById(R.id.help_text);

        Button scanButton = view.findViewById(R.id.scan_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickScanButton();
            }
        });

        completeButton = view.findViewById(R.id.complete_button);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completePressed();
            }
        });

        return view;
    }

    /**
     * The bundle keeps only the message ID, so the scanned barcodes are reset here and a recreated
     * fragment starts with an empty list.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The null check stops a message already passed to setActiveMessage from being replaced by
        // the stored copy.
        if (savedInstanceState != null && activeMessage == null) {
            activeMessage = DbUtil.getDbUtil().getMessage(savedInstanceState.getLong("activeMessageID"), false);
        }
        lastScannedBarcode = "";
        barcodes = new ArrayList<String>();
        fragmentManager = getActivity().getSupportFragmentManager();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the device message ID is saved, and onCreate uses it to reload the message from the
        // database.
        outState.putLong("activeMessageID", activeMessage.getDeviceMessageID());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // While this screen is resumed, the navigation drawer is disabled if the host supports it.
        if (getActivity() instanceof DrawerActivity) {
            ((DrawerActivity) getActivity()).setDrawerEnabled(false);
        }
        // Refreshing here shows the effect of any asset reply that arrived while the scanner
        // covered the screen.
        refreshGUI();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registered while the fragment is attached: a lookup is sent while the scanner covers
        // this screen, and its reply can come before the screen is back.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solletia.ASSET_DATA_RECEIVED");
        filter.addAction("com.solletia.MESSAGE_RESPONDED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach so that a detached fragment receives no further
        // broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * The scanner opens only with a connection, because each scanned barcode triggers a server
     * lookup straight away.
     */
    public void onClickScanButton() {
        if (WorkflowUtils.connectionAvailable()) {
            WorkflowUtils.openScanner(fragmentManager, activeMessage, false);
        } else {
            WorkflowUtils.showOfflineToast();
        }
    }

    public void setActiveMessage(Message message) {
        activeMessage = message;
    }

    /**
     * Only the previous barcode is compared. Scanning A, B, A accepts all three and leaves
     * barcodes as [A, B, A], while scanning A, A shows the duplicate toast for the second A.
     */
    public void barcodeFound(String barcode) {
        Log.d(TAG, "barcodeFound");
        if (barcode.equals(lastScannedBarcode)) {
            showDuplicateBarcodeToast();
        } else {
            progressTaskToNextStep(barcode);
        }
    }

    /**
     * Marks the task in progress in memory and in the database as status 1, clears the previous
     * asset and sends the lookup under a new fetch ID. The help text changes only when
     * onAssetDataReceived handles the reply.
     */
    private void progressTaskToNextStep(String barcode) {
        Log.d(TAG, "progressTaskToNextStep");
        activeMessage.getTask().setStatusString("In Progress");
        DbUtil.getDbUtil().updateStatusForTask(activeMessage.getTask().getTaskID(), 1);
        lastScannedBarcode = barcode;
        assetFound = false;
        barcodes.add(barcode);
        TCPConnectionManager.getTcpManager().sendMsg_dataFetch(getFetchID(), barcode);
    }

    private void showDuplicateBarcodeToast() {
        Toast.makeText(getContext(), getResources().getString(R.string.identical_barcode), Toast.LENGTH_SHORT).show();
    }

    /**
     * Completing needs a connection because the acknowledgement goes out over TCP.
     */
    private void completePressed() {
        Log.d(TAG, "completePressed");
        if (WorkflowUtils.connectionAvailable()) {
            completeTask();
        } else {
            WorkflowUtils.showOfflineToast();
        }
    }

    private String generateXML() {
        Log.d(TAG, "generateXML");

        // The barcodes are escaped with htmlEncode, but ServerMessageID is inserted as is. For
        // barcodes "A1" and "B&2" the body is <Code barcode="A1"/><Code barcode="B&amp;2"/>.
        StringBuilder xml = new StringBuilder("<SmapACK ServerMessageID=\"" + activeMessage.getServerMessageID()
                + "\" LiveBoardStatus=\"Completed\" KeepInRemoveStoreAndForward=\"false\" ForwardStatusToTeamMembers=\"true\">"
                + "<data><TaskData>");

        for (String barcode : barcodes) {
            xml.append("<Code barcode=\"");
            xml.append(TextUtils.htmlEncode(barcode));
            xml.append("\"/>");
        }

        xml.append("</TaskData></data></SmapACK>");

        return xml.toString();
    }

    /**
     * Sends the acknowledgement, then stores status 2 and the response for the message. The
     * closing refreshGUI sees status 2 and pops this fragment off the back stack.
     */
    private void completeTask() {
        Log.d(TAG, "completeTask");
        TCPConnectionManager.getTcpManager().sendMessage(Parameter.MSG_TYPE_REQUEST_SEND_MESSAGE_RESPONSE_STATUS, generateXML());
        DbUtil.getDbUtil().updateStatusForTask(activeMessage.getTask().getTaskID(), 2);
        DbUtil.getDbUtil().setMessageResponse(activeMessage.getDeviceMessageID(), false, 2, activeMessage.getTimestampLastUpdated(), activeMessage.getUserIDResponded(), activeMessage.getUsernameResponded(), true);
        activeMessage.getTask().setStatusString("Completed");
        activeMessage.setResponse(2, true);
        refreshGUI();
    }

    /**
     * Only a reply whose fetch ID equals the latest issued one changes state. After scans that
     * send 101 and 102, a late reply for 101 is ignored. An empty asset name means the barcode is
     * not registered, and a reply with ID 0 only shows the register toast.
     */
    private void onAssetDataReceived(Intent intent) {
        Log.d(TAG, "onAssetDataReceived");
        AssetRegistry assetReceived = parseMessageReceived(intent);
        Log.d(TAG, assetReceived.getDeviceFetchID() + " == " + fetchID);
        if (assetReceived.getDeviceFetchID() == fetchID) {
            if (!assetReceived.getAssetName().isEmpty()) {
                assetFound = true;
                lastScannedAsset = assetReceived;
            } else {
                assetFound = false;
                showRegisterAssetToast();
            }
            // Status 1 is written again so that refreshGUI shows the asset details, or the barcode
            // when no asset was found.
            DbUtil.getDbUtil().updateStatusForTask(activeMessage.getTask().getTaskID(), 1);
            refreshGUI();
        } else if (assetReceived.getDeviceFetchID() ==  0) {
            showRegisterAssetToast();
        }
    }

    /**
     * Expects the data extra to be JSON whose DataFetchResponse object carries the asset XML in
     * its data string. On a JSONException the default-constructed AssetRegistry is returned
     * instead.
     */
    private AssetRegistry parseMessageReceived(Intent intent) {
        Log.d(TAG, "parseMessageReceived");
        String jsonMessage = intent.getStringExtra("data");
        JSONObject json;
        String receivedXmlMsg;
        AssetRegistry ar = new AssetRegistry();

        // parse message
        try {
            json = new JSONObject(jsonMessage).getJSONObject("DataFetchResponse");
            receivedXmlMsg = json.getString("data");
            ar = XmlUtil.parseAsset(receivedXmlMsg);
            Log.d(TAG, ar.getEstateID() + " " + ar.getManufacturerTitle() + ar.getModelTitle() + ar.getTypeTitle());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ar;
    }

    private void showRegisterAssetToast() {
        Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.please_register_asset), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Any status other than 0, 1 or 2 leaves the screen unchanged.
     */
    private void refreshGUI() {
        Log.d(TAG, "refreshGUI " + Status.getStatusStrFromStatus(activeMessage.getTask().getStatus()));

        switch (activeMessage.getTask().getStatus()) {
            case 0:
                helpText.setText(R.string.please_scan_barcode);
                break;

            case 1:
                // Asset details take precedence over the plain barcode text.
                if (assetFound) {
                    helpText.setText(String.format(getResources().getString(R.string.about_to_perfom_task_asset_into),
                            lastScannedAsset.getManufacturerTitle(), lastScannedAsset.getTypeTitle(),
                            lastScannedAsset.getModelTitle(), lastScannedAsset.getEstateID()));
                } else if (!"".equals(lastScannedBarcode)){
                    helpText.setText(String.format(getResources().getString(R.string.about_to_perform_task), lastScannedBarcode));
                }
                completeButton.setVisibility(View.VISIBLE);
                completeButton.setText(R.string.press_when_completed);
                break;

            case 2:
                Log.i(TAG,"task completed");
                // Status 2 means completeTask has run, so the task screen closes.
                fragmentManager.popBackStack();
                Toast.makeText(getContext(), "Task completed", Toast.LENGTH_SHORT).show();
                break;
        }
    }




    /**
     * Pre-increment makes the returned ID equal the stored fetchID, which is the value
     * onAssetDataReceived compares replies against.
     */
    private int getFetchID() {
        return ++fetchID;
    }

    /**
     * Closes the screen when the server reports the active message as cancelled or completed, in
     * any letter case. A missing ID extra reads as 0.
     */
    private void onMessageResponded(Intent intent) {
        Log.d(TAG, "onMessageResponded");
        long messageID = intent.getLongExtra("SERVER_MESSAGE_ID", 0);
        Log.d(TAG, "Message id is " + messageID + ", expected " + activeMessage.getServerMessageID());
        if (messageID == activeMessage.getServerMessageID()) {
            Log.d(TAG, "matching message id");
            String messageStatus = intent.getStringExtra("MESSAGE_STATUS");
            Log.d(TAG, "message status is " + messageStatus);
            if ("Cancelled".equalsIgnoreCase(messageStatus) || "Completed".equalsIgnoreCase(messageStatus)) {
                fragmentManager.popBackStack();
            }
        }
    }

    private void onBroadcastReceived(Intent intent) {
        Log.d(TAG, "onBroadcastReceived");
        // The check is needed because a switch on a null String throws a NullPointerException.
        if (intent.getAction() != null) {
            handleBroadcast(intent);
        } else {
            Log.d(TAG, "received intent with not action");
        }
    }


    private void handleBroadcast(Intent intent) {
        Log.d(TAG, "handleBroadcast");
        String action = intent.getAction();
        switch (action) {
            case "com.solletia.ASSET_DATA_RECEIVED":
                onAssetDataReceived(intent);
                break;
            case "com.solletia.MESSAGE_RESPONDED":
                onMessageResponded(intent);
                break;
            default:
                Log.d(TAG, "Received broadcast " + intent.getAction() + ", taking no actions.");
                break;
        }
    }

}
