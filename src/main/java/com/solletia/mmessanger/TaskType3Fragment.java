/*
 * Runs a two-scan flow for one task: the first scan that matches one of the task's barcodes marks
 * it in progress, and the next matching scan completes it. The message arrives through
 * setActiveMessage or, when the fragment is recreated from saved state, is reloaded from the
 * database by the ID stored in onSaveInstanceState. Scans reach barcodeFound from outside, and the
 * hint text is updated in onResume. While started, a local broadcast listener pops this screen off
 * the back stack when the message is reported cancelled or completed.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

import com.solletia.model.Message;
import com.solletia.util.DbUtil;
import com.solletia.util.WorkflowUtils;

public class TaskType3Fragment extends Fragment implements TaskFragmentInterface {

    private String TAG = "TaskType3Fragment";

    private Message activeMessage;
    private FragmentManager fragmentManager;
    /**
     * Decides whether the next matching scan completes the task; set by the first match or when
     * the view is built for a task whose status is 1.
     */
    private boolean assetVerified;

    private TextView helpText;

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solletia.MESSAGE_RESPONDED");
        // Status broadcasts are handled only between onStart and onStop.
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
            if ("com.solletia.MESSAGE_RESPONDED".equals(intent.getAction())) {
                onMessageResponded(intent);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.task_layout, container, false);

        TextView taskText = rootView.findViewById(R.id.task_text);
        taskText.setText(activeMessage.getText());

        helpText = rootView.findViewById(R.id.help_text);

        Button scanButton = rootView.findViewById(R.id.scan_button);
        scanButton.setOnClickListener((View view) -> onClickScanButton());

        // Only a status of exactly 1 restores the flag; any other status leaves it false.
        if (activeMessage.getTask().getStatus() == 1) {
            assetVerified = true;
        }

        return rootView;
    }

    /**
     * Opens the scanner only when WorkflowUtils reports a connection; otherwise it shows an
     * offline toast and stays on this screen.
     */
    public void onClickScanButton() {
        if (WorkflowUtils.connectionAvailable())
            WorkflowUtils.openScanner(fragmentManager, activeMessage, false);
        else
            WorkflowUtils.showOfflineToast();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Reloads the message when the fragment is recreated from saved state; a message already
        // supplied through setActiveMessage takes precedence.
        if (savedInstanceState != null && activeMessage == null) {
            activeMessage = DbUtil.getDbUtil().getMessage(savedInstanceState.getLong("activeMessageID"), false);
        }
        fragmentManager = getActivity().getSupportFragmentManager();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only the device message ID; onCreate uses it to reload the full message through
        // DbUtil.
        outState.putLong("activeMessageID", activeMessage.getDeviceMessageID());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        if (getActivity() instanceof DrawerActivity) {
            ((DrawerActivity) getActivity()).setDrawerEnabled(false);
        }

        refreshGUI();
    }

    @Override
    public void barcodeFound(String barcode) {
        Log.d(TAG, "barcodeFound");
        // A barcode that is not among the task's barcodes only shows a toast and leaves the state
        // unchanged.
        if (correctBarcodeScanned(barcode))
            progressTaskToNextStep();
        else
            showIncorrectBarcodeToast();
    }

    /**
     * Progress task to next state.
     *
     * The first correct scan verifies the asset and marks the task as in progress;
     * a second scan completes the task.
     */
    private void progressTaskToNextStep() {
        Log.d(TAG, "progressTaskToNextStep");
        if (assetVerified) {
            activeMessage.getTask().setStatusString("Completed");
            activeMessage.setResponse(2, true);
        } else {
            assetVerified = true;
            activeMessage.setResponse(1, true);
            activeMessage.getTask().setStatusString("In Progress");
        }
    }


    private boolean correctBarcodeScanned(String barcode) {
        // An exact match through contains, so letter case and surrounding whitespace count.
        return activeMessage.getTask().getAllBarcodes().contains(barcode);
    }

    private void showIncorrectBarcodeToast() {
        Log.d(TAG, "showIncorrectBarcodeToast");
        Toast.makeText(getContext(), getResources().getString(R.string.incorrect_barcode), Toast.LENGTH_SHORT).show();
    }

    private void refreshGUI() {
        Log.d(TAG, "refreshGUI");
        // Status 2 only shows a toast; the screen closes through the broadcast handler or
        // taskCancelled.
        if (activeMessage.getTask().getStatus() == 2) {
            Log.d(TAG, "Task completed");
            Toast.makeText(getContext(), "Task completed", Toast.LENGTH_SHORT).show();
        } else if (activeMessage.getTask().getStatus() == 1) {
            helpText.setText(R.string.rescan_barcode);
        }
    }

    @Override
    public void setActiveMessage(Message activeMessage) {
        Log.d(TAG, "setActiveMessage");
        this.activeMessage = activeMessage;
    }


    private void onMessageResponded(Intent intent) {
        Log.d(TAG, "onMessageResponded");

        // A missing extra defaults to 0, which matches only a server message ID of 0.
        long messageID = intent.getLongExtra("SERVER_MESSAGE_ID", 0);
        if (messageID == activeMessage.getServerMessageID()) {
            String status = intent.getStringExtra("MESSAGE_STATUS");
            // The comparison ignores case; any other status, or a broadcast for another message,
            // keeps the screen open.
            if ("Cancelled".equalsIgnoreCase(status) ||
                    "Completed".equalsIgnoreCase(status))
                fragmentManager.popBackStack();
        }
    }

    @Override
    public void taskCancelled() {
        // Fetches the fragment manager from the activity again instead of using the one cached in
        // onCreate; needs the fragment to be attached.
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.popBackStack();
    }
}
