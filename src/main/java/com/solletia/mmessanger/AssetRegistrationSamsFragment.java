/*
 * Runs a form for registering an asset with the SAMS target system. On attach it registers a local
 * broadcast receiver and asks over TCP for the field-structure XML. Each new scanned barcode is
 * added to the list and sent as a data fetch. Replies come back through the receiver and are
 * matched against the latest fetch ID (an XML payload or a barcode-in-use result) or the latest
 * device fetch ID (a registration result). Type, manufacturer and model are picked in that order
 * from lists parsed out of the stored XML. Submit builds an Asset inside a Message, sends it on a
 * background thread, and then clears the form.
 */
package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.Asset;
import com.solletia.model.AssetRegistry;
import com.solletia.model.BarcodesListAdapter;
import com.solletia.model.Message;
import com.solletia.model.Row;
import com.solletia.model.User;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.WorkflowUtils;
import com.solletia.util.XmlUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetRegistrationSamsFragment extends Fragment {

    /**
     * Wraps the barcodes list. The click handlers treat row 0 as the scan action and the last row
     * as clear-all. Deletion passes position - 1 to the adapter, so the barcode rows are offset by
     * one from their list index.
     */
    private BarcodesListAdapter adapter;

    private String TAG = "AssetRegistrationSamsFragment";

    private TextView assetType, assetManufacturer, assetModel, typeLabel, manufacturerLabel, modelLabel, trustIDLabel;
    private EditText trustID;
    private Button submitButton;
    private ListView barcodesListView;
    /**
     * Empty until the first fetch reply with no asset name carries an XML payload, and then never
     * overwritten. The type, manufacturer and model lists are all parsed from this string.
     */
    private String xmlRaw = "";
    /**
     * Static, so it is shared by every instance of this fragment. It only grows through
     * getDeviceFetchID, and it keeps the ID of the latest submission so onDataReceived can
     * recognise that submission's registration result.
     */
    private static int deviceFetchID = 848;

    //used for fetching data
    private static int FETCH_ID;


    private FragmentManager fragmentManager;

    /**
     * Set by saveBarcodeToList and read by refreshGUI, which keeps every label greyed out until it
     * is true.
     */
    private boolean wasBarcodeScanned = false;
    /**
     * An empty string means "not chosen yet"; refreshGUI and assetDataComplete both test for "".
     */
    private String estateID = "", selectedType = "", selectedManufacturer = "", selectedModel = "";

    /**
     * Backing list handed to the adapter when the view is created.
     */
    private ArrayList<String> barcodes = new ArrayList<>();

    /**
     * Increments before returning, so the first call gives 849. The new value stays in the field
     * for matching the reply.
     */
    public int getDeviceFetchID() {
        deviceFetchID = deviceFetchID + 1;
        return deviceFetchID;
    }

    /**
     * Increments before returning, and FETCH_ID starts at 0, so the structure request on attach
     * gets 1 and the first barcode fetch gets 2. Only a reply carrying the current value is
     * treated as the awaited response, so a reply to an older request is just logged.
     */
    private static int getFetchID() {
        FETCH_ID++;
        return FETCH_ID;
    }

    public AssetRegistrationSamsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.asset_registration_sams_fragment, container, false);
        // Uses the activity's manager, so the scanner and list fragments replace the activity's
        // content_frame rather than a child of this fragment.
        fragmentManager = getActivity().getSupportFragmentManager();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        assetType = view.findViewById(R.id.type_content);
        assetManufacturer = view.findViewById(R.id.manufacturer_content);
        assetModel = view.findViewById(R.id.model_content);
        trustID = view.findViewById(R.id.trust_id_input);
        typeLabel = view.findViewById(R.id.type);
        manufacturerLabel = view.findViewById(R.id.manufacturer);
        trustIDLabel = view.findViewById(R.id.trust_id);
        modelLabel = view.findViewById(R.id.model);
        submitButton = view.findViewById(R.id.done);
        barcodesListView = view.findViewById(R.id.barcode_list);

        adapter = new BarcodesListAdapter(barcodes, true);
        barcodesListView.setAdapter(adapter);

        barcodesListView.setOnItemClickListener((parent, view1, position, id) -> onClickBarcodeList(position));
        barcodesListView.setOnItemLongClickListener((parent, view1, position, id) -> onLongClickBarcodeList(position));

        submitButton.setOnClickListener(v -> onClickSubmit());

        assetType.setOnClickListener(v -> openTypeSelection());

        assetManufacturer.setOnClickListener(v -> openManufacturerSelection());
        assetModel.setOnClickListener(v -> openModelSelection());
        trustID.setOnFocusChangeListener((view1, hasFocus) -> {
            if (hasFocus == false) {
                // Hides the soft keyboard once the trust ID field loses focus.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                // estateID is updated when the field loses focus, and on Submit (a tapped button
                // does not take the focus).
                estateID = trustID.getText().toString();
            }
        });
        // Runs after every view above is bound, because it writes to all of them.
        refreshGUI();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solletia.ASSET_DATA_RECEIVED");
        // The receiver is registered before the structure request goes out, so the reply cannot
        // arrive while nobody is listening.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);

        //get the xml structure when starting process
        TCPConnectionManager.getTcpManager().sendMsg_dataFetchFieldID(getFetchID(), "");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        // Mirrors the registration made in onAttach.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // When SAMS is not the target system, this form is swapped out with the flag false.
        // Otherwise the navigation drawer is enabled.
        if (!WorkflowUtils.usingSamsTargetSystem()) {
            WorkflowUtils.replaceRegistrationFragment(getActivity().getSupportFragmentManager(), false);
        } else {
            if (getActivity() instanceof DrawerActivity) {
                ((DrawerActivity) getActivity()).setDrawerEnabled(true);
            }
        }
    }

    /**
     * Row 0 opens the scanner, but only when a connection is available. The last row clears all
     * barcodes. Taps on the rows in between do nothing.
     */
    private void onClickBarcodeList(int position) {
        Log.i(TAG, "onClickBarcodeList " + position);
        if (position == 0) {
            if (WorkflowUtils.connectionAvailable()) {
                WorkflowUtils.openScanner(fragmentManager, null, false);
            } else {
                WorkflowUtils.showOfflineToast();
            }
        } else if (position == adapter.getCount() - 1) {
            clearAllBarcodes();
        }
    }

    /**
     * Returns true, consuming the event, only for barcode rows between the scan row and the clear
     * row. There it asks before deleting.
     */
    private boolean onLongClickBarcodeList(int position) {
        Log.d(TAG, "onLongClickBarcodeList" + position);
        boolean result = false;
        if (position != 0 && position != adapter.getCount() - 1) {
            showDeleteBarcodeDialog(position);
            result = true;
        }
        return result;
    }

    private void deleteBarcode(int position) {
        Log.d(TAG, "deleteBarcode " + position);
        if (getActivity() != null) {
            // The adapter change and its redraw are posted to the UI thread; when no activity is
            // attached, nothing happens.
            getActivity().runOnUiThread(() -> {
                adapter.removeBarcode(position);
                adapter.notifyDataSetChanged();
            });
        }
    }

    private void showDeleteBarcodeDialog(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final int finalPosition = position;
        // The Yes action deletes index finalPosition - 1. For example, a long press on row 2
        // removes index 1 in the adapter.
        builder.setTitle("Delete barcode")
                .setMessage("Are you sure you want to delete barcode " + adapter.getItem(position) + "?")

                .setPositiveButton("Yes", (dialog, which) -> deleteBarcode(finalPosition - 1))
                .setNegativeButton("No", null);
        builder.show();
    }

    /**
     * Has three states. If no barcode was ever scanned, every label is grey and the trust ID field
     * is disabled, and the field texts are left alone. If barcodes were scanned but the list is
     * now empty, the type and trust ID labels go grey. Otherwise they turn black and the field is
     * enabled. In both scanned cases the chosen values are written back, and the manufacturer
     * label lights only once a type is set and the model label only once a manufacturer is set.
     */
    private void refreshGUI() {

        // only enable barcode scanning and form completion if barcode is scanned
        if (!barcodeHasBeenScanned()) {
            typeLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            manufacturerLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            modelLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            trustIDLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));

            trustID.setEnabled(false);

        } else {
            if (adapter.getBarcodes().isEmpty()) {
                typeLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
                trustIDLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));

                trustID.setEnabled(false);
            } else {
                trustIDLabel.setTextColor(Color.BLACK);

                trustID.setEnabled(true);
                typeLabel.setTextColor(Color.BLACK);
            }
            assetType.setText(selectedType);
            assetManufacturer.setText(selectedManufacturer);
            assetModel.setText(selectedModel);

            trustID.setText(estateID);

            if (selectedType.equals("")) {
                manufacturerLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            } else {
                manufacturerLabel.setTextColor(Color.BLACK);

            }
            if (selectedManufacturer.equals("")) {
                modelLabel.setTextColor(getResources().getColor(R.color.workflow_disabled));
            } else {
                modelLabel.setTextColor(Color.BLACK);
            }
        }
    }

    private boolean barcodeHasBeenScanned() {
        return wasBarcodeScanned;
    }

    /**
     * Posts the clear to the UI thread; skipped when no activity is attached.
     */
    private void clearAllBarcodes() {
        Log.d(TAG, "clearAllBarcodes");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                adapter.clearAllBarcodes();
                adapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * Swaps the adapter's whole list on the UI thread; used when prepopulating from fetched asset
     * data.
     */
    private void replaceBarcodes(ArrayList<String> barcodes) {
        Log.d(TAG, "addBarcodes");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                adapter.replaceBarcodes(barcodes);
                adapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * A duplicate only shows a toast. It is neither added to the list nor sent to the server.
     */
    public void addBarcode(String barcode) {
        Log.d(TAG, "addBarcode");
        if (isDuplicateBarcode(barcode)) {
            WorkflowUtils.showToast(R.string.duplicate_barcode);
        } else {
            saveBarcodeToList(barcode);
        }
    }

    private boolean isDuplicateBarcode(String barcode) {
        return adapter.isDuplicateBarcode(barcode);
    }

    /**
     * The flag is set and the fetch is sent at once, while the list update is posted to the UI
     * thread. The fetch is sent even when no activity is attached. Its reply is matched through
     * the new FETCH_ID in onDataReceived.
     */
    private void saveBarcodeToList(String barcode) {
        wasBarcodeScanned = true;
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                adapter.addBarcode(barcode);
                adapter.notifyDataSetChanged();
            });
        }
        //it will return the asset name and type if these already exists
        TCPConnectionManager.getTcpManager().sendMsg_dataFetch(getFetchID(), barcode);
    }

    /**
     * Both a type and a manufacturer must be chosen; otherwise the tap is only logged.
     */
    private void openModelSelection() {
        Log.d(TAG, "openModelSelection");
        if (selectedManufacturer.equals("") || selectedType.equals("")) {
            Log.d(TAG, "manufacturer not selected");
        } else {
            loadListFragment(XmlUtil.getModels(xmlRaw, selectedType, selectedManufacturer), "Model");
        }
    }

    private void openManufacturerSelection() {
        Log.d(TAG, "openManufacturerSelection");
        // Manufacturers are filtered by the chosen type, so nothing opens until a type is set.
        if (selectedType.equals("")) {
            Log.d(TAG, "type not selected");
        } else {
            //get the list from the xml file
            loadListFragment(XmlUtil.getManufacturersForType(xmlRaw, selectedType), "Manufacturer");
        }
    }

    private void openTypeSelection() {
        Log.d(TAG, "openTypeSelection");
        // Type selection needs at least one barcode in the list.
        if (adapter.getBarcodes().isEmpty()) {
            Log.d(TAG, "too bad");
        } else {
            //get the list from the xml file
            loadListFragment(XmlUtil.getAssetTypes(xmlRaw), "Type");
        }

    }


    /**
     * Reuses the list fragment registered under the samsListFragment tag if there is one, and
     * gives it the header and values before the replace. The back-stack entry lets Back return to
     * this form. The public setters further down store a value once it has been chosen.
     */
    private void loadListFragment(ArrayList<String> attributes, String header) {
        AssetRegistrationsSamsListFragment listFragment = (AssetRegistrationsSamsListFragment)
                fragmentManager.findFragmentByTag(String.valueOf(R.id.samsListFragment));
        if (listFragment == null) {
            listFragment = new AssetRegistrationsSamsListFragment();
        }
        listFragment.setAttributeType(header);
        listFragment.setAttributeValues(attributes);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, listFragment, String.valueOf(R.id.samsListFragment))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Resets the selections to the "unset" empty string. wasBarcodeScanned is not reset, so
     * refreshGUI keeps the form in its scanned layout.
     */
    private void clearForm() {
        Log.d(TAG, "clearForm");
        clearAllBarcodes();
        selectedType = "";
        selectedManufacturer = "";
        selectedModel = "";
        estateID = "";
        refreshGUI();
    }

    /**
     * True only when the trust ID, manufacturer, model and type are all non-empty and at least one
     * barcode is listed.
     */
    private boolean assetDataComplete() {
        boolean result = false;
        if (!estateID.equals("") && !selectedManufacturer.equals("") && !selectedModel.equals("") && !selectedType.equals("") && !adapter.getBarcodes().isEmpty()) {
            result = true;
        }
        return result;
    }

    private void onClickSubmit() {
        Log.d(TAG, "onClickSubmit");
        if (WorkflowUtils.connectionAvailable()) {
            processDataEntered();
        } else {
            WorkflowUtils.showOfflineToast();
        }
    }

    private void processDataEntered() {
        Log.d(TAG, "processDataEntered");
        // Reads the field again here, because tapping Submit does not move focus off it, so the
        // focus listener may not have run.
        estateID = trustID.getText().toString();
        if (assetDataComplete()) {
            registerAsset();
        } else {
            Toast.makeText(MainActivity.getInstance(), "Form not filled", Toast.LENGTH_SHORT).show();
        }
    }

    private Asset generateAsset() {

        Log.d(TAG, "generateAsset");
        Asset asset = new Asset();
        asset.setType(selectedType);
        asset.setManufacturer(selectedManufacturer);
        asset.setModel(selectedModel);
        asset.setBarcodes(adapter.getBarcodes());
        asset.setTrustID(estateID);
        // Takes a fresh device fetch ID for each submission, so only the latest submission's
        // registration reply is recognised.
        asset.setDeviceFetchID(getDeviceFetchID());

        return asset;
    }

    private Message generateMessage(Asset asset) {
        Log.d(TAG, "generateMessage");
        Message message = new Message();
        message.setPriority(4);
        message.setAsset(asset);
        message.setInboxOutboxCloud(Message.OUTBOX);
        return message;
    }

    private void registerAsset() {
        Log.d(TAG, "registerAsset");
        Asset asset = generateAsset();
        Message message = generateMessage(asset);
        sendMessageToServer(message);
    }

    /**
     * The send runs on the thread-pool executor. The single recipient is a User with ID -1, and
     * the message is sent with the "REGISTER" tag. doInBackground always returns null, so the
     * submitted toast and clearForm run on the UI thread whatever the send did. The actual
     * registration result arrives later through the broadcast receiver.
     */
    private void sendMessageToServer(Message message) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... arg0) {
                ArrayList<Row> recepients = new ArrayList<>();
                User recepient = new User();
                recepient.setUserID(-1L);
                recepients.add(recepient);
                TCPConnectionManager.getTcpManager().sendMsg_messageToUsers(recepients, message, "REGISTER");
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                MainActivity.getInstance().showToast(R.string.asset_submittted);
                clearForm();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setSelectedType(String type) {
        Log.d(TAG, "setSelectedType");
        selectedType = type;
    }

    public void setSelectedManufacturer(String manufacturer) {
        selectedManufacturer = manufacturer;
    }

    public void setSelectedModel(String model) {
        selectedModel = model;
    }

    private void showBarcodeInUseToast() {
        WorkflowUtils.showToast(R.string.barcode_in_use);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "received broadcast");
            // Checks the action again, although the filter registered in onAttach only admits this
            // one.
            if ("com.solletia.ASSET_DATA_RECEIVED".equals(intent.getAction())) {
                onDataReceived(intent);
            }
        }
    };


    /**
     * Dispatches on the ID in the reply. If it matches FETCH_ID and the asset name is empty, the
     * payload is parsed for the XML. If it matches FETCH_ID and a name is present, the barcode is
     * already in use. If it matches deviceFetchID, response code 1 or 2 picks the success or
     * failure toast, and any other code is ignored. Anything else is only logged; for example,
     * after fetches 1 and 2 have been sent, a late reply tagged 1 falls into this last case.
     */
    private void onDataReceived(Intent intent) {
        Log.d(TAG, "onDataReceived");
        AssetRegistry assetRegistry = XmlUtil.parseDataFetchResponse(intent);
        if (assetRegistry.getDeviceFetchID() == FETCH_ID) {
            Log.d(TAG, "same request");
            // data received is a response for the barcode we're checking for existence
            if (assetRegistry.getAssetName().equals("")) {
                // means asset name wasn't found. Now let's check if we have a valid xml. If the barcode exists, this
                // wouldn't contain an xml, so we need a way to stop ourselves from having garbage
                String result = intent.getStringExtra("data");
                try {
                    JSONObject response = new JSONObject(result);
                    // The XML sits in the "data" string inside the "DataFetchResponse" object of
                    // the JSON in the intent's "data" extra.
                    JSONObject object = response.getJSONObject("DataFetchResponse");
                    String xmlFileString = object.getString("data");
                    Log.d(TAG, "xml is " +xmlFileString );
                    // Only the first XML received is kept; later payloads are logged and dropped.
                    if (xmlRaw.equals("")){
                        Log.d(TAG, "assigning to xml the string " +xmlFileString );
                        xmlRaw=xmlFileString;
                    }

                } catch (JSONException e) {
                    // On malformed JSON the stack trace is printed and xmlRaw keeps its previous
                    // value.
                    e.printStackTrace();
                }

            } else {
                showBarcodeInUseToast();
            }
        } else if (assetRegistry.getDeviceFetchID() == deviceFetchID) {
            if (assetRegistry.getResponseCode() == 1) {
                WorkflowUtils.showToast(R.string.registration_success);
            } else if (assetRegistry.getResponseCode() == 2) {
                WorkflowUtils.showToast(R.string.registration_fail);
            }
        } else {
            Log.d(TAG, "fetch id expected " + FETCH_ID + ", received: " + assetRegistry.getDeviceFetchID());
        }

        Log.d(TAG, "asset: " + assetRegistry.toString());

    }

    /**
     * Fills the form from fetched asset data and then redraws it. The barcode replacement is
     * posted to the UI thread, while the other fields are set directly.
     */
    private void prepopulateFormWithAssetData(AssetRegistry asset) {
        setSelectedType(asset.getTypeTitle());
        setSelectedManufacturer(asset.getManufacturerTitle());
        setSelectedModel(asset.getModelTitle());
        replaceBarcodes(asset.getBarcodes());
        estateID = asset.getEstateID();
        refreshGUI();
    }
}
