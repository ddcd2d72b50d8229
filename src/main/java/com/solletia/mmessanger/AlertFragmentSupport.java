package com.solletia.mmessanger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.solletia.model.AlertSkin;
import com.solletia.model.CurrentUser;
import com.solletia.model.Message;
import com.solletia.model.Task;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.AsyncTaskUtil;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;
import com.solletia.util.WorkflowUtils;
import com.solletia.util.floatingMenu.FloatingActionButton;
import com.solletia.util.floatingMenu.FloatingActionsMenu;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One onClick serves the live alerts button, the progress view, the response selector and the play
 * button, and chooses the action by view id.
 */
public class AlertFragmentSupport extends Fragment implements View.OnClickListener {
    public static final String TAG = "AlertFragmentSupport";
    /**
     * Receives the drawable loaded by a watermark task. Both targets are held by weak reference,
     * so a task that finishes after the fragment or its view is gone keeps neither alive and
     * simply skips the missing one.
     */
    private static class SetWatermarkCallback implements AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Drawable> {
        private WeakReference<AlertFragmentSupport> fragmentRef;
        private WeakReference<ImageView> customerLogoImgViewRef;

        public SetWatermarkCallback(AlertFragmentSupport fragment, ImageView customerLogoImgView) {
            super();
            setAlertFragment(fragment);
            setImageView(customerLogoImgView);
        }

        public void setAlertFragment(AlertFragmentSupport fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        public void setImageView(ImageView customerLogoImgView) {
            customerLogoImgViewRef = new WeakReference<>(customerLogoImgView);
        }

        @Override
        public void onPostExecute(Drawable watermarkBackground) {
            // fragmentRef is always set by the constructor, so only its referent can be null here.
            // Storing the drawable on the fragment lets onCreateView and the no-message state
            // reuse it later without loading it again.
            AlertFragmentSupport fragment = fragmentRef.get();
            if(fragment != null) {
                fragment.setWatermarkBackground(watermarkBackground);
            }

            // The image view is updated separately from the fragment field, so the logo appears
            // now and not only on the next redraw.
            if(customerLogoImgViewRef != null) {
                ImageView customerLogoImgView = customerLogoImgViewRef.get();
                if(customerLogoImgView != null) {
                    customerLogoImgView.setImageDrawable(watermarkBackground);
                }
            }
        }
    }

    /**
     * Delivers one message loaded by id. The getContext check skips fragments that are no longer
     * attached, because setActiveAlert redraws views and reads colours through the context.
     */
    private static class GetMessageCallback implements AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Message> {
        private WeakReference<AlertFragmentSupport> fragmentRef;
        public GetMessageCallback(AlertFragmentSupport fragment) {
            super();
            setFragment(fragment);
        }

        public void setFragment(AlertFragmentSupport fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPostExecute(Message message) {
            if(fragmentRef != null) {
                AlertFragmentSupport fragment = fragmentRef.get();
                // A null message still reaches setActiveAlert, which then falls back to loading
                // the top-priority message.
                if(fragment != null && fragment.getContext() != null) {
                    fragment.setActiveAlert(message);
                }
            }
        }
    }


    /**
     * Unlike GetMessageCallback, this stores the result directly and redraws, so a null result
     * shows the empty state instead of starting another top-priority lookup.
     */
    private static class GetTopPriorityMessageCallback implements AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Message> {
        private WeakReference<AlertFragmentSupport> fragmentRef;
        public GetTopPriorityMessageCallback(AlertFragmentSupport fragment) {
            super();
            setAlertFragment(fragment);
        }

        public void setAlertFragment(AlertFragmentSupport fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPostExecute(Message message) {
            AlertFragmentSupport fragment = fragmentRef.get();
            if(fragment != null && fragment.getContext() != null) {
                fragment.setActiveMessage(message);
                fragment.updateFromActiveMessage();
            }
        }
    }

    /**
     * Looks up the highest-priority message. Its constructors choose whether the task is tracked
     * in an AsyncTaskSet and whether it carries a broadcast PendingResult, and both are handed to
     * the SmartAsyncTask base class together with the callback.
     */
    public static class GetTopPriorityMessageTask extends AsyncTaskUtil.SmartAsyncTask<Void, Void, Message> {
        public GetTopPriorityMessageTask() {
            super();
        }

        public GetTopPriorityMessageTask(OnPostExecuteCallback<Message> callback, AsyncTaskUtil.AsyncTaskSet taskSet) {
            super(callback, taskSet, null);
        }

        public GetTopPriorityMessageTask(
            OnPostExecuteCallback<Message> callback,
            BroadcastReceiver.PendingResult broadcastResult
        ) {
            super(callback, null, broadcastResult);
        }

        public GetTopPriorityMessageTask(
            OnPostExecuteCallback<Message> callback, AsyncTaskUtil.AsyncTaskSet taskSet,
            BroadcastReceiver.PendingResult broadcastResult
        ) {
            super(callback, taskSet, broadcastResult);
        }

        @Override
        protected Message doInBackground(Void... voids) {
            // The query is made in doInBackground, the background step of the task. Callers treat
            // a null result as no message to show.
            DbUtil dbUtil = DbUtil.getDbUtil();
            Message message = dbUtil.getTopPriorityMessage();
            return message;
        }
    }

    /**
     * Delivers the reloaded copy of a message after a MESSAGE_RESPONDED broadcast.
     * onMessageResponded ignores it unless it equals the message on screen.
     */
    private static class MessageRespondedCallback implements AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Message> {
        private WeakReference<AlertFragmentSupport> fragmentRef;

        public MessageRespondedCallback(AlertFragmentSupport fragment) {
            super();
            setFragment(fragment);
        }

        public void setFragment(AlertFragmentSupport fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPostExecute(Message message) {
            if(fragmentRef != null) {
                AlertFragmentSupport alertFragment = fragmentRef.get();
                if (alertFragment != null) {
                    alertFragment.onMessageResponded(message);
                }
            }

        }
    }

    /**
     * Every task this fragment starts is registered here. cancelAllTasksOfType relies on that to
     * drop a pending watermark load before starting a new one.
     */
    private AsyncTaskUtil.AsyncTaskSet runningTasks = new AsyncTaskUtil.AsyncTaskSet();

    private View rootView;
    /**
     * Inflated once in onCreateView and reused by showHintToast for every hint; only its text view
     * is changed between hints.
     */
    private View toastLayout;
    private ConstraintLayout alertLayout;

    private SwitchCompat onHoldSwitch;
    private TextView alertTitleTv;
    private TextView alertContentTv;
    private TextView alertDateTv;
    private ImageButton playButton;

    private  TextView progressViewButton;

    private LinearLayout progressContainer;
    private LinearLayout progressView;
    private ImageView progressViewImage;
    private ImageView progressViewSelectorButton;

    private ImageView customerLogoImgView;
    private TextView statusTextView;
    /**
     * The last watermark drawable loaded. It is shown whenever no message is on screen, and it
     * survives view recreation because it lives on the fragment, not on a view.
     */
    private Drawable watermarkBackground;


    /**
     * The timer re-shows hintToast each second for five seconds. cancelHintToast and the timer's
     * onFinish clear both fields together, so a non-null timer means a hint is in progress.
     */
    private CountDownTimer hintToastTimer;
    private Toast hintToast;

    /**
     * The message drawn on screen, where null means the empty state. It is cleared in onPause and
     * replaced by the callbacks and broadcast handlers.
     */
    private Message activeMessage;

    /**
     * Each Pair holds a code in first and display text in second. For availabilities, first and
     * second go to sendMsg_publishEvent; for responses, the whole pair is stored on the message as
     * its response status.
     */
    private ArrayList<Pair<String, String>> availabilities = new ArrayList<>();
    private ArrayList<Pair<String, String>> responses = new ArrayList<>();

    private FloatingActionsMenu menuMultipleActions;
    /**
     * Two-digit day, full month name in the device locale, four-digit year and 24-hour time. It is
     * applied to the message timestamp in setViewAppearanceForMessage.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault());
    /**
     * The activity's support FragmentManager, captured once in onCreate. Every screen change, back
     * stack pop and tag lookup in this fragment goes through it.
     */
    private FragmentManager fragmentManager;
    private boolean firstRun = true;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // getActivity is non-null here because onCreate runs only after the fragment is attached.
        fragmentManager = getActivity().getSupportFragmentManager();
    }

    /**
     * Switches the message controls into workflow mode. It is called only from
     * setViewAppearanceForMessage when activeMessage has a task, so activeMessage and its task are
     * non-null here. The views are looked up again with the same ids as in onCreateView, and the
     * field values are unchanged.
     */
    private void setUpForWorkflow() {
        Log.d(TAG, "setUpForWorkflow");

        progressViewImage = (ImageView) rootView.findViewById(R.id.progress_view_image);
        progressViewButton = (TextView) rootView.findViewById(R.id.progress_view_button);

        playButton = (ImageButton) rootView.findViewById(R.id.play_button);
        alertTitleTv = (TextView) rootView.findViewById(R.id.alert_title);
        alertContentTv = (TextView) rootView.findViewById(R.id.alert_content);
        alertDateTv = (TextView) rootView.findViewById(R.id.alert_date);
        alertLayout = (ConstraintLayout) rootView.findViewById(R.id.alert_const_layout);
        customerLogoImgView = (ImageView) rootView.findViewById(R.id.customer_logo);

        statusTextView = (TextView) rootView.findViewById(R.id.status_text_view);
        onHoldSwitch = (SwitchCompat) rootView.findViewById(R.id.on_hold_switch);

        progressViewButton = (TextView) rootView.findViewById(R.id.progress_view_button);
        // The normal rounded background is set first; setOnHold just below swaps in the disabled
        // variant when the task is on hold.
        progressViewButton.setBackgroundResource(R.drawable.rounded_corners);

        // The listener is detached while setOnHold applies the stored on-hold state, so only a
        // change made by the user fires switchToggled.
        onHoldSwitch.setOnCheckedChangeListener(null);
        setOnHold(activeMessage.getTask().isOnHold());
        // The listener is re-attached after the stored on-hold state has been applied, so it
        // reacts only to changes made after this point.
        onHoldSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            switchToggled(isChecked);
        });

        // activeMessage is read when the button is tapped, not when the listener is attached, so a
        // later redraw for another message is followed without attaching the listener again.
        progressViewButton.setOnClickListener((view) -> {
            onAcceptClickWorkflow(activeMessage.getTask());
        });

        Task task = activeMessage.getTask();
        // Type 1 with status 0 gets a literal "Complete" label here; updateFromTaskData sets the
        // label again right after this method returns.
        if(task.getType() == 1 && task.getStatus() == 0) {
            progressViewButton.setText("Complete");
        }
    }

    /**
     * Nothing changes while offline: no local state, database row or response is touched, and the
     * user only sees the offline toast.
     */
    private void onAcceptClickWorkflow(Task task) {
        Log.d(TAG, "onAcceptClickWorkflow");
        if(WorkflowUtils.connectionAvailable()) {
            acceptTask(task);
        } else {
            WorkflowUtils.showOfflineToast();
        }
    }

    /**
     * Types 3, 6 and 7 mark the task accepted in the database, set status text and response 0,
     * then open their own screen. Type 1 completes at once with response 2. Type 2 takes two taps:
     * with status below zero it accepts and relabels the button, otherwise it completes with
     * response 2. Any other type falls through the switch and changes nothing.
     */
    private void acceptTask(Task task) {
        Log.d(TAG, "acceptTask");
        switch (task.getType()) {
            case 3:
                Log.d(TAG, "task type 3");

                task.setStatusString("ACCEPT");
                // The accepted flag is stored before the type 3 screen opens, so that screen can
                // read it from the database.
                DbUtil.getDbUtil().setTaskAcceptedAlready(task.getTaskID(),true);
                activeMessage.setResponse(0, true);

                loadTaskType3Fragment();
                break;
            case 6:
                Log.d(TAG, "task type 6");

                DbUtil.getDbUtil().setTaskAcceptedAlready(task.getTaskID(),true);
                task.setStatusString("ACCEPT");
                activeMessage.setResponse(0, true);

                loadTaskType6Fragment();
                break;
            case 7:
                Log.d(TAG, "task type 7");

                DbUtil.getDbUtil().setTaskAcceptedAlready(task.getTaskID(),true);
                task.setStatusString("ACCEPT");
                activeMessage.setResponse(0, true);

                loadTaskType7Fragment();
                break;

            case 1:
                Log.d(TAG, "task type 1");
                task.setStatusString("Completed");
                activeMessage.setResponse(2, true);
                break;

            case 2:
                Log.d(TAG, "task type 2");
                // accepted task
                if(task.getStatus() < 0) {
                    task.setStatusString("ACCEPT");
                    activeMessage.setResponse(0, true);
                    progressViewButton.setText("Complete");
                // completed task
                } else {
                    task.setStatusString("Completed");
                    activeMessage.setResponse(2, true);
                }
                break;
        }
    }


    /**
     * Applies the on-hold state to the switch, the task object and the accept button without
     * persisting it; switchToggled does the storing and sending. While on hold the accept button
     * is disabled with the disabled background, so the task cannot be moved forward. When called
     * from switchToggled the switch already holds this value, so setChecked does not fire the
     * listener again.
     */
    private void setOnHold(boolean isOnHold) {
        Log.d(TAG, "setOnHold "+ isOnHold);
        onHoldSwitch.setChecked(isOnHold);
        activeMessage.getTask().setOnHold(isOnHold);

        if(isOnHold){
            // The track tint comes from the accept colour while on hold and from the switch-off
            // colour otherwise, applied with SRC_IN so only the drawable's shape keeps its alpha.
            onHoldSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.workflow_accept_button), PorterDuff.Mode.SRC_IN);
            progressViewButton.setEnabled(false);
            progressViewButton.setBackgroundResource(R.drawable.rounded_corners_disabled);
        } else {
            onHoldSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.workflow_switch_off), PorterDuff.Mode.SRC_IN);
            progressViewButton.setEnabled(true);
            progressViewButton.setBackgroundResource(R.drawable.rounded_corners);
        }
    }

    /**
     * Online, the new state is applied on screen, stored by task id in the database and sent
     * through the message, in that order. Offline, the switch is set back to its previous value
     * and nothing is stored or sent.
     */
    private void switchToggled(boolean isOnHold) {
        if (WorkflowUtils.connectionAvailable()) {
            setOnHold(isOnHold);
            DbUtil.getDbUtil().setTaskOnHold(activeMessage.getTask().getTaskID(), isOnHold);
            this.activeMessage.sendTaskOnHoldStatusString(isOnHold);
        } else {
            // revert the switch while offline
            onHoldSwitch.setChecked(!isOnHold);
            WorkflowUtils.showOfflineToast();
        }
    }


    /**
     * Binds every view field used by the redraw methods, so updateFromActiveMessage and the
     * broadcast handlers must not run before this has.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the views of the fragment first
        rootView = inflater.inflate(R.layout.alert_layout, container, false);
        // With a non-null root, the two-argument inflate attaches the layout to that root and
        // returns the root; with a null root it returns the inflated layout. showHintToast only
        // looks up the text view inside whichever comes back.
        toastLayout = inflater.inflate(R.layout.toast_layout, (ViewGroup) getActivity().findViewById(R.id.custom_toast_container));

        //Set as listener for "View Live Alerts" button.
        Button viewLiveAlerts = (Button)rootView.findViewById(R.id.live_alerts_button);
        viewLiveAlerts.setOnClickListener(this);

        menuMultipleActions = (FloatingActionsMenu) rootView.findViewById(R.id.multiple_actions_down);
        // setupFloatingStatus reads rootView and menuMultipleActions, so it must come after both
        // are set.
        setupFloatingStatus();

        // Get reference to progress button & image views
        progressContainer = rootView.findViewById(R.id.progress_container);
        progressView = (LinearLayout) rootView.findViewById(R.id.progress_view);
        progressViewSelectorButton = (ImageView) rootView.findViewById(R.id.progress_view_selector);
        // progressView and the selector both go to onClick, which tells them apart by id; the
        // button text inside gets its own listener later in setUpForWorkflow.
        progressView.setOnClickListener(this);
        progressViewSelectorButton.setOnClickListener(this);
        progressViewImage = (ImageView) rootView.findViewById(R.id.progress_view_image);
        progressViewButton = (TextView) rootView.findViewById(R.id.progress_view_button);

        // These visibilities are overridden just below: the container stays invisible until
        // setViewAppearanceForMessage shows it.
        progressContainer.setVisibility(View.VISIBLE);
        progressViewButton.setVisibility(View.VISIBLE);
        progressViewImage.setVisibility(View.GONE);

        // Get reference to other views
        playButton = (ImageButton) rootView.findViewById(R.id.play_button);
        playButton.setOnClickListener(this);

        alertTitleTv = (TextView) rootView.findViewById(R.id.alert_title);
        alertContentTv = (TextView) rootView.findViewById(R.id.alert_content);
        alertDateTv = (TextView) rootView.findViewById(R.id.alert_date);
        alertLayout = (ConstraintLayout) rootView.findViewById(R.id.alert_const_layout);
        customerLogoImgView = (ImageView) rootView.findViewById(R.id.customer_logo);

        statusTextView = (TextView) rootView.findViewById(R.id.status_text_view);

        // Set initial state
        alertTitleTv.setText("");
        alertContentTv.setText("");
        playButton.setVisibility(View.INVISIBLE);
        alertLayout.setBackgroundColor(Color.WHITE);
        // On a first creation watermarkBackground may still be null, so the logo stays empty until
        // a SetWatermarkCallback delivers one.
        customerLogoImgView.setImageDrawable(watermarkBackground);
        progressContainer.setVisibility(View.INVISIBLE);

        return rootView;
    }


    /**
     * Registration here is paired with unregistration in onStop, so broadcasts sent while the
     * fragment is stopped are not seen.
     */
    @Override
    public void onStart(){
        super.onStart();

        IntentFilter broadcastFilter = new IntentFilter();
        addBroadcastActions(broadcastFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, broadcastFilter);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The drawer is re-enabled on every resume when the host is a DrawerActivity.
        if(getActivity() instanceof DrawerActivity) {
            DrawerActivity drawerActivity = (DrawerActivity) getActivity();
            drawerActivity.setDrawerEnabled(true);
        }

        // onPause clears activeMessage, so this branch runs only when a message was set before
        // resuming, as onMessageRespondedForWorkflow does on a new instance. The message is
        // reloaded by device id so the screen shows its current stored state rather than the copy
        // passed in.
        if(activeMessage != null) {
            runningTasks.executeTask(
                    new AsyncTaskUtil.GetMessageTask(
                            new GetMessageCallback(this), runningTasks),
                    activeMessage.getDeviceMessageID()
            );
        } else {
            updateFromTopPriorityMessage();
        }
        // Set after the first resume; this class only writes it.
        firstRun = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hints are cancelled first so a pending toast does not keep showing over another screen.
        cancelHintToast();
        // Clearing the message makes the next onResume choose between a message set on a fresh
        // instance and the top-priority message, without reusing a stale copy.
        setActiveMessage(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Broadcast Receiver.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "AlertFragment: Received broadcast");
            if(intent != null && intent.getAction() != null) {
                onBroadcastReceived(this, intent);
            }
        }
    };

    /**
     * Protected so a subclass can add actions; any action added here also needs a case in
     * onBroadcastReceived, or it is logged and ignored.
     */
    protected void addBroadcastActions(IntentFilter intentFilter) {
        intentFilter.addAction("com.solletia.IMAGE_DOWNLOADED");
        intentFilter.addAction("com.solletia.MESSAGE_ADDED");
        intentFilter.addAction("com.solletia.MESSAGE_RESPONDED");
        intentFilter.addAction("com.solletia.USER_IDLE");
        intentFilter.addAction("com.solletia.MESSAGE_PLAYING_STARTED");
        intentFilter.addAction("com.solletia.MESSAGE_PLAYING_FINISHED");
        intentFilter.addAction("userStatus");
        intentFilter.addAction("com.solletia.MESSAGES_DELETED");
    }

    /**
     * USER_IDLE and MESSAGES_DELETED both just reload the top-priority message. userStatus
     * refreshes the floating icon only when a CONFIG_VALUE extra is present, and unknown actions
     * fall through the switch.
     */
    protected void onBroadcastReceived(BroadcastReceiver receiver, Intent intent) {
        String action = intent.getAction();
        if(action != null) {
            Log.d(TAG, "Broadcast Received: " + action);
            switch (action) {
                case "com.solletia.IMAGE_DOWNLOADED":
                    onBroadcastImageDownloaded(receiver, intent);
                    break;
                case "com.solletia.MESSAGE_ADDED":
                    onBroadcastMessageAdded(receiver);
                    break;
                case "com.solletia.MESSAGE_RESPONDED":
                    onBroadcastMessageResponded(receiver, intent);
                    break;
                case "com.solletia.USER_IDLE":
                    updateFromTopPriorityMessage();
                    break;
                case "com.solletia.MESSAGE_PLAYING_STARTED":
                    onBroadcastMessagePlayingStarted(receiver, intent);
                    break;
                case "com.solletia.MESSAGE_PLAYING_FINISHED":
                    onBroadcastMessagePlayingFinished(intent);
                    break;
                case "userStatus":
                    if(intent.hasExtra("CONFIG_VALUE")) {
                        refreshFloatingStatusIcon();
                    }
                    break;
                case "com.solletia.MESSAGES_DELETED":
                    updateFromTopPriorityMessage();
                    break;
            }
        }
    }

    /**
     * The top message is reloaded only when the finished message was the last one and the app is
     * idle. The play icon is then reset: with a DEVICE_MESSAGE_ID it changes only if that id
     * matches the active message, and without one the null overload resets it unconditionally.
     */
    private void onBroadcastMessagePlayingFinished(Intent intent) {
        // hasExtra and the false default give the same result when the extra is missing, so
        // wasLast is true only when the extra is present and set.
        boolean wasLast = intent.hasExtra("WAS_LAST_MESSAGE") &&
                intent.getBooleanExtra("WAS_LAST_MESSAGE", false);
        if(wasLast && AppContext.IS_IDLE) {
            updateFromTopPriorityMessage();
        }

        if(intent.hasExtra("DEVICE_MESSAGE_ID")) {
            setIsPlayingAudio(
                intent.getLongExtra("DEVICE_MESSAGE_ID", 0),
                false
            );
        } else {
            setIsPlayingAudio(null, false);
        }
    }

    /**
     * Only ids above zero are handled, so the 0 default for a missing or bad id is ignored. While
     * idle, the playing message is loaded and becomes the message on screen; otherwise just the
     * play icon changes, and only when SPEECH_PLAYING is present.
     */
    private void onBroadcastMessagePlayingStarted(
            BroadcastReceiver receiver,
            Intent intent
    ) {
        if(intent.hasExtra("DEVICE_MESSAGE_ID")) {
            // if we have a message ID, either reload the message while idle
            // or set the message play button to show if playing
            long deviceMessageID =
                    intent.getLongExtra("DEVICE_MESSAGE_ID", 0);
            if(deviceMessageID > 0) {
                if(AppContext.IS_IDLE) {
                    AsyncTaskUtil.GetMessageTask task = new AsyncTaskUtil.GetMessageTask(
                            new GetMessageCallback(this), receiver.goAsync()
                    );
                    runningTasks.executeTask(task, deviceMessageID);
                } else {
                    if(intent.hasExtra("SPEECH_PLAYING")) {
                        boolean playing = intent.getBooleanExtra("SPEECH_PLAYING", false);
                        setIsPlayingAudio(deviceMessageID, playing);
                    }
                }
            }
        }
    }

    /**
     * A device id takes precedence over a server id, and the server id switches the task to a
     * server-id lookup. If neither extra is present the task is built but never run.
     */
    private void onBroadcastMessageResponded(
            BroadcastReceiver receiver,
            Intent intent
    ) {
        Long messageID = null;
        AsyncTaskUtil.GetMessageTask task =
                new AsyncTaskUtil.GetMessageTask(
                    new MessageRespondedCallback(this), receiver.goAsync()
                );
        if(intent.hasExtra("DEVICE_MESSAGE_ID")) {
            messageID = intent.getLongExtra("DEVICE_MESSAGE_ID", 0);
        } else if(intent.hasExtra("SERVER_MESSAGE_ID")) {
            messageID = intent.getLongExtra("SERVER_MESSAGE_ID", 0);
            task.setUsingServerMessageID(true);
        }
        if(messageID != null) {
            runningTasks.executeTask(task, messageID);
        }
    }


    /**
     * The intent's server id defaults to 0 when absent and is compared with the active message,
     * which must be non-null here. Only a Cancelled or Completed status, in any letter case, pops
     * the back stack.
     */
    private void onBroadcastMessageRespondedWorkflow(Intent intent) {
        Log.d(TAG, "onBroadcastMessageRespondedWorkflow");
        long serverMessageID = intent.getLongExtra("SERVER_MESSAGE_ID", 0);

        // if match
        if(serverMessageID == activeMessage.getServerMessageID()) {
            String status = intent.getStringExtra("MESSAGE_STATUS");
            // cancelled or completed
            if ("Cancelled".equalsIgnoreCase(status) || "Completed".equalsIgnoreCase(status)) {
                fragmentManager.popBackStack();
            }
        }
    }

    /**
     * Example: with a message on screen that is not playing audio and AppContext.IS_IDLE true, the
     * top message is reloaded; while not idle, or while its audio plays, the screen keeps the
     * current message.
     */
    private void onBroadcastMessageAdded(BroadcastReceiver receiver) {
        // if there is no active alert, or it isn't playing audio while idle,
        // update the fragment from whatever the new top priority message is
        if (activeMessage == null ||
            (!activeMessage.isAudioPlaying() && AppContext.IS_IDLE)
        ){
            Log.d(TAG, "RUNNING THE TASK");
            GetTopPriorityMessageTask task =
                    new GetTopPriorityMessageTask(
                        new GetTopPriorityMessageCallback(this),
                        receiver.goAsync()
                    );
            runningTasks.executeTask(task);
        }
    }

    /**
     * Nothing happens without an active message. Any pending watermark task is cancelled first so
     * only the latest download sets the image. The ImageName extra is passed as read, even if
     * null.
     */
    private void onBroadcastImageDownloaded(
            BroadcastReceiver receiver,
            Intent intent
    ) {
        // if there is an alert displayed, check if it
        // has a watermark image attached
        if (activeMessage != null) {
            String imageName = intent.getStringExtra("ImageName");

            // cancel if already running a task that
            // sets the watermark background
            runningTasks.cancelAllTasksOfType(
                    AsyncTaskUtil.SetWatermarkBackgroundTask.class
            );

            AsyncTaskUtil.SetWatermarkBackgroundTask setBackgroundTask =
            new AsyncTaskUtil.SetWatermarkBackgroundTask(
                    customerLogoImgView, runningTasks, receiver.goAsync()
            );

            // execute task
            runningTasks.executeTask(setBackgroundTask, imageName);
        }
    }


    /**
     * Consumes the home button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true for home stops the base class from handling it.
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                //Disabled back button from drawer header
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Only stores the drawable; it is shown on the next empty-state redraw or view creation.
     */
    public void setWatermarkBackground(Drawable watermarkBackground) {
        this.watermarkBackground = watermarkBackground;
    }

    /**
     * Update the displayed alert to the top priority alert.
     */
    public void updateFromTopPriorityMessage() {
        // The null PendingResult marks a request not tied to a broadcast, so no goAsync result is
        // held while it runs.
        runningTasks.executeTask(
                new GetTopPriorityMessageTask(
                    new GetTopPriorityMessageCallback(this), runningTasks, null
                )
        );
    }

    /**
     * Views may only be touched on the main thread, so calls from other threads re-post themselves
     * through the activity and are dropped when the fragment is detached. A null message falls
     * back to loading the top-priority message.
     */
    public void setActiveAlert(Message message) {
        if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Activity activity = getActivity();
            if(activity != null) {
                activity.runOnUiThread(() -> setActiveAlert(message));
            }
        } else {
            setActiveMessage(message);
            if(activeMessage != null) {
                updateFromActiveMessage();
            } else {
                updateFromTopPriorityMessage();
            }
        }
    }


    public void setActiveMessage(Message activeMessage) {
        this.activeMessage = activeMessage;
    }

    /**
     * Updates the values of the view from the active message attribute. If there is no
     * active message set, displays 'empty' values.
     */
    public void updateFromActiveMessage() {
        // Chooses between the full message layout and the empty state; both assume onCreateView
        // has bound the views.
        if (activeMessage != null) {
            setViewAppearanceForMessage();
        } else {
            setViewAppearanceForNoMessage();
        }
    }

    /**
     * The skin is read from the database by the message priority and may be null, in which case
     * priority defaults are used. Then the colours, play button, title, responses, button text,
     * content and date are set in turn, and task messages are finally switched into workflow mode,
     * which can overwrite the title and button text set earlier.
     */
    private void setViewAppearanceForMessage() {
        DbUtil dbUtil = DbUtil.getDbUtil();
        AlertSkin alertSkin = dbUtil.getSkinForPriority(activeMessage.getPriority());

        if (progressContainer != null){
            progressContainer.setVisibility(View.VISIBLE);
        }

        setBackgroundColors(activeMessage.getPriority(), alertSkin);
        // The logo is cleared while a message is shown; the watermark returns only with the empty
        // state.
        customerLogoImgView.setImageDrawable(null);

        // message play button
        playButton.setVisibility(
                activeMessage.getAudioPath() == null ?
                        View.INVISIBLE : View.VISIBLE
        );

        if (activeMessage.isAudioPlaying()){
            Log.d(TAG, "We are playing: show STOP icon");
            playButton.setImageResource(R.drawable.ic_action_stop);
        }
        else {
            Log.d(TAG, "We are stopped: show PLAY icon");
            playButton.setImageResource(R.drawable.ic_action_play);
        }

        // set title
        if (alertSkin == null || alertSkin.getTitle().isEmpty()) {
            setAlertTitleFromPriority(activeMessage.getPriority());
        } else {
            alertTitleTv.setText(alertSkin.getTitle());
        }

        setUpResponsesForCrew(alertSkin);

        // set the button text
        if (alertSkin != null && !alertSkin.getButtonTitle().isEmpty() && responses.size() == 0) {
            progressViewButton.setText(alertSkin.getButtonTitle());
        } else if (responses.size() == 0) {
            progressViewButton.setText(R.string.sip_accept);
        }

        // set message content
        alertContentTv.setText(activeMessage.getText());
        // set timestamp
        alertDateTv.setText(dateFormat.format(activeMessage.getTimestamp()));

        // Both controls are re-enabled on every redraw, undoing the disabling done when a response
        // was sent.
        progressView.setEnabled(true);
        progressViewSelectorButton.setEnabled(true);

        // a task is accepted here and carried on in the screen of its type, with its own statuses
        if (activeMessage.getTask() != null) {
            // The response status chosen by setUpResponsesForCrew is cleared again and the
            // selector is hidden, so task messages do not use the crew response choices.
            activeMessage.setResponseStatus(null);
            progressViewSelectorButton.setVisibility(View.GONE);
            setUpForWorkflow();
            updateFromTaskData();
        }
    }

    /**
     * Reloads the response list from the database on every redraw. The first response is
     * preselected on the message and shown on the button, and the selector appears only when there
     * is a choice. Example: with three responses the button shows the first one's text and the
     * selector is visible; with one, the selector stays hidden.
     */
    private void setUpResponsesForCrew(AlertSkin alertSkin) {
        // get responses and populate the response buttons
        activeMessage.setResponseStatus(null);

        DbUtil dbUtil = DbUtil.getDbUtil();
        this.responses = dbUtil.getResponses();

        if (responses.size() > 0) {
            Pair<String, String> firstResponse = responses.get(0);
            activeMessage.setResponseStatus(firstResponse);
            progressViewButton.setText(firstResponse.second);

            if(responses.size() > 1) {
                progressViewSelectorButton.setVisibility(View.VISIBLE);
            } else {
                progressViewSelectorButton.setVisibility(View.GONE);
            }
        } else {
            progressViewSelectorButton.setVisibility(View.GONE);

            // set the button text
            if (alertSkin == null || alertSkin.getButtonTitle().isEmpty()) {
                progressViewButton.setText(R.string.sip_accept);
            } else {
                progressViewButton.setText(alertSkin.getButtonTitle());
            }
        }
    }

    /**
     * Clears the message fields, shows the stored watermark at once and then reloads it, so a
     * newer image can replace the one shown.
     */
    private void setViewAppearanceForNoMessage() {
        // set alert content etc to nothing
        alertTitleTv.setText("");
        alertContentTv.setText("");
        alertDateTv.setText("");

        if (progressContainer != null)
            progressContainer.setVisibility(View.INVISIBLE);

        playButton.setVisibility(View.INVISIBLE);
        alertLayout.setBackgroundColor(Color.WHITE);

        // set the watermark background
        customerLogoImgView.setImageDrawable(watermarkBackground);

        // cancel any currently running asynctask to set the watermark
        // background image and execute a new async task
        // to set it again
        runningTasks.cancelAllTasksOfType(
                AsyncTaskUtil.SetWatermarkBackgroundTask.class
        );
        // this is not attached to the broadcast receiver
        // so DO NOT GOASYNC()
        runningTasks.executeTask(
                new AsyncTaskUtil.SetWatermarkBackgroundTask(
                        new SetWatermarkCallback(this, customerLogoImgView), runningTasks, null
                )
        );
    }

    /**
     * equals decides whether the responded message is the one on screen; when it is, the next
     * top-priority message is loaded so the screen moves on.
     */
    public void onMessageResponded(Message message) {
        if(message != null && message.equals(activeMessage)) {
            activeMessage = message;
            updateFromTopPriorityMessage();
        }
    }

    /**
     * Maps a response to the next screen. byMe compares the responder recorded on activeMessage
     * with the current user. A missing task counts as type 0 and goes to the default branch, which
     * finishes on response 0 or 3. Example: type 1 with response 0 by another user pops the back
     * stack, while the same response by this user only re-enables the progress view.
     */
    private void onMessageRespondedForWorkflow(Message message) {
        Log.d(TAG, "onMessageRespondedForWorkflow");
        boolean shouldFinish = false; // whether or not we need to move back

        // get task but if for some reason it doesnt exist, then we finish
        Task task = activeMessage.getTask();
        int taskType = task == null ? 0 : task.getType();

        int response = message.getResponse();
        boolean byMe = activeMessage.getUserIDResponded() == CurrentUser.getCurrentInstance().getUserID();

        switch(taskType) {


            case 3:
                if (response == 0){
                    if (byMe) {
                        // treat as if clicked
                        loadTaskType3Fragment();
                    } else {
                        shouldFinish = true;
                    }
                } else if (response == 1) {
                    // show the barcode scanner
                    loadBarcodeFragment();
                    progressViewButton.setText(R.string.scan);
                    progressView.setEnabled(true);
                }
                break;
            case 1:
                // if inform, then finish
                if(response == 0) {
                    if(byMe) {
                        progressView.setEnabled(true);
                    } else {
                        shouldFinish = true;
                    }
                } else if(response == 2) {
                    shouldFinish = true;
                }
                break;
            case 2:
                // if request users, then finish
                if(response == 2) {
                    shouldFinish = true;
                } else if(response == 0) {
                    if(byMe) {
                        // treat as if clicked
                        AlertFragmentSupport af = new AlertFragmentSupport();
                        af.setActiveMessage(message);
                        // remove everything
                        Log.d(TAG, "Back Stack popped");
                        fragmentManager.popBackStack();
                        fragmentManager
                            .beginTransaction()
                            .replace(R.id.content_frame, af, String.valueOf(R.id.alertFragment))
                            .setTransition(FragmentTransaction.TRANSIT_NONE)
                            .addToBackStack(null)
                            .commit();
                    // cannot stay on screen
                    } else {
                        shouldFinish = true;
                    }
                }
                break;
            default:
                // Example: a message without a task and response 3 sets shouldFinish and the back
                // stack is popped below.
                shouldFinish = response == 0 || response == 3;
        }

        if(shouldFinish) {
            Log.d(TAG, "Back Stack popped");
            fragmentManager.popBackStack();
        }
    }




    /**
     * Priorities outside 1 to 4 leave the title text unchanged.
     */
    private void setAlertTitleFromPriority(int priority) {
        switch (priority) {
            case 1:
                alertTitleTv.setText(R.string.call_emergency);
                break;
            case 2:
                alertTitleTv.setText(R.string.assistance_alert);
                break;
            case 3:
                alertTitleTv.setText(R.string.call_alert);
                break;
            case 4:
                alertTitleTv.setText(R.string.low_priority);
                break;
        }
    }



    /**
     * Replaces the title with the message text and shows a status line of the status text plus a
     * short date. The date is the creation timestamp while the status is below zero and the
     * last-updated timestamp otherwise, so status -1 shows the creation time and status 1 the
     * update time. Then the button is set for task types 1, 2 and 3; other types keep their
     * earlier labels.
     */
    private void updateFromTaskData () {
        Task task = activeMessage.getTask();
        alertTitleTv.setText(activeMessage.getText());

        // update status text
        if(statusTextView != null) {
            statusTextView.setVisibility(View.VISIBLE);

            int taskStatus = task.getStatus();

            long timestamp = activeMessage.getTimestamp();
            // if the task exists in the server, use updated timestamp instead
            if(taskStatus >= 0) {
                timestamp = activeMessage.getTimestampLastUpdated();
            }
            String status_text_view = com.solletia.model.Status.getLocaleStrFromStatus(taskStatus) + " " +  Util.getShortDate(timestamp, false);

            statusTextView.setText(status_text_view);
        }

        // setup UI basing on the task type
        if(task != null) {
            switch (task.getType()) {
                case 3: // go to location
                    // For type 3, status 1 shows the rescan hint below the progress view and
                    // status 2 leaves this screen by popping the back stack; other statuses change
                    // nothing here.
                    switch (task.getStatus()) {
                        case -1:
                            progressViewButton.setText(R.string.sip_accept);
                            break;
                        case 1:
                            progressViewButton.setText(R.string.scan);
                            progressView.setEnabled(true);
                            progressViewImage.setVisibility(View.VISIBLE);

                            // The hint text is set on the shared toast layout before each show,
                            // because that layout is reused.
                            TextView hintToastText = toastLayout.findViewById(R.id.text);
                            hintToastText.setText(R.string.press_to_rescan);

                            showHintToast(toastLayout, progressView, getActivity().getWindow());
                            break;
                        case 2:
                            Log.d(TAG, "Back Stack popped");
                            fragmentManager.popBackStack();
                            break;
                    }
                    break;
                case 2: // request users
                    switch (task.getStatus()) {
                        case -1:
                            progressViewButton.setText(R.string.sip_accept);
                            break;
                        case 0:
                            progressViewButton.setText(R.string.complete);
                            break;
                        case 1:
                            progressViewButton.setText(R.string.complete);
                            break;
                    }
                    break;
                case 1: // inform
                    progressViewButton.setText(R.string.complete);

                    // onClick checks only the id and identity of the view, not whether it is
                    // enabled, so calling it directly after disabling still runs
                    // onClickProgressView and sends the response when logged in.
                    if (task.getStatus() == -1) { //animate progressView
                        progressView.setEnabled(false);
                        onClick(progressView);
                    } else {
                        progressView.setEnabled(true);
                    }
                    break;

            }
        }
    }

    /**
     * Colours are chosen in three layers: general defaults, then background and button colours by
     * priority 1 to 4, then any skin value that is not 99. Example: a priority 2 alert whose skin
     * has titleColour 99 and a real background colour gets the skin background, the high-priority
     * button colour and the default black title.
     */
    private void setBackgroundColors(int alertPriority, AlertSkin skin) {
        // Shown here for every message; setViewAppearanceForMessage hides it again when there is
        // no audio path.
        playButton.setVisibility(View.VISIBLE);

        int backgroundColor, titleColor, buttonTitleColor, buttonBackgroundColor, contentColor;

        backgroundColor = ContextCompat.getColor(getContext(), R.color.normal_priority_alert_bg);
        titleColor = ContextCompat.getColor(getContext(), R.color.material_black);
        buttonTitleColor = ContextCompat.getColor(getContext(), R.color.material_black);
        buttonBackgroundColor = ContextCompat.getColor(getContext(), R.color.normal_priority_alert_button_bg);
        contentColor = ContextCompat.getColor(getContext(), R.color.material_black);

        // set default colours based off the priority
        switch (alertPriority) {
            case 1:
                backgroundColor = ContextCompat.getColor(getContext(), R.color.emergency_priority_alert_bg);
                buttonBackgroundColor = ContextCompat.getColor(getContext(), R.color.emergency_priority_alert_button_bg);
                break;
            case 2:
                backgroundColor = ContextCompat.getColor(getContext(), R.color.high_priority_alert_bg);
                buttonBackgroundColor = ContextCompat.getColor(getContext(), R.color.high_priority_alert_button_bg);
                break;
            case 3:
                backgroundColor = ContextCompat.getColor(getContext(), R.color.normal_priority_alert_bg);
                buttonBackgroundColor = ContextCompat.getColor(getContext(), R.color.normal_priority_alert_button_bg);
                break;
            case 4:
                backgroundColor = ContextCompat.getColor(getContext(), R.color.low_priority_alert_bg);
                buttonBackgroundColor = ContextCompat.getColor(getContext(), R.color.low_priority_alert_button_bg);
                break;
        }

        // check for overriding colours
        if (skin != null) {
            if (skin.getBackgroundColour() != 99) {
                backgroundColor = skin.getBackgroundColour();
            }
            if (skin.getTitleColour() != 99) {
                titleColor = skin.getTitleColour();
            }
            if (skin.getButtonTitleColour() != 99) {
                buttonTitleColor = skin.getButtonTitleColour();
            }
            if (skin.getButtonBackgroundColour() != 99) {
                buttonBackgroundColor = skin.getButtonBackgroundColour();
            }
            if (skin.getContentColor() != 99) {
                contentColor = skin.getContentColor();
            }
        }

        // create the alpha-ed colours
        int buttonTitleAlphaColor = ColorUtils.setAlphaComponent(buttonTitleColor, 70);
        int buttonBackgroundAlphaColor = ColorUtils.setAlphaComponent(buttonBackgroundColor, 70);

        // set the colours
        alertLayout.setBackgroundColor(backgroundColor);

        alertTitleTv.setTextColor(titleColor);

        // set alpha versions on buttons
        ColorStateList textColorStates = new ColorStateList(
                new int[][] {new int[] { android.R.attr.state_enabled }, new int[] { -android.R.attr.state_enabled } },
                new int[] {buttonTitleColor, buttonTitleAlphaColor}
        );
        progressViewButton.setTextColor(textColorStates);
        progressViewSelectorButton.setImageTintList(textColorStates);
        progressViewSelectorButton.setImageTintMode(PorterDuff.Mode.SRC_IN);


        ColorStateList buttonBGColorStates = new ColorStateList(
                new int[][] {new int[] { android.R.attr.state_enabled }, new int[] { -android.R.attr.state_enabled } },
                new int[] {buttonBackgroundColor, buttonBackgroundAlphaColor}
        );
        progressView.setBackgroundTintList(buttonBGColorStates);
        progressViewSelectorButton.setBackgroundTintList(buttonBGColorStates);

        playButton.setBackgroundColor(buttonBackgroundColor);

        alertContentTv.setTextColor(contentColor);
        alertDateTv.setTextColor(contentColor);
    }

    /**
     * Dispatches by view id; progress_view also has to be this fragment's own progressView
     * instance before it counts as a response.
     */
    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick " + view.getId());

        if (view.getId() == R.id.progress_view) {
            if (view == progressView) {
                onClickProgressView();
            }
        } else if (view.getId() == R.id.play_button) {
            onClickPlayButton();
        }
        //View live alerts button.
        else if (view.getId() == R.id.live_alerts_button){
            onClickLiveAlerts();
        } else if (view.getId() == R.id.progress_view_selector){
            onClickResponseSelector();
        }
    }

    /**
     * Sends response 0 only when ServiceSMAP reports LOGGED_IN; otherwise a toast is shown and
     * nothing changes. Both controls are disabled first so a second tap cannot respond twice;
     * setViewAppearanceForMessage enables them again on the next redraw. Nothing happens without
     * an active message.
     */
    private void onClickProgressView() { // User responded to alert
        Log.d(TAG, "onClickProgressView");

        if (activeMessage != null) {
            if(ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN) {
                progressView.setEnabled(false);
                progressViewSelectorButton.setEnabled(false);
                // setRead and setResponse run off the main thread. The message is copied into a
                // local first, so the lambda uses the message that was tapped.
                Message respondingMessage = activeMessage;
                new Thread(() -> {
                    respondingMessage.setRead(true, true, true);

                    //CREW always just 'accept'
                    int status = 0;
                    respondingMessage.setResponse(status, true);

                }).start();

            } else {
                // The toast is built on MainActivity.getInstance rather than on this fragment's
                // context.
                Toast.makeText(MainActivity.getInstance(), R.string.response_while_offline, Toast.LENGTH_LONG).show();
            }
        }
    }




    /**
     * The playing state is read on the worker thread. If audio was playing, it is stopped and the
     * queue goes on; otherwise other audio is stopped and this message's speech is played. When
     * the speech ends, or fails with IOException, the same cleanup resets the volume, flags and
     * icon, removes the message from the play queue and resumes the queue. setIsPlayingAudio posts
     * itself to the main thread, so it can be called from here.
     */
    private void onClickPlayButton() { // User played audio
        Log.d(TAG, "onClickPlayButton");
        // The message is captured before the thread starts so later changes to activeMessage do
        // not affect this playback.
        Message playingMessage = activeMessage;
        //Put this on a new thread.
        new Thread(() -> {
            // speech isn't playing? could have been playing
            // but now finished. check again
            boolean playMessageAfterStopping = playingMessage.isAudioPlaying();
            // The local names record what the positional flags passed to stopPlayingMessageAudio
            // mean: stop the audio, keep text speech and keep the message in the queue.
            boolean stopAudio = true;
            boolean stopTextSpeech = false;
            boolean removeFromQueue = false;

            // stop the playing message audio
            ServiceSMAP.getService().stopPlayingMessageAudio(
                    playingMessage,
                    stopAudio,
                    stopTextSpeech,
                    removeFromQueue
            );


            if(playMessageAfterStopping) {
                // check the queue and play alerts that might be waiting
                ServiceSMAP.getService().playQueuedMessages();
            } else {
                ServiceSMAP.getService().stopPlayingAudio(
                        false, true
                );

                // play speech, then continue with the queue once it finishes
                try {
                    ServiceSMAP.getService().playMessageSpeech(playingMessage,
                        mediaPlayer -> {
                            ServiceSMAP.getService().setVolumeToCurrentVolume();
                            playingMessage.setIsAudioPlaying(false, true, true);
                            setIsPlayingAudio(playingMessage, false);
                            ServiceSMAP.getService().removeMessageFromPlayQueue(playingMessage);
                            ServiceSMAP.getService().playQueuedMessages();
                        }
                    );
                } catch (IOException ex) {
                    ServiceSMAP.getService().setVolumeToCurrentVolume();
                    playingMessage.setIsAudioPlaying(false, true, true);
                    setIsPlayingAudio(playingMessage, false);

                    ServiceSMAP.getService().removeMessageFromPlayQueue(playingMessage);
                    ServiceSMAP.getService().playQueuedMessages();
                }
            }
        }).start();
    }





    /**
     * An existing fragment with the messages tag is reused; a new one has firstRun set to false
     * before it is shown. The replace goes on the back stack, so back returns here.
     */
    private void onClickLiveAlerts() {
        Log.d(TAG, "onClickLiveAlerts");
        //Navigate to the message fragment, if necessary - we may already be on it.
        Fragment messages = fragmentManager.findFragmentByTag(String.valueOf(R.id.messagesFragment));
        if (messages == null) {
            messages = new InboxMessagesFragment();
            ((InboxMessagesFragment) messages).firstRun = false;
        }
        fragmentManager.beginTransaction()
            .replace(R.id.content_frame, messages, String.valueOf(R.id.messagesFragment))
            .addToBackStack(null)
            .commit();
    }



    /**
     * The labels are built from responses in list order, so a position tapped in the dialog maps
     * to the same index through getPairAtPosition. Picking a response only stores it on the
     * message and relabels the button; nothing is sent until the progress view is tapped.
     */
    private void onClickResponseSelector() {
        Log.d(TAG, "onClickResponseSelector");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose Response");
        List<String> responseStrings = new ArrayList<>();

        for (Pair<String, String> pair : responses) {
            responseStrings.add(pair.second);
        }

        PairListAdapter adapter = new PairListAdapter(getActivity(), responseStrings, responses);

        builder.setAdapter(
                adapter,
                (dialog, id) -> {
                    // get the response
                    Pair<String,String> pair = adapter.getPairAtPosition(id);
                    activeMessage.setResponseStatus(pair);
                    // update the button
                    progressViewButton.setText(pair.second);
                }
        );

        builder.show();
    }

    /**
     * Returns whether CAMERA is granted right now. When it is not, the permission is requested
     * with request code 0 and a denial toast is shown, and the method still returns false;
     * granting it later does not resume the caller.
     */
    private boolean checkCameraPermission() {
        boolean isGranted = ContextCompat.checkSelfPermission(
                AppContext.getAppContext(), Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED;

        if(!isGranted) {
            ActivityCompat.requestPermissions(MainActivity.getInstance(),
                    new String[]{
                        Manifest.permission.CAMERA
                    },
                    0
            );
            Toast.makeText(MainActivity.getInstance(), R.string.permission_denied_camera, Toast.LENGTH_SHORT).show();
        }

        return isGranted;
    }

    /**
     * Opens the barcode screen only when the camera permission is already granted. An existing
     * tagged instance is reused but still gets the current message.
     */
    private void loadBarcodeFragment() {
        Log.d(TAG, "loadBarcodeFragment");
        if(checkCameraPermission()) {
            BarcodeFragment fragment = (BarcodeFragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.barcodeFragment));
            if(fragment == null) {
                fragment = new BarcodeFragment();
            }
            // if we have a fragment, we will still have to update the active message
            fragment.setActiveMessage(activeMessage);
            fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, fragment, String.valueOf(R.id.barcodeFragment))
                .addToBackStack(null)
                .commit();
        }
    }

    /**
     * Always builds a new screen for the current message, even if one with this tag already
     * exists.
     */
    public void loadTaskType3Fragment() {
        Log.d(TAG, "loadTaskType3Fragment");
        TaskType3Fragment fragment =
                (TaskType3Fragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.taskType3Fragment));

        // An existing instance is removed in its own transaction so only one copy carries the tag.
        // Like the barcode and live alerts screens, these task screens go on the back stack, so a
        // finished task returns to this screen.
        if (fragment != null) { // remove if already exists; no copies
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(fragment).commit();
        }

        fragment = new TaskType3Fragment();
        fragment.setActiveMessage(activeMessage);

        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, fragment, String.valueOf(R.id.taskType3Fragment))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Same steps as loadTaskType3Fragment, using the type 6 fragment and tag.
     */
    public void loadTaskType6Fragment() {
        Log.d(TAG, "loadTaskType6Fragment");
        TaskType6Fragment fragment =
                (TaskType6Fragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.taskType6Fragment));

        if (fragment != null) { // remove if already exists; no copies
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(fragment).commit();
        }

        fragment = new TaskType6Fragment();
        fragment.setActiveMessage(activeMessage);

        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, fragment, String.valueOf(R.id.taskType6Fragment))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Same steps as loadTaskType3Fragment, using the type 7 fragment and tag.
     */
    public void loadTaskType7Fragment() {
        Log.d(TAG, "loadTaskType7Fragment");
        TaskType7Fragment fragment =
                (TaskType7Fragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.taskType7Fragment));

        if (fragment != null) { // remove if already exists; no copies
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(fragment).commit();
        }

        fragment = new TaskType7Fragment();
        fragment.setActiveMessage(activeMessage);

        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, fragment, String.valueOf(R.id.taskType7Fragment))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Updates the play button icon if the given message is the active one
     * @param message the message whose audio state changed
     * @param isPlaying whether its audio is playing
     */
    public void setIsPlayingAudio(Message message, boolean isPlaying){
        // Calls from other threads re-post through the activity and are dropped when it is
        // detached.
        if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Activity activity = getActivity();
            if(activity != null) {
                activity.runOnUiThread(() -> setIsPlayingAudio(message, isPlaying));
            }
        } else {
            // A matching message sets the stop or play icon. A non-matching message changes
            // nothing. A null message, or no active message, resets the icon to play.
            if (activeMessage != null && message != null){
                if (activeMessage.equals(message)) {
                    if (isPlaying){
                        Log.d(TAG, "We are playing: show STOP icon");
                        playButton.setImageResource(R.drawable.ic_action_stop);
                    }
                    else{
                        Log.d(TAG, "We are not playing: show PLAY icon");
                        playButton.setImageResource(R.drawable.ic_action_play);
                    }
                }
            } else{
                Log.d(TAG, "We are not playing: show PLAY icon");
                playButton.setImageResource(R.drawable.ic_action_play);
            }
        }
    }

    /**
     * Matches by device id instead of by message. Like the Message overload, it runs on the main
     * thread and falls back to the play icon when there is no active message.
     */
    public void setIsPlayingAudio(long deviceMessageID, boolean isPlaying){
        Log.d(TAG, "setIsPlayingAudio");
        if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Activity activity = getActivity();
            if(activity != null) {
                activity.runOnUiThread(() -> setIsPlayingAudio(deviceMessageID, isPlaying));
            }
        } else {
            // An id of 0, the default used when the extra is missing or bad, passes this check and
            // matches only an active message whose device id is 0; a negative id resets the icon
            // to play.
            if (activeMessage != null && deviceMessageID >= 0){
                if (activeMessage.getDeviceMessageID() == deviceMessageID) {
                    if (isPlaying){
                        Log.d(TAG, "We are playing: show STOP icon");
                        playButton.setImageResource(R.drawable.ic_action_stop);
                    }
                    else{
                        Log.d(TAG, "We are not playing: show PLAY icon");
                        playButton.setImageResource(R.drawable.ic_action_play);
                    }
                }
            } else{
                Log.d(TAG, "We are not playing: show PLAY icon");
                playButton.setImageResource(R.drawable.ic_action_play);
            }
        }
    }

    /**
     * Custom Toasts, formatted according to the screen
     * @param toastLayout  the toast to be inflated (if necessary) and displayed
     * @param target the View to aim the message to
     * @param window the window instance we are currently using
     */
    private void showHintToast(View toastLayout, View target, Window window) {
        Log.d(TAG, "showHintToast");
        // A toast can only be placed once the layout is on screen. Until then, a one-shot layout
        // listener removes itself and calls this method again after the next layout pass.
        if (rootView.isShown() ) {
            cancelHintToast();

            //Produce the Toast, using the given view as a base.
            hintToast = new Toast(MainActivity.getInstance());
            hintToast.setView(toastLayout);

            //Find out where on-screen this view is
            Rect rect = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);

            int[] location = new int[2];
            target.getLocationInWindow(location);
            // y is the target's top inside the visible frame. Example: target at window y 400,
            // frame top 60 and target height 120 give 340, then 460 px from the top after the
            // height is added below, so the hint sits just under the target.
            int y = location[1] - rect.top;

            //Find the size of the screen.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int displayWidth = displayMetrics.widthPixels;
            int displayHeight = displayMetrics.heightPixels;

            //Measure the Toast against the screen size.
            final int measureWidth = View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.UNSPECIFIED);
            final int measureHeight = View.MeasureSpec.makeMeasureSpec(displayHeight, View.MeasureSpec.UNSPECIFIED);
            hintToast.getView().measure(measureWidth, measureHeight);

            // place the toast just below the target view
            y = y + target.getHeight();

            hintToast.setGravity(Gravity.TOP, 0, y);

            //Keep re-showing the Toast for five seconds.
            hintToastTimer = new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                    hintToast.show();
                }
                public void onFinish() {
                    hintToast.cancel();
                    hintToast = null;
                    hintToastTimer = null;
                }
            }.start();
        } else if (rootView.isShown() == false) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    showHintToast(toastLayout, target, window);
                }
            });
        }
    }

    /**
     * Cancels all running Hint Toasts.
     */
    private void cancelHintToast() {
        // Called before each new hint and in onPause so timers never pile up; clearing both fields
        // lets showHintToast start fresh.
        if (hintToast != null) {
            hintToast.cancel();
            hintToast = null;
        }
        if (hintToastTimer != null) {
            hintToastTimer.cancel();
            hintToastTimer = null;
        }
    }

    /**
     * Sets up the floating status
     */
    private void setupFloatingStatus() {

        refreshFloatingStatusIcon();
        ((FloatingActionButton) rootView.findViewById(R.id.button_online)).setOnClickListener(view -> onStatusButtonClick(2, false));

        ((FloatingActionButton) rootView.findViewById(R.id.button_busy)).setOnClickListener(view -> onStatusButtonClick(3, false));

        ((FloatingActionButton) rootView.findViewById(R.id.button_night)).setOnClickListener(view -> {
            onStatusButtonClick(2, true);
        });

        // The list is loaded once when the view is created; onClickStatusOther builds its dialog
        // from this copy.
        availabilities  = DbUtil.getDbUtil().getAvailabilities();

        if (availabilities.size() > 0) {
            ((FloatingActionButton) rootView.findViewById(R.id.button_other)).setOnClickListener(view -> onClickStatusOther());
        }
    }

    /**
     * Opens custom statuses
     */
    private void onClickStatusOther() {
        Log.d("TestZ", "we had a click other");

        // collapseImmediately closes the menu before the dialog opens.
        menuMultipleActions.collapseImmediately();
        List<String> availabilityStrings = new ArrayList<>();

        for (Pair<String, String> pair : availabilities) {
            availabilityStrings.add(pair.second);
        }

        PairListAdapter adapter = new PairListAdapter(getActivity(), availabilityStrings, availabilities);

        AlertDialog dialog = configureCustomStatusesSelectionDialog(adapter);

        dialog.show();
    }

    /**
     * Pops up a custom status dialog
     *
     * @return the configured AlertDialog
     */
    private AlertDialog configureCustomStatusesSelectionDialog(PairListAdapter adapter) {

        Log.d(TAG, "configureCustomStatusesSelectionDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.status_dialog);


        builder.setAdapter(
                adapter,
                (dialog, id) -> {
                    // get the selected status
                    Pair<String,String> pair = adapter.getPairAtPosition(id);

                    menuMultipleActions.mAddButton.setIcon(R.drawable.absentbig);
                    TCPConnectionManager.getTcpManager().sendMsg_publishEvent(pair.first, pair.second, true);

                    DbUtil.getDbUtil().setConfig("currentAvailabilityIsOther", "true");
                }
        );

        return builder.create();
    }

    /**
     * Sends the new status, publishes a matching duty event for statuses 3 and 2, and stores the
     * night flag while clearing the other-availability flag. Example: the night button passes
     * status 2 with the flag set, shows the icon for 7, publishes "203" "On Duty" and stores
     * nightMode as true.
     */
    private void onStatusButtonClick(int status, boolean nightModeEnabled) {

        Log.d(TAG, "onStatusButtonClick");

        int newStatusIcon;
        if (nightModeEnabled) {
            newStatusIcon = getDrawableForStatus(7);
        } else {
            newStatusIcon = getDrawableForStatus(status);
        }

        menuMultipleActions.mAddButton.setIcon(newStatusIcon);
        menuMultipleActions.collapse();

        TCPConnectionManager.getTcpManager().sendMsg_changeStatus(status);

        if (status == 3)
            TCPConnectionManager.getTcpManager().sendMsg_publishEvent("204", "Off Duty", true);
        else if (status == 2)
            TCPConnectionManager.getTcpManager().sendMsg_publishEvent("203", "On Duty", true);

        DbUtil.getDbUtil().setConfig("nightMode", Boolean.toString(nightModeEnabled));
        DbUtil.getDbUtil().setConfig("currentAvailabilityIsOther", "false");
    }

    /**
     * Updates floating status icon
     */
    private void refreshFloatingStatusIcon() {
        Log.d(TAG, "current status "+ CurrentUser.getCurrentInstance().getCurrentStatus());

        if(DbUtil.getDbUtil().getBoolConfig("nightMode")) {
            menuMultipleActions.mAddButton.setIcon(R.drawable.night_big);
        } else if(DbUtil.getDbUtil().getBoolConfig("currentAvailabilityIsOther")) {
            menuMultipleActions.mAddButton.setIcon(R.drawable.absentbig);
        } else if(CurrentUser.getCurrentInstance().getCurrentStatus() == 3) {
            Log.d(TAG, "changing status to busy");
            menuMultipleActions.mAddButton.setIcon(R.drawable.busybig);
        } else if(CurrentUser.getCurrentInstance().getCurrentStatus() == 2 || CurrentUser.getCurrentInstance().getCurrentStatus() == 1){
            menuMultipleActions.mAddButton.setIcon(R.drawable.onlinebig);
        }
    }

    /**
     * The snackbar stays until its action is used or it is dismissed; the yellow background and
     * black action text come from here, not from the theme.
     */
    private void showSnackbar(int message_id, int actionText_id, View.OnClickListener listener){
        final Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(message_id), Snackbar.LENGTH_INDEFINITE).setAction(getString(actionText_id), listener);

        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.YELLOW);
        snackbar.setActionTextColor(Color.BLACK);

        snackbar.show();

    }


    /**
     * Any status other than 2, 3 or 7 maps to the absent icon.
     */
    private int getDrawableForStatus(int status){
        switch (status){
            case 2:
                return R.drawable.onlinebig;
            case 3:
                return R.drawable.busybig;
            case 7:
                return R.drawable.night_big;
            default:
                return R.drawable.absentbig;
        }
    }

    /**
     * Shows strings but hands back the Pair at the same index, so callers must build strings from
     * pairList in the same order; both dialogs here do.
     */
    private static class PairListAdapter extends ArrayAdapter<String> {
        private final ArrayList<Pair<String,String>> pairList;

        public PairListAdapter(
                Context context, List<String> strings,
                ArrayList<Pair<String,String>> pairList
        ) {
            super(context, android.R.layout.select_dialog_item, strings);
            this.pairList = pairList;
        }

        public Pair<String, String> getPairAtPosition(int position){
            return pairList.get(position);
        }
    }
}
