/*
 * Runs a scan task on one message: a location barcode must match one of the task's barcodes, and
 * only then are asset barcodes accepted. Each new asset barcode is appended to barcodes and assets
 * together, with a fresh fetch ID, and a TCP data fetch is sent for it. Local broadcasts carry the
 * fetch replies. A reply fills in that asset entry's details, or removes the entry when the asset
 * was already seen. Completing sends an SmapACK XML listing every asset's barcodes and stores
 * status 2, after which refreshGUI pops this screen. setActiveMessage must be called before the
 * view is first created.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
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

/**
 * Task where a location barcode is verified first, then asset barcodes are scanned and
 * looked up via data fetches. The final acknowledgement lists the scanned barcodes.
 */
public class TaskType6Fragment extends Fragment implements TaskFragmentInterface {
  /**
   * Static, so it is shared by every instance of this fragment; it starts at 200, so the first ID
   * handed out is 201.
   */
  private static int fetchID = 200;
  
  private final String TAG = "TaskType6Fragment";
  /**
   * Holds every accepted asset barcode; setAssetList leaves it unchanged, and only
   * deleteFromAlreadyScanned removes from it.
   */
  private ArrayList<String> scannedBarcodes = new ArrayList<String>(); // used for detecting duplicates
  /**
   * One barcode per entry; setLinkToFullAssetList falls back to its last element for the help
   * text.
   */
  private ArrayList<String> barcodes = new ArrayList<String>();  // ordered list
  private ArrayList<AssetRegistry> assets = new ArrayList<AssetRegistry>(); // ordered list 
  /**
   * Assets whose fetch replies were accepted; later replies are compared against these with
   * AssetRegistry's equals.
   */
  private ArrayList<AssetRegistry> alreadyScannedAssets = new ArrayList<>(); // used to detect duplicates
  /**
   * Decides where barcodeFound sends a scan; it is not put into the saved state, so a recreated
   * fragment asks for the location again.
   */
  private boolean locationVerified;
  private String lastScannedBarcode;

  private FragmentManager fragmentManager;
  private Button scanButton;
  private TextView taskText;
  private TextView helpText;
  private Button completeButton;
  private Message activeMessage;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate");
    // The null check keeps a message already given through setActiveMessage; otherwise the message
    // is reloaded from the database by the ID saved below.
    if (savedInstanceState != null && activeMessage == null) {
      activeMessage = DbUtil.getDbUtil().getMessage(savedInstanceState.getLong("activeMessageID"), false);
    }
    fragmentManager = getActivity().getSupportFragmentManager();
    // All scan progress starts empty here, so a recreated screen begins the scan sequence again.
    locationVerified = false;
    barcodes = new ArrayList<String>();
    assets = new ArrayList<AssetRegistry>();
  }

  @Override public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // activeMessage must be set by now; this ID is what onCreate reads back.
    outState.putLong("activeMessageID", activeMessage.getDeviceMessageID());
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView");
    View rootView = inflater.inflate(R.layout.task_layout, container, false);

    taskText = (TextView) rootView.findViewById(R.id.task_text);
    // setActiveMessage must be called before the view is first created, because the task text is
    // read here. A recreated fragment has its message back from the saved state in onCreate.
    taskText.setText(activeMessage.getText());
    helpText = (TextView) rootView.findViewById(R.id.help_text);
    scanButton = (Button) rootView.findViewById(R.id.scan_button);
    scanButton.setOnClickListener(v -> onClickScanButton());
    completeButton = rootView.findViewById(R.id.complete_button);
    completeButton.setOnClickListener(v -> completePressed());
    // Initial prompt; refreshGUI in onResume replaces it when the task status is 1.
    helpText.setText(R.string.scan_location_barcode);

    return rootView;
  }

  public void onClickScanButton() {
    // Offline, the scanner is not opened and only a toast is shown.
    if (WorkflowUtils.connectionAvailable()) {
      WorkflowUtils.openScanner(fragmentManager, activeMessage, false);
    } else {
      WorkflowUtils.showOfflineToast();
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The receiver is registered while the fragment is attached: an asset's fetch is sent while the
    // scanner covers this screen, and its reply can come before the screen is back.
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.solletia.ASSET_DATA_RECEIVED");
    filter.addAction("com.solletia.MESSAGE_RESPONDED");
    // The same receiver instance is unregistered in onDetach, so the two calls always pair up.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    Log.d(TAG, "Fragment onDetach");
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "Fragment onDestroy");
  }

  public TaskType6Fragment() {}

  // sends the final acknowledgement when a connection is available
  private void completePressed() {
    Log.d(TAG, "completePressed");
    if (WorkflowUtils.connectionAvailable()) {
      completeTask();
    } else {
      WorkflowUtils.showOfflineToast();
    }
  }
  
  private void completeTask() {
    // The acknowledgement is sent before the database and the in-memory message are marked
    // completed (status 2, response flag true).
    TCPConnectionManager.getTcpManager().sendMessage(Parameter.MSG_TYPE_REQUEST_SEND_MESSAGE_RESPONSE_STATUS, generateMessageXML());  // here we send out Smap ACK
    DbUtil.getDbUtil().updateStatusForTask(activeMessage.getTask().getTaskID(), 2);
    DbUtil.getDbUtil().setMessageResponse(activeMessage.getDeviceMessageID(), false, 2,
        activeMessage.getTimestampLastUpdated(),
        activeMessage.getUserIDResponded(),
        activeMessage.getUsernameResponded(),
        true);

    activeMessage.getTask().setStatusString("Completed");
    activeMessage.setResponse(2, true);
    // The status is now 2, so refreshGUI pops this fragment and shows the completed toast.
    refreshGUI();
  }

  // Here we generate the XML for final acknowledgment, with a <Code> element for every barcode of every asset.
  private String generateMessageXML() {
    Log.d(TAG, "generateMessageXML");
    // Only the barcodes are escaped; the server message ID is a number placed directly. Example:
    // one asset with barcodes "A1" and "B&2" gives <Code barcode="A1"/><Code barcode="B&amp;2"/>
    // inside TaskData.
    String message = "<SmapACK ServerMessageID=\""+activeMessage.getServerMessageID()+"\" LiveBoardStatus=\"Completed\" KeepInRemoveStoreAndForward=\"false\" ForwardStatusToTeamMembers=\"true\"><data><TaskData>";
    // Built from assets rather than barcodes, so an entry removed as a duplicate is not sent, and
    // an asset holding several barcodes sends each of them.
    for (AssetRegistry ar : assets) {
      for (String barcode : ar.getBarcodes()) {
        message = message + "<Code barcode=\""+escapeXml(barcode)+"\"/>";
      }
    }
    message = message + "</TaskData></data></SmapACK>";
    return message;
  }

  // escapes characters that would break an XML attribute value
  private static String escapeXml(String value) {
    if (value == null) {
      // A null value becomes the text "null" instead of throwing.
      return String.valueOf(value);
    }
    // The ampersand is replaced first so the entities added by the later replacements are not
    // escaped a second time; "a<b" becomes "a&lt;b".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
  
  // any scan goes to the location check until the location is verified, then to the asset handling
  public void barcodeFound(String barcode) {
    Log.d(TAG, "barcodeFound location verified: "+locationVerified);
    if (locationVerified) {
      assetBarcodeScanned(barcode);
    } else {
      locationBarcodeScanned(barcode);
    }
  }

  // this is the location barcode
  private void locationBarcodeScanned(String scannedBarcode) {
    Log.d(TAG, "locationBarcodeScanned");
    // The scan must equal one of the task's own barcodes exactly, through contains on
    // getAllBarcodes.
    if (correctBarcodeScanned(scannedBarcode)) {
      verifyLocation();
    } else {
      WorkflowUtils.showToast(R.string.incorrect_location);
    }

  }
  
  // correct location barcode scanned
  private void verifyLocation() {
    Log.d(TAG, "verifyLocation");
    locationVerified = true;
    // The status is only raised from below 1, so a task that is already in progress or completed
    // keeps its status.
    if (activeMessage.getTask().getStatus() < 1) {
      activeMessage.getTask().setStatusString("In Progress");
      DbUtil.getDbUtil().updateStatusForTask(activeMessage.getTask().getTaskID(), 1);
    }
    // The complete button appears as soon as the location is verified, even before any asset has
    // been scanned.
    completeButton.setVisibility(View.VISIBLE);
  }
  
  private boolean correctBarcodeScanned(String scannedBarcode) {
    return activeMessage.getTask().getAllBarcodes().contains(scannedBarcode);
  }
  
  // now for asset barcodes
  private void assetBarcodeScanned(String scannedBarcode) {
    Log.d(TAG, "assetBarcodeScanned");
    // This checks only the raw barcode; two different barcodes that belong to the same asset are
    // caught later in onAssetDataReceived.
    if (barcodeAlreadyScanned(scannedBarcode)) {
      WorkflowUtils.showToast(R.string.duplicate_barcode);
    } else {
      addBarcodeToList(scannedBarcode);
    }
  }
  
  private boolean barcodeAlreadyScanned(String barcode) {
    if (scannedBarcodes.contains(barcode)) { return true; }
    return false;
  }
  
  private void addBarcodeToList(String scannedBarcode) {
    barcodes.add(scannedBarcode);
    scannedBarcodes.add(scannedBarcode);
    // The entry holds only its barcode and fetch ID until a reply with the same fetch ID fills in
    // the rest.
    AssetRegistry ar = new AssetRegistry();
    int newFetchID = getFetchID();
    ar.addBarcode(scannedBarcode);
    ar.setDeviceFetchID(newFetchID);
    assets.add(ar);
    // The entry is added before the fetch is sent, so a reply that arrives quickly can already
    // find it by fetch ID.
    TCPConnectionManager.getTcpManager().sendMsg_dataFetch(newFetchID, scannedBarcode);
  }

  public void setActiveMessage(Message m) {
    this.activeMessage = m;
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
    if (getActivity() != null && (((AppCompatActivity) getActivity()).getSupportActionBar() != null))
      ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Active Tasks");

    if (getActivity() instanceof DrawerActivity)
      ((DrawerActivity) getActivity()).setDrawerEnabled(false);

    refreshGUI();
  }

  private void refreshGUI() {
    Log.d(TAG, "refreshGUI "+Status.getStatusStrFromStatus(activeMessage.getTask().getStatus()));
    // Status 2 leaves the screen; for statuses other than 1 and 2 nothing changes, so the initial
    // location prompt stays.
    if (activeMessage.getTask().getStatus() == 2) {
      Log.i(TAG, "task completed");
      fragmentManager.popBackStack();
      WorkflowUtils.showToast(R.string.task_completed);
    } else if (activeMessage.getTask().getStatus() == 1) {
      if (locationVerified) {
        // Once at least one asset has been scanned, the prompt is replaced by the clickable
        // last-item summary.
        if (barcodes.size() > 0) {
          setLinkToFullAssetList();
        } else {
          helpText.setText(R.string.scan_all_assets);
        }
        completeButton.setVisibility(View.VISIBLE);
      } else {
        helpText.setText(R.string.scan_location_barcode);
      }
    }
  }

  // Display last scanned barcode
  
  private void setLinkToFullAssetList() {
    // Default text uses the last barcode; the "1 of" is fixed. With 3 assets and last barcode "X9"
    // it reads "Last item: X9 (1 of 3). Full list/Edit".
    String link = "Last item: "+barcodes.get(barcodes.size()-1)+" (1 of "+assets.size()+"). Full list/Edit";
    Log.d(TAG, "number of assets: "+assets.size());
    if (assets.size() > 0) {
      AssetRegistry ar = assets.get(assets.size()-1); // here we try to replace the barcode with the type and Trust ID
      String type = ar.getTypeTitle();
      String trustID = ar.getEstateID();
      Log.d(TAG, "type is "+type);
      // Used only when both type and estate ID are non-empty: type "Pump" and ID "T42" give "Last
      // item: Pump with Trust ID T42 (1 of 3). Full list/Edit".
      if (type!=null && type.length()!=0 && trustID!=null && trustID.length() != 0) {
        link = "Last item: "+type+" with Trust ID "+trustID+" (1 of "+assets.size()+"). Full list/Edit";
      } else if (!ar.getBarcodes().isEmpty()) {
        link = "Last item: "+ar.getBarcodes().get(0)+" (1 of "+assets.size()+"). Full list/Edit";
      }
    }
    SpannableString ss = new SpannableString(link);
    ClickableSpan clickableSpan = new ClickableSpan() {
      @Override
      public void onClick(View textView) {
        showFullAssetList();
      }
    };
    // 14 is the length of "Full list/Edit", so only that part of the text is clickable.
    int idx = link.indexOf("Full list/Edit");
    ss.setSpan(clickableSpan, idx, idx +14, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    helpText.setText(ss);
    // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
    helpText.setMovementMethod(LinkMovementMethod.getInstance());
  }

  private void showFullAssetList() {
    Log.d(TAG, "showFullAssetList");
    // The tag is the resource ID turned into a string, matching the tag used in the replace call
    // below.
    AssetListFragment fragment = (AssetListFragment) fragmentManager .findFragmentByTag(String.valueOf(R.id.assetListFragment));
    if (fragment == null)
      fragment = new AssetListFragment();  // reuse an existing instance if there is one
    fragment.setAssets(assets);
    // Gives the list screen this fragment, whose public setAssetList and deleteFromAlreadyScanned
    // accept an edited list and removed barcodes.
    fragment.setCallingFragment(this);
    // Added to the back stack, so Back returns to this task screen.
    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, String.valueOf(R.id.assetListFragment)) .addToBackStack(null).commit();
  }
  
  private static int getFetchID() {
    // The counter is advanced before it is returned, so fetchID always equals the last ID issued,
    // which onAssetDataReceived compares against.
    fetchID++;
    return fetchID;
  }
  
  private AssetRegistry parseMessageReceived(Intent intent) {
    String data = intent.getStringExtra("data");
    Log.d(TAG, data);
    AssetRegistry ar = new AssetRegistry();
    try {
      // The payload is JSON whose DataFetchResponse object holds a "data" string, and XmlUtil
      // parses that string as the asset; on a JSONException the blank AssetRegistry created above
      // is returned.
      JSONObject jsonObject = new JSONObject(data).getJSONObject("DataFetchResponse");
      ar = XmlUtil.parseAsset(jsonObject.getString("data"));
      Log.d(TAG, ar.getEstateID() + " " + ar.getManufacturerTitle() + ar.getModelTitle() + ar.getTypeTitle());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return ar;
  }

  public void setAssetList(ArrayList<AssetRegistry> newList) {
    assets = newList;
    // barcodes is rebuilt from the first barcode of each entry, so every entry must hold at least
    // one barcode; scannedBarcodes and alreadyScannedAssets are left unchanged.
    barcodes = new ArrayList<String>();
    for (AssetRegistry ar : assets) {
      barcodes.add(ar.getBarcodes().get(0));
    }
  }
  
  public void deleteFromAlreadyScanned(String barcodeToDelete) {
    // Removes the given barcode and, for an accepted asset that holds it, all of that asset's
    // barcodes, so they can be scanned again.
    scannedBarcodes.remove(barcodeToDelete);
    for (int i=0; i<alreadyScannedAssets.size(); i++) {
      AssetRegistry ar = alreadyScannedAssets.get(i);
      if (ar.getBarcodes().contains(barcodeToDelete)) {
        alreadyScannedAssets.remove(ar);
        for (String barcode : ar.getBarcodes()) {
          scannedBarcodes.remove(barcode);
        }
      }
    }
  }

  @Override public void taskCancelled() {
    // The fragment manager is fetched again from the activity before popping this screen.
    fragmentManager = getActivity().getSupportFragmentManager();
    fragmentManager.popBackStack();
  }

  private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onBroadcastReceived(intent);
    }
  };

  private void onBroadcastReceived(Intent intent) {
    Log.d(TAG, "onBroadcastReceived");
    // The switch below compares strings, so a null action would throw a NullPointerException; such
    // intents are only logged.
    if (intent.getAction() != null) {
      handleBroadcast(intent);
    } else {
      Log.d(TAG, "received intent with no action");
    }
  }

  private void handleBroadcast(Intent intent) {
    switch (intent.getAction()) {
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

  /**
   * Here we parse the asset data received for the latest data fetch and fill in the matching asset.
   * A duplicate asset is reported in a Toast and removed from the list.
   */
  private void onAssetDataReceived(Intent intent) {
    Log.d(TAG, "onAssetDataReceived");
    AssetRegistry assetReceived = parseMessageReceived(intent);
    // Only a reply to the most recent fetch is used: if fetch 201 is answered after 202 has been
    // sent, that reply is dropped and entry 201 keeps just its barcode.
    if (assetReceived.getDeviceFetchID() != fetchID)  // should just be a sanity test
      return;
    // A reply with an empty name changes nothing and does not refresh the screen.
    if (!assetReceived.hasEmptyName()) {
      // The index is looked up before the duplicate check, so a duplicate's placeholder entry can
      // be removed at its own position.
      int index = getIndexForAssetWithFetchID(assetReceived.getDeviceFetchID());   // need to get index first, so we insert in the right place even if there is a duplicate
      if (assetAlreadyScanned(assetReceived)) {
        WorkflowUtils.showToast(R.string.duplicate_asset);
        if (index != -1) {
          // Only the entry in assets is removed; its barcode stays in barcodes and
          // scannedBarcodes.
          assets.remove(index);
        }
      } else {
        alreadyScannedAssets.add(assetReceived);
        Log.d(TAG, "index is "+index);
        if (index != -1) {
          // here we need to leave barcodes alone
          assets.get(index).setAssetName(assetReceived.getAssetName());
          assets.get(index).setTypeTitle(assetReceived.getTypeTitle());
          assets.get(index).setManufacturerTitle(assetReceived.getManufacturerTitle());
          assets.get(index).setModelTitle(assetReceived.getModelTitle());
          assets.get(index).setEstateID(assetReceived.getEstateID());
        }
      }
      refreshGUI();
    }
  }
  
  private boolean assetAlreadyScanned(AssetRegistry assetReceived) {
    Log.d(TAG, "assetAlreadyScanned");
    for (AssetRegistry ar : alreadyScannedAssets) {
      // Whether two assets match depends entirely on AssetRegistry's equals.
      if (ar.equals(assetReceived)) {
        Log.d(TAG, "we have a match");
        return true;
      }
    }
    return false;
  }

  private void onMessageResponded(Intent intent) {
    Log.d(TAG, "onMessageResponded");
    // A missing extra reads as 0.
    long messageID = intent.getLongExtra("SERVER_MESSAGE_ID", 0L);
    Log.d(TAG, "message id received is " + messageID +", expected: "+activeMessage.getServerMessageID()+", task id: "+activeMessage.getTask().getTaskID());
    if (messageID == activeMessage.getServerMessageID()) {
      String messageStatus = intent.getStringExtra("MESSAGE_STATUS");
      Log.d(TAG, "message status is: " + messageStatus);
      // The status is compared ignoring case; a cancelled or completed message closes this screen
      // whether or not it was finished here.
      if ("Cancelled".equalsIgnoreCase(messageStatus) || "Completed".equalsIgnoreCase(messageStatus)) {
        fragmentManager.popBackStack();
      }
    }
  }
  
  /**
   * Linear search that returns the first entry with that fetch ID, or -1 when none matches.
   */
  private int getIndexForAssetWithFetchID(int deviceFetchID) {
    for (int i=0; i<assets.size(); i++) {
      if (assets.get(i).getDeviceFetchID() == deviceFetchID) {
        return i;
      }
    }
    return -1;
  }

}
