/*
 * Shows one task's text and drives its barcode-scanning steps, with behaviour chosen by the task's
 * type (3, 6 or 7) and numeric status. setActiveMessage must run before the view is built, because
 * onCreateView reads the message; onCreate caches the activity's fragment manager used for all
 * navigation. Scans arrive through barcodeFound, which routes to per-type handlers that update the
 * message, the task status in the database and this fragment's flags and collected barcode list.
 * The complete button sends an acknowledgement XML over TCP, records completion in the database
 * and then calls refreshGUI, which pops the back stack once the status reads 2. While started, the
 * fragment also listens for a local asset-data broadcast and passes the embedded XML to a parser.
 */
package com.solletia.mmessanger;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.Message;
import com.solletia.model.Status;
import com.solletia.service.tcp.Parameter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.WorkflowUtils;
import com.solletia.util.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskFragment extends Fragment implements TaskFragmentInterface {

    private String TAG = "TaskFragment";
    /**
     * Static, so it is shared by every instance and by callers of getFetchID.
     */
    private static int fetchID = 200;

    private Message activeMessage;
    private FragmentManager fragmentManager;
    /**
     * Asset barcodes collected for a type 6 task after the location scan, in scan order and
     * without duplicates; completePressed sends them all.
     */
    private ArrayList<String> barcodes = new ArrayList<>();

    /**
     * Latest scan of a type 7 task; refreshGUI shows the complete button only once this holds a
     * non-empty value.
     */
    private String lastScannedBarcode;

    /**
     * Set by the first scan of a type 3 or type 6 task, or by onCreateView when the stored status
     * is already 1 or more, so the next scan takes the second step.
     */
    private boolean assetVerified;
    private boolean locationVerified;

    protected Button scanButton;
    private Button completeButton;
    protected TextView taskText;
    protected TextView helpText;

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solletia.ASSET_DATA_RECEIVED");
        // Registered here and unregistered in onStop, so asset data is handled only while the
        // fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "received broadcast");
            if ("com.solletia.ASSET_DATA_RECEIVED".equals(intent.getAction())) {
                processAssetData(intent);
            }
        }
    };

    /**
     * Expects the "data" extra to be JSON shaped as {"DataFetchResponse": {"data": "<xml>"}} and
     * hands the inner string to XmlUtil.parseAsset. Malformed JSON or a missing key throws
     * JSONException, which is only printed, so nothing is parsed.
     */
    private void processAssetData(Intent intent) {
        Log.d(TAG, "processAssetData");
        String data = intent.getStringExtra("data");
        Log.d(TAG, data);

        try {
            JSONObject object = new JSONObject(data);
            JSONObject dataFetchResponse = object.getJSONObject("DataFetchResponse");
            String xml = dataFetchResponse.getString("data");
            Log.d(TAG, xml);
            XmlUtil.parseAsset(xml);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.task_layout, container, false);

        taskText = rootView.findViewById(R.id.task_text);
        // activeMessage must already have been set through setActiveMessage; otherwise this
        // dereference throws NullPointerException.
        taskText.setText(activeMessage.getText());

        helpText = rootView.findViewById(R.id.help_text);

        scanButton = rootView.findViewById(R.id.scan_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkflowUtils.openScanner(fragmentManager, activeMessage, false);
            }
        });
        completeButton = rootView.findViewById(R.id.complete_button);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completePressed();
            }
        });

        // Restores the step reached before the view was created: a status of 1 or more means the
        // first scan already happened. For example, a type 6 task with status 1 gets
        // locationVerified set and the "scan all assets" hint.
        if (activeMessage.getTask().getStatus() >= 1) {
            if (activeMessage.getTask().getType() == 3) {
                assetVerified = true;
                helpText.setText(R.string.rescan_barcode);
            }
            if (activeMessage.getTask().getType() == 6) {
                locationVerified = true;
                helpText.setText(R.string.scan_all_assets);
            }
        } else {
            // A fresh type 6 task first asks for the location barcode; other fresh types keep the
            // layout's default hint.
            if (activeMessage.getTask().getStatus() == 0
                    && activeMessage.getTask().getType() == 6) {
                helpText.setText(R.string.scan_location_barcode);
            }
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // getActivity() is non-null here, because a fragment's onCreate runs after it is attached.
        fragmentManager = getActivity().getSupportFragmentManager();
    }

    @Override
    public void setActiveMessage(Message activeMessage) {
        // Kept by reference; onCreateView, barcodeFound and refreshGUI all read this same message
        // later.
        this.activeMessage = activeMessage;

        Log.d("BARCODE", Arrays.toString(activeMessage.getTask().getAllBarcodes().toArray()));
    }

    @Override
    public void barcodeFound(String barcode) {
        Log.d(TAG, "barcodeFound");
        // updateTaskType3 takes no barcode, so for type 3 only the fact of a scan matters; unknown
        // types are only logged.
        switch (activeMessage.getTask().getType()) {
            case 3:
                updateTaskType3();
                break;
            case 6:
                updateTaskType6(barcode);
                break;
            case 7:
                updateTaskType7(barcode);
                break;
            default:
                Log.d(TAG, "Task of type " + activeMessage.getTask().getType() + " is not supported.");
                break;
        }
    }

    /**
     * The first scan sets assetVerified and records response 1 with "In Progress"; every later
     * scan records response 2 with "Completed". The UI is not refreshed here.
     */
    private void updateTaskType3() {
        Log.d(TAG, "updateTaskType3");
        if (assetVerified) {
            activeMessage.setResponse(2, true);
            activeMessage.getTask().setStatusString("Completed");
        } else {
            assetVerified = true;
            activeMessage.setResponse(1, true);
            activeMessage.getTask().setStatusString("In Progress");
        }
    }

    /**
     * The first scan verifies the location: it writes status 1 to the database and shows the
     * complete button. Every later scan is treated as an asset barcode.
     */
    private void updateTaskType6(String barcode) {
        Log.d(TAG, "updateTaskType6");
        if (locationVerified) {
            Log.d(TAG, "adding to asset list");
            addAssetToList(barcode);
        } else {
            Log.d(TAG, "veryfing location");
            locationVerified = true;
            activeMessage.getTask().setStatusString("In Progress");
            DbUtil.getDbUtil().updateStatusForTask(activeMessage.getTask().getTaskID(), 1);
            // completeButton is set in onCreateView, so this step relies on the view having been
            // created.
            completeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each scan overwrites lastScannedBarcode, so only the latest asset is acted on, and status 1
     * is written on every scan, not only the first.
     */
    private void updateTaskType7(String barcode) {
        Log.d(TAG, "updateTaskType7");

        activeMessage.getTask().setStatusString("In Progress");
        DbUtil.getDbUtil().updateStatusForTask(activeMessage.getTask().getTaskID(), 1);
        lastScannedBarcode = barcode;
    }

    /**
     * The contains check is linear over the list; a duplicate only shows a toast and leaves the
     * list and its order unchanged.
     */
    private void addAssetToList(String barcode) {
        Log.d(TAG, "addAssetToList");
        //check if barcode already exists
        if (barcodes.contains(barcode)) {
            Toast.makeText(getContext(), "This is a duplicate barcode, please scan a new barcode.", Toast.LENGTH_SHORT).show();
        } else {
            barcodes.add(barcode);
        }
    }

    /**
     * Sends the acknowledgement first, then writes status 2 and the response to the database, and
     * only then updates the in-memory status string before refreshing.
     */
    private void completePressed() {
        Log.d(TAG, "completePressed");
        String data = "<SmapACK ServerMessageID=\"" + activeMessage.getServerMessageID() + "\" LiveBoardStatus=\"Completed\" KeepInRemoveStoreAndForward=\"false\" ForwardStatusToTeamMembers=\"true\"><data><TaskData>";

        // Example with barcodes A1 and B&2: the task data becomes <Code barcode="A1"/><Code
        // barcode="B&amp;2"/>. An empty list gives an empty <TaskData></TaskData>.
        for (String barcode : barcodes)
            data += "<Code barcode=\"" + escapeXml(barcode) + "\"/>";

        data += "</TaskData></data></SmapACK>";
        Log.i(TAG, data);
        TCPConnectionManager.getTcpManager().sendMessage(Parameter.MSG_TYPE_REQUEST_SEND_MESSAGE_RESPONSE_STATUS, data);

        DbUtil.getDbUtil().updateStatusForTask(activeMessage.getTask().getTaskID(), 2);
        // Stores response value 2 together with the message's existing timestamp and responder ID
        // and name.
        DbUtil.getDbUtil().setMessageResponse(activeMessage.getDeviceMessageID(), false,
                2, activeMessage.getTimestampLastUpdated(),
                activeMessage.getUserIDResponded(), activeMessage.getUsernameResponded(), true);

        activeMessage.getTask().setStatusString("Completed");

        // Pops this fragment off the back stack if the task status now reads 2.
        refreshGUI();
    }

    // Escapes a scanned value so it can be placed inside an XML attribute
    private static String escapeXml(String value) {
        // Null passes through unchanged rather than throwing.
        if (value == null)
            return null;
        // "&" must be replaced first, otherwise the entities made by the later replacements would
        // be escaped again. For example, "<" must become "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Reuses the BarcodeFragment tagged with the barcodeFragment id if one exists, gives it the
     * active message and swaps it into content_frame on the back stack, so Back returns here.
     * Without camera permission, nothing is shown.
     */
    private void openScanner() {
        Log.d(TAG, "openScanner");
        if (checkCameraPermission()) {
            BarcodeFragment barcodeFragment = (BarcodeFragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.barcodeFragment));
            if (barcodeFragment == null) {
                barcodeFragment = new BarcodeFragment();
            }
            barcodeFragment.setActiveMessage(activeMessage);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, barcodeFragment, String.valueOf(R.id.barcodeFragment))
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Returns the grant state at the time of the call. When access is not granted, it starts an
     * asynchronous permission request, shows a toast and returns false, so the caller has to be
     * invoked again after the user allows the camera.
     */
    private boolean checkCameraPermission() {
        Log.d(TAG, "checkCameraPermission");
        boolean granted = ContextCompat.checkSelfPermission(AppContext.getAppContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            ActivityCompat.requestPermissions(MainActivity.getInstance(), new String[]{Manifest.permission.CAMERA}, 0);
            Toast.makeText(MainActivity.getInstance(), R.string.permission_denied_camera, Toast.LENGTH_SHORT).show();
        }
        return granted;
    }

    /**
     * Brings the hint text and the complete button in line with the task's status and type. Status
     * 2 leaves the screen. At status 1, type 6 shows a link to the last barcode or the scan-all
     * hint, type 7 shows the pending asset, and other types ask for a rescan. At status 0, only
     * type 7 changes the hint.
     */
    private void refreshGUI() {
        Log.d(TAG, "refreshGUI " + Status.getStatusStrFromStatus(activeMessage.getTask().getStatus()));
        if (activeMessage.getTask().getStatus() == 2) {
            Log.i(TAG, "task completed");
            fragmentManager.popBackStack();
        } else if (activeMessage.getTask().getStatus() == 1) {
            if (activeMessage.getTask().getType() == 6) {
                if (barcodes.size() > 0) {
                    setLinkToFullAssetList();
                } else {
                    helpText.setText(R.string.scan_all_assets);
                }
                completeButton.setVisibility(View.VISIBLE);
            } else if (activeMessage.getTask().getType() == 7) {
                if (lastScannedBarcode != null && !"".equals(lastScannedBarcode)) {
                    helpText.setText("You are about to perform the task on asset " + lastScannedBarcode + ". If this is not the correct asset scan again.");
                    completeButton.setVisibility(View.VISIBLE);
                }
            } else {
                helpText.setText(R.string.rescan_barcode);
            }
        } else if (activeMessage.getTask().getStatus() == 0
                && activeMessage.getTask().getType() == 7) {
            helpText.setText("Please scan barcode to confirm asset details");
        }
    }

    private void setLinkToFullAssetList() {
        // Needs a non-empty list, which refreshGUI checks first. Example: for [A, B, C] this reads
        // "Last item: C (1 of 3). Full list/Edit"; the "1 of" part is fixed text.
        String displayText = "Last item: " + barcodes.get(barcodes.size() - 1) + " (1 of " + barcodes.size() + "). Full list/Edit";

        SpannableString content = new SpannableString(displayText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showFullAssetList();
            }
        };

        // For "Last item: C (1 of 3). Full list/Edit", indexOf gives 23, so the span covers
        // characters 23 to 37.
        int clickPosition = displayText.indexOf("Full list/Edit");
        content.setSpan(clickableSpan, clickPosition, clickPosition + "Full list/Edit".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        helpText.setText(content);
        // The ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
        helpText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Hands the current barcode list to an existing or a new AssetListFragment and shows it in
     * content_frame on the back stack.
     */
    private void showFullAssetList() {
        Log.d(TAG, "showFullAssetList");

        AssetListFragment assetListFragment = (AssetListFragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.assetListFragment));
        if (assetListFragment == null)
            assetListFragment = new AssetListFragment();
        assetListFragment.setBarcodes(barcodes);
        fragmentManager.beginTransaction().replace(R.id.content_frame, assetListFragment, String.valueOf(R.id.assetListFragment)).addToBackStack(null).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        if (getActivity() instanceof DrawerActivity) {
            ((DrawerActivity) getActivity()).setDrawerEnabled(false);
        }

        // The barcodeFound handlers do not refresh the UI themselves, so changes made while
        // another fragment covered this one appear here on return.
        refreshGUI();
    }

    /**
     * Pre-increments the shared counter, so the first call returns 201, the next 202, and so on.
     */
    public static int getFetchID() {
        return ++fetchID;
    }

    @Override
    public void taskCancelled() {

    }
}
