/*
 * Shows the type, manufacturer, model and estate id of one asset, plus its barcode list, filled
 * from a server lookup by barcode. Each lookup is sent with a fresh id from a static counter, and
 * its reply arrives as a local broadcast, listened for from attach to detach. Only a reply whose
 * fetch id equals the latest id updates the form. Tapping the first barcode row while a connection
 * exists, or the first resume after setFirstTimeShowed(true), opens the scanner.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.AssetRegistry;
import com.solletia.model.BarcodesListAdapter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.WorkflowUtils;
import com.solletia.util.XmlUtil;

public class RetrieveAssetFragment extends Fragment {
    private String TAG = RetrieveAssetFragment.class.getSimpleName();

    /**
     * The asset currently on screen. An empty AssetRegistry means no asset, which refreshGUI shows
     * with greyed labels.
     */
    private AssetRegistry assetToDisplay = new AssetRegistry();

    private TextView typeView;
    private TextView modelView;
    private TextView manufacturerView;
    private TextView trustIDView;

    private TextView typeLabel;
    private TextView modelLabel;
    private TextView manufacturerLabel;
    private TextView trustIdLabel;

    private ProgressBar progressSpinner;

    /**
     * Set from outside through setFirstTimeShowed. When it is true, onResume opens the scanner
     * once and then clears it.
     */
    private boolean firstTimeShow;

    private String type, model, manufacturer, trustID, barcode;

    /**
     * Static, so ids keep rising across all instances of this fragment. getFetchID pre-increments
     * it, so the first id handed out is 501.
     */
    private static int fetchID = 500;

    private ListView barcodesListView;
    private BarcodesListAdapter adapter;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "received broadcast");
            String msg = intent.getAction();
            if ("com.solletia.ASSET_DATA_RECEIVED".equals(msg)) {
                onAssetDataReceived(intent);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.retrieve_asset_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        barcodesListView = view.findViewById(R.id.barcode_list);
        // The adapter starts with the empty asset's barcodes, and refreshGUI gives it each new
        // list.
        adapter = new BarcodesListAdapter(assetToDisplay.getBarcodes(), false);
        barcodesListView.setAdapter(adapter);
        barcodesListView.setOnItemClickListener((parent, view1, position, id) -> onClickBarcodeList(position));

        typeView = view.findViewById(R.id.type_content);
        manufacturerView = view.findViewById(R.id.manufacturer_content);
        modelView = view.findViewById(R.id.model_content);
        trustIDView = view.findViewById(R.id.trust_id_content);
        progressSpinner = view.findViewById(R.id.pBar);

        trustIdLabel = view.findViewById(R.id.trust_id);
        modelLabel = view.findViewById(R.id.model);
        manufacturerLabel = view.findViewById(R.id.manufacturer);
        typeLabel = view.findViewById(R.id.type);

        // Fills the views from the current asset, which is empty on a first show.
        refreshGUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Only a DrawerActivity host has a drawer to re-enable.
        if (getActivity() instanceof DrawerActivity) {
            ((DrawerActivity) getActivity()).setDrawerEnabled(true);
        }
        if (firstTimeShow) {
            loadBarcodeFragment();
            firstTimeShow = false; //reset so the fragment won't be shown automatically each time
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Register to receive messages while attached: the lookup is sent while the scanner covers
        // this screen, and its reply can come before the screen is back.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solletia.ASSET_DATA_RECEIVED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregister the listener for asset responses
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    private void onAssetDataReceived(Intent intent) {
        Log.d(TAG, "onAssetDataReceived");
        // The spinner is hidden for every reply, including one ignored below for a stale fetch id.
        progressSpinner.setVisibility(View.GONE);
        AssetRegistry asset = XmlUtil.parseDataFetchResponse(intent);

        Log.d(TAG, "-----------" + asset.toString());
        // Replies to older lookups carry older ids. After lookups with ids 501 and 502, only the
        // reply tagged 502 is shown.
        if (asset.getDeviceFetchID() == fetchID) { // Make sure it's for this asset
            // An empty asset name is treated as an unregistered barcode: the user is told to
            // register it and the form is cleared.
            if (asset.getAssetName().equals("")) {
                Toast.makeText(MainActivity.getInstance(), R.string.please_register_asset, Toast.LENGTH_SHORT).show();
                clearForm();
            } else {
                assetToDisplay = asset;
            }
            refreshGUI();
        }
    }

    private void clearForm() {
        assetToDisplay = new AssetRegistry();
        refreshGUI();
    }

    private void refreshGUI() {
        Log.d(TAG, "refreshGUI");
        typeView.setText(assetToDisplay.getTypeTitle());
        manufacturerView.setText(assetToDisplay.getManufacturerTitle());
        modelView.setText(assetToDisplay.getModelTitle());
        trustIDView.setText(assetToDisplay.getEstateID());

        if (getActivity() != null) {
            // The adapter update is posted to the UI thread and skipped when the fragment has no
            // activity.
            getActivity().runOnUiThread(() -> {
                adapter.setBarcodes(assetToDisplay.getBarcodes());
                adapter.notifyDataSetChanged();
            });
        }

        // A non-empty manufacturer title counts as a loaded asset and turns all four labels black.
        // Otherwise they take the disabled colour.
        if (!assetToDisplay.getManufacturerTitle().isEmpty()) {
            typeLabel.setTextColor(Color.BLACK);
            manufacturerLabel.setTextColor(Color.BLACK);
            modelLabel.setTextColor(Color.BLACK);
            trustIdLabel.setTextColor(Color.BLACK);
        } else {
            typeLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            manufacturerLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            modelLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            trustIdLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
        }
    }

    private void loadBarcodeFragment() {
        Log.d(TAG, "loadBarcodeFragment");
        WorkflowUtils.openScanner(getActivity().getSupportFragmentManager(), null, true);
    }

    public void setFirstTimeShowed(boolean firstTimeShow) {
        this.firstTimeShow = firstTimeShow;
    }

    /**
     * Sends the Asset Data request.
     */

    public void sendDataFetchForBarcode(String barcode) {
        // A new id is drawn for every request, so a reply still due for an earlier request fails
        // the id check.
        TCPConnectionManager.getTcpManager().sendMsg_dataFetch(getFetchID(), barcode);
        progressSpinner.setVisibility(View.VISIBLE);
    }

    public static int getFetchID() {
        return ++fetchID;
    }

    private void onClickBarcodeList(int position) {
        Log.i(TAG, "onClickBarcodeList " + position);
        // Only the first row acts, and it opens the scanner only with a connection. Taps on other
        // rows are just logged.
        if (position == 0) {
            if (WorkflowUtils.connectionAvailable())
                loadBarcodeFragment();
            else
                WorkflowUtils.showOfflineToast();
        }
    }
}
