/*
 * Shows the store, category, asset and barcode of one asset and lets the user submit it as a
 * registration message. loadAssetInfo fills the fields, onCreateView copies them into the views,
 * and then either opens the scanner (no barcode yet) or styles the button for registering.
 * addBarcode feeds a scanned code back in, and a successful submit clears the barcode so the
 * button returns to scanning. The send runs on a background thread, and the toast and button reset
 * run afterwards.
 */
package com.solletia.mmessanger;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solletia.model.Asset;
import com.solletia.model.Message;
import com.solletia.model.Row;
import com.solletia.model.User;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.WorkflowUtils;

import java.util.ArrayList;

public class PostRegistrationFragment extends Fragment {
    private String TAG = "PostRegistrationFragment";

    private TextView store;
    private TextView category;
    private TextView barcodeView;
    private TextView asset;
    private Button scanBarcode;

    /**
     * Set only by loadAssetInfo and read once in onCreateView, so they show only if loadAssetInfo
     * ran before the view was created.
     */
    private String selectedStore;
    private String selectedCategory;
    private String selectedAsset;
    /**
     * Null means nothing has been scanned yet, which makes onCreateView open the scanner; the
     * empty string is the state after a submit, and assetDataComplete treats both as incomplete.
     */
    private String barcode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.post_registration, container, false);
        store = view.findViewById(R.id.store_content);
        store.setText(selectedStore);
        category = view.findViewById(R.id.category_content);
        category.setText(selectedCategory);
        barcodeView = view.findViewById(R.id.barcode_content);
        if(barcode != null) {
            barcodeView.setText(barcode);
        }
        asset = view.findViewById(R.id.asset_content);
        asset.setText(selectedAsset);
        scanBarcode = view.findViewById(R.id.scan_another_barcode);
        scanBarcode.setOnClickListener(v -> onClickButton());

        if(barcode == null) {
            WorkflowUtils.openScanner(getActivity().getSupportFragmentManager(), null, false);
        } else {
            refreshGUI();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Checked on every resume, so whenever usingSamsTargetSystem is true this fragment is
        // swapped out through replaceRegistrationFragment.
        if(WorkflowUtils.usingSamsTargetSystem()) {
            WorkflowUtils.replaceRegistrationFragment(getActivity().getSupportFragmentManager(), true);
        }
    }

    /**
     * The same button has two roles chosen by assetDataComplete: with a barcode it registers (or
     * shows the offline toast when no connection is available), and without one it reopens the
     * scanner.
     */
    private void onClickButton() {
        Log.d(TAG, "onClickButton");

        if(assetDataComplete()) {
            if(WorkflowUtils.connectionAvailable()) {
                registerAsset();
            } else {
                WorkflowUtils.showOfflineToast();
            }
        } else {
            WorkflowUtils.openScanner(getActivity().getSupportFragmentManager(), null, false);
        }
    }

    private void registerAsset() {
        Log.d(TAG, "registerAsset");

        final Asset asset = new Asset();
        asset.setStore(selectedStore);
        asset.setCategory(selectedCategory);
        asset.setAssetName(selectedAsset);
        asset.setBarcode(barcode);
        // Both the barcode and the EPC fields take the scanned barcode.
        asset.setEpc(barcode);

        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Boolean> postAsset = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                ArrayList<Row> selectedRows = new ArrayList<>();
                // The only recipient is a User with ID -1, and the message goes out with priority
                // 4 and the REGISTER tag.
                User admin = new User();
                admin.setUserID(-1L);
                selectedRows.add(admin);

                Message message = new Message();
                message.setPriority(4);
                message.setAsset(asset);
                message.setInboxOutboxCloud(Message.OUTBOX);

                TCPConnectionManager.getTcpManager().sendMsg_messageToUsers(selectedRows, message, "REGISTER");

                // The Boolean result is not read in onPostExecute, so the toast and reset follow
                // whenever sendMsg_messageToUsers returns without throwing.
                return null;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                WorkflowUtils.showToast(R.string.asset_submittted);
                // The empty string makes assetDataComplete false, so refreshGUI switches the
                // button back to scanning without reopening the scanner.
                barcode = "";
                refreshGUI();
            }
        };

        // THREAD_POOL_EXECUTOR runs the send alongside other AsyncTasks instead of queuing it on
        // the serial default executor.
        postAsset.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * scanBarcode is assigned in onCreateView, so this method and addBarcode need the view to
     * exist first.
     */
    private void refreshGUI() {
        if(assetDataComplete()) {
            scanBarcode.setText(R.string.register_asset);
            scanBarcode.setBackgroundColor(getResources().getColor(R.color.complete_button));
        } else {
            scanBarcode.setText(R.string.scan_another_barcode);
            scanBarcode.setBackgroundColor(Color.BLACK);
        }
    }

    private boolean assetDataComplete() {
        return (barcode != null && !barcode.equals(""));
    }

    public void loadAssetInfo(String store, String category, String asset, String barcode) {
        this.selectedAsset = asset;
        this.selectedCategory = category;
        this.selectedStore = store;
        this.barcode = barcode;
    }

    public void addBarcode(String barcode) {
        this.barcode = barcode;
        refreshGUI();
    }
}
