/*
 * Runs a continuous camera barcode scan and routes each decoded value by state set before display.
 * With an active message that has a task, the value goes to the task fragment chosen by the task's
 * type; otherwise it goes to the asset lookup fragment when the lookup flag is set, or else to one
 * of two registration fragments chosen by a stored preference. Each hand-off finds its target by a
 * tag built from a navigation id, passes the barcode and pops the back stack. While started, the
 * fragment listens for local message-responded broadcasts, fetches that message off the main
 * thread and swaps it in when it equals the active one.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.solletia.model.Message;
import com.solletia.model.Task;
import com.solletia.util.AsyncTaskUtil;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Scans barcodes and hands them to the task, asset lookup or asset registration fragment.
 */
public class BarcodeFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "BarcodeFragment";

    //UI
    private ImageButton torchButton;
    /**
     * Camera preview and decoder; it is resumed and paused with the fragment, and decoding is
     * stopped after a task or lookup hand-off.
     */
    private BarcodeView barcodeScanner;
    private TextView messageTitle;
    private ConstraintLayout messageLayout;
    private ViewfinderView viewfinderView;
    /**
     * Shows the latest registration scan; the confirm button copies its text into
     * lastScannedBarcode.
     */
    private TextView barcodeTextView;
    private Button confirmButton;
    /**
     * Cancelled and cleared before a scan is delivered to a task fragment, so a toast still
     * showing is dismissed.
     */
    private Toast noMatchToast;

    /**
     * Stays null until the confirm button is pressed.
     */
    private String lastScannedBarcode;
    @Nullable
    private Message activeMessage;
    /**
     * Read on every decode, and cleared after a successful lookup hand-off, so later scans go to
     * registration unless it is set again.
     */
    private boolean isLookup;

    /**
     * Reassigned by each hand-off, with the activity's manager for the task path and the parent
     * manager for the asset paths; onClick and the home item pop through whichever was stored
     * last.
     */
    private FragmentManager fragmentManager;

    public void setIsLookup(boolean isLookup){
        this.isLookup = isLookup;
    }

    /**
     * Holds the message fetches started from broadcasts.
     */
    private AsyncTaskUtil.AsyncTaskSet runningTasks = new AsyncTaskUtil.AsyncTaskSet();

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts arrive only while the
     * fragment is started; intents without an action are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BarcodeFragment: Received broadcast");
            if (intent != null && intent.getAction() != null) {
                // The receiver itself is passed so the handler can call goAsync on it.
                onBroadcastReceived(this, intent);
            }
        }
    };

    /**
     * Maps the task type to a navigation id and looks up the fragment tagged with that id, for
     * example type 7 gives the tag String.valueOf(R.id.taskType7Fragment). The callback only calls
     * this when activeMessage and its task are non-null.
     */
    private void barcodeMatched(String barcode) {
        Log.d(TAG, "barcodeMatched");

        fragmentManager = getActivity().getSupportFragmentManager();
        // Types other than 6, 3 and 7 leave this at 0, so the lookup uses the tag "0".
        int fragId = 0;

        int taskType = activeMessage.getTask().getType();
        switch (taskType) {
            case 6:
                fragId = R.id.taskType6Fragment;
                break;
            case 3:
                fragId = R.id.taskType3Fragment;
                break;
            case 7:
                fragId = R.id.taskType7Fragment;
                break;
        }

        TaskFragmentInterface tfi =
                (TaskFragmentInterface)fragmentManager.findFragmentByTag(String.valueOf(fragId));
        // When no fragment has the tag, decoding keeps running and this screen stays, so the next
        // decode tries again.
        if(tfi != null) {
            // Decoding stops before delivery, so the continuous decoder cannot hand the same
            // fragment a second value while the pop is pending.
            barcodeScanner.stopDecoding();
            tfi.barcodeFound(barcode);
            fragmentManager.popBackStack();
        }
    }

    /**
     * Same type-to-id mapping as barcodeMatched, but it checks for nulls; it returns -1 when there
     * is no message, no task or an unmapped type.
     */
    private int findFragmentId(){

        int fragId = -1;

        if(activeMessage != null) {

            if (activeMessage.getTask() != null) {
                int taskType = activeMessage.getTask().getType();

                switch (taskType) {
                    case 6:
                        fragId = R.id.taskType6Fragment;
                        break;
                    case 3:
                        fragId = R.id.taskType3Fragment;
                        break;
                    case 7:
                        fragId = R.id.taskType7Fragment;
                        break;
                }
            }
        }

        return fragId;


    }

    // This is our handler on the asset lookup fragment on the main nav.
    private void sendBarcodeToAssetLookup(String barcode){
        Log.d(TAG, "sendBarcodeToAssetLookup");
        // Both asset paths search the parent fragment manager, not the activity's.
        fragmentManager = getParentFragmentManager();

        int fragId = R.id.retrieveAssetFragment;
        RetrieveAssetFragment retrieveAssetFragment =
                (RetrieveAssetFragment)fragmentManager.findFragmentByTag(String.valueOf(fragId));
        // If the lookup fragment is not found, nothing changes and isLookup stays set.
        if(retrieveAssetFragment != null){
            isLookup = false; //sets value to false because this barcode is now being used for an asset lookup in a different fragment
            barcodeScanner.stopDecoding();
            retrieveAssetFragment.sendDataFetchForBarcode(barcode);
            retrieveAssetFragment.setFirstTimeShowed(false);
            fragmentManager.popBackStack();
        }

    }

    // This is our handler on the asset registration fragment on the main nav.
    private void sendBarcodeToAssetRegistration(String barcode){
        Log.d(TAG, "sendBarcodeToAssetRegistration");
        fragmentManager = getParentFragmentManager();
        int fragId;

        // The preference default is the same literal it is compared with, so a missing
        // targetSystem value takes the first branch.
        if("Sams".equals(AppContext.getInstance().getAppTypeSharedPreferences().getString("targetSystem", "Sams"))){
            fragId = R.id.registerAssetSamsFragment;
            AssetRegistrationSamsFragment assetRegistrationSamsFragment =
                    (AssetRegistrationSamsFragment)fragmentManager.findFragmentByTag(String.valueOf(fragId));
            if(assetRegistrationSamsFragment!= null){
                fragmentManager.popBackStack();
                assetRegistrationSamsFragment.addBarcode(barcode);
            }
        } else {
            fragId = R.id.postRegisterFragment;
            PostRegistrationFragment postRegistrationFragment =
                    (PostRegistrationFragment) fragmentManager.findFragmentByTag(String.valueOf(fragId));
            if (postRegistrationFragment != null) {
                postRegistrationFragment.addBarcode(barcode);
                fragmentManager.popBackStack();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds the views and attaches the viewfinder overlay to the scanner preview. Without an
     * active message it clears the texts, hides and disables the confirm button until a
     * registration scan shows it, and registers the confirm click listener in that branch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.barcode_layout, container, false);
        messageLayout = (ConstraintLayout) rootView.findViewById(R.id.message_const_layout);
        messageTitle = (TextView) rootView.findViewById(R.id.message_text_view);
        barcodeScanner = (BarcodeView) rootView.findViewById(R.id.barcode_scanner);
        viewfinderView = (ViewfinderView) rootView.findViewById(R.id.view_finder);
        viewfinderView.setCameraPreview(barcodeScanner);
        torchButton = (ImageButton) rootView.findViewById(R.id.torch_button);
        torchButton.setOnClickListener(this);
        confirmButton = (Button) rootView.findViewById(R.id.confirm_button);
        barcodeTextView = (TextView) rootView.findViewById(R.id.barcode_text_view);

        //Read the task and fill in the layout:
        if(activeMessage != null)
            updateFromActiveMessage();
        else {
            messageTitle.setText("");
            confirmButton.setVisibility(View.INVISIBLE);
            confirmButton.setEnabled(false);
            barcodeTextView.setVisibility(View.VISIBLE);
            barcodeTextView.setText("");

            confirmButton.setOnClickListener(this);
        }
        return rootView;
    }

    /*hide drawer and start barcode scanning */
    @Override
    public void onResume(){
        ((DrawerActivity)getActivity()).setDrawerEnabled(false);
        // The camera is resumed before the decode callback is installed below.
        barcodeScanner.resume();
        super.onResume();

        // In continuous mode this runs for every decode. The task and lookup paths stop decoding
        // once delivered, so the registration path can fire again on later frames.
        BarcodeCallback callback = new BarcodeCallback(){
            @Override
            public void barcodeResult(BarcodeResult result) {
                String scannedBarcode = result.getText();
                // scanned value here
                Log.d("BARCODE", scannedBarcode);
                // The task path needs both a message and a task; a message without a task falls
                // through to lookup or registration.
                if (activeMessage != null && activeMessage.getTask() != null) {
                    activeMessage.getTask();
                    if (noMatchToast != null){
                        noMatchToast.cancel();
                        noMatchToast = null;
                    }
                    // Decoding stops when the hand-off succeeds, so one scan is delivered to the task
                    // fragment only once.
                    barcodeMatched(scannedBarcode);
                } else{
                    if(isLookup)
                        sendBarcodeToAssetLookup(scannedBarcode);
                    else {
                        sendBarcodeToAssetRegistration(scannedBarcode);
                        // Shows the value and enables confirm, so the user can keep the latest
                        // scan as lastScannedBarcode.
                        barcodeTextView.setText(scannedBarcode);
                        confirmButton.setVisibility(View.VISIBLE);
                        confirmButton.setEnabled(true);
                    }
                }

            }


            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        };
        // A new callback is installed on every resume, so it reads activeMessage and isLookup as
        // they are at decode time.
        barcodeScanner.decodeContinuous(callback);
    }

    /*pause barcode scanner and turn off torch if it is on */
    @Override
    public void onPause(){
        // The torch is switched off and the icon reset so the button matches the torch state when
        // scanning resumes.
        barcodeScanner.setTorch(false);
        torchButton.setImageResource(R.drawable.ic_flash_on_white_48dp);
        barcodeScanner.pause();
        super.onPause();
    }

    /*register broadcast receiver*/
    @Override
    public void onStart() {
        super.onStart();
        // The filter is rebuilt on each start from activeMessage; with no active message it has no
        // actions and the receiver gets nothing.
        IntentFilter filter = new IntentFilter();
        addBroadcastActions(filter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
    }

    /*unregister broadcast receiver*/
    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /*add the broadcast actions to listen for*/
    protected void addBroadcastActions(IntentFilter filter) {
        if (activeMessage != null) {
            filter.addAction("com.solletia.MESSAGE_RESPONDED");
        }
    }

    /**
     * Passes the fetched message back to the fragment, if it still exists.
     */
    private static class MessageRespondedCallback implements AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Message> {
        private WeakReference<BarcodeFragment> fragmentRef;

        public MessageRespondedCallback(BarcodeFragment fragment) {
            setFragment(fragment);
        }

        public void setFragment(BarcodeFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPostExecute(Message result) {
            if (fragmentRef != null) {
                BarcodeFragment fragment = fragmentRef.get();
                if (fragment != null){
                    fragment.onMessageResponded(result);
                }
            }
        }
    };


    /**
     * This is where we add broadcast handlers to process after receiving
     * specific broadcasts.
     * @param context the receiver that got the broadcast
     * @param intent
     */
    protected void onBroadcastReceived(BroadcastReceiver context, Intent intent) {
        Log.d(TAG, "onBroadcastReceived");
        String action = intent.getAction();
        if (action != null) {
            Log.d(TAG, "Broadcast Received: " + action);
            switch (action) {
                case "com.solletia.MESSAGE_RESPONDED":
                    Long messageID = null;
                    MessageRespondedCallback callback = new MessageRespondedCallback(this);
                    AsyncTaskUtil.GetMessageTask task = new AsyncTaskUtil.GetMessageTask(callback, context.goAsync());
                    if (intent.hasExtra("DEVICE_MESSAGE_ID")) {
                        messageID = intent.getLongExtra("DEVICE_MESSAGE_ID", 0);
                    } else if (intent.hasExtra("SERVER_MESSAGE_ID")) {
                        messageID = intent.getLongExtra("SERVER_MESSAGE_ID", 0);
                        task.setUsingServerMessageID(true);
                    }
                    if (messageID != null) {
                        runningTasks.executeTask(task, new Long[]{messageID});
                    }
                    break;

            }
        }

    }

    /**
     * Broadcast handler for receiveing messages whenever the current main list item is a task.
     * Needed if the task is concluded or cancelled on the server but the client was not notified
     * of this status change.
     * @param intent
     */
    private void onBroadcastMessageRespondedWorkflow(Intent intent){
        Log.d(TAG, "onBroadcastMessageRespondedWorkflow");

        long serverId = intent.getLongExtra("SERVER_MESSAGE_ID", 0);
        if (serverId == activeMessage.getServerMessageID()) {

            String messageStatus = intent.getStringExtra("MESSAGE_STATUS");
            if("Cancelled".equalsIgnoreCase(messageStatus)
                    || "Completed".equalsIgnoreCase(messageStatus)){
                // a task might be in progress.  If it's our current fragment, cancel the task
                // by calling a function in the fragment.
                fragmentManager = getActivity().getSupportFragmentManager();
                TaskFragmentInterface tfi =
                        (TaskFragmentInterface) fragmentManager.findFragmentByTag(String.valueOf(findFragmentId()));
                if(tfi != null) {
                    tfi.taskCancelled();

                }

                // pop the top stack fragment
                fragmentManager.popBackStack();

            }
        }
    }

    /**
     * The home item pops through the fragment manager stored by the last hand-off or workflow
     * handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(TAG, "Back stack popped");
                fragmentManager.popBackStack();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public String getLastScannedBarcode(){
        return lastScannedBarcode;
    }

    public void setActiveMessage(@Nullable Message message) {
        activeMessage = message;
    }

    /**
     * Read the task and fill in the layout:
     */
    public void updateFromActiveMessage() {
        if (activeMessage != null) {
            Task task = activeMessage.getTask();
            messageTitle.setText(activeMessage.getText());

            if (task != null && task.getType() == 3) {
                task.getStatus();
            }
        }
    }

    /**
     * Swaps in the fetched copy only when Message.equals matches it to the active message, so
     * fetches for other messages have no effect.
     */
    public void onMessageResponded(Message message) {
        if (message.equals(activeMessage)) {
            activeMessage = message;
        }
    }


    /**
     * The torch button flips the torch from its current state and swaps the icon with it.
     */
    @Override
    public void onClick(View v) {
        //turn flash on/off
        if (v.getId() == R.id.torch_button) {
            ImageButton ib = (ImageButton)v;
            if(barcodeScanner.getTorchOn()){
                ib.setImageResource(R.drawable.ic_flash_on_white_48dp);
                barcodeScanner.setTorch(false);
            }else {
                ib.setImageResource(R.drawable.ic_flash_off_white_48dp);
                barcodeScanner.setTorch(true);
            }
        }else if (v.getId() == R.id.confirm_button){
            // Saved before the pop, so the screen underneath can read it through
            // getLastScannedBarcode.
            lastScannedBarcode = (String) barcodeTextView.getText();
            Log.d(TAG, "Back Stack popped");
            fragmentManager.popBackStack();
        }
    }

}
