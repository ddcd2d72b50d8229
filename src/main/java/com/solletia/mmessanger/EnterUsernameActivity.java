/*
 * Starts account recovery for a typed username and sends the user to the matching verification
 * screen. If there is no service or no created session, sendAccountRecovery starts the service and
 * connects instead of sending; the isWaiting flag tells the broadcast receiver to resend once a
 * SESSION_CREATED state arrives. The receiver handles three local broadcast actions, and it is
 * registered only between onStart and onStop. A success response leads to the code-sent dialog for
 * a single contact method or to device selection for several, and failures become error dialogs.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.ContactMethod;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.util.ArrayList;

public class EnterUsernameActivity extends AppCompatActivity {

    private EditText username;
    private ConstraintLayout loadingLayout;

    private final String TAG = "EnterUsernameActivity";

    /**
     * Set when a request is sent or a connection is pending, and cleared by any response, a resend
     * after session creation or a closed connection.
     */
    private boolean isWaiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_username);
        username = findViewById(R.id.username);
        Button submit_button = findViewById(R.id.submit_button);
        submit_button.setOnClickListener(view -> submitOnClick());

        loadingLayout = findViewById(R.id.loading_layout);
        setUpCustomerLogo();
    }

    private void setUpCustomerLogo() {
        ImageView mCustomerLogo = findViewById(R.id.customer_logo);
        String customerLogo = DbUtil.getDbUtil().getStringConfig("customerLogo");
        // The config value names a drawable resource; a null or empty value clears the logo.
        if (customerLogo != null && !customerLogo.equals("")) {
            mCustomerLogo.setImageDrawable(Util.getDrawableByName(this, customerLogo));
        } else {
            mCustomerLogo.setImageDrawable(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solletia.ACCOUNT_RECOVERY_RESPONSE");
        intentFilter.addAction("com.solletia.SESSION_STATE");
        intentFilter.addAction("com.solletia.CONNECTION_EVENT");
        // Registered in onStart and removed in onStop, so broadcasts that arrive while the
        // activity is stopped are not seen.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            if (intent.getAction() != null && intent.getAction().equals("com.solletia.ACCOUNT_RECOVERY_RESPONSE")) {
                // Only status 12 takes the success path; a missing extra gives -1 and is handled
                // as a failure.
                int responseCode = intent.getIntExtra("LoginResponseStatus", -1);
                isWaiting = false;
                if (responseCode == 12) {
                    String flowId = intent.getStringExtra("flowId");
                    ArrayList contactMethods = intent.getExtras().getParcelableArrayList("contactMethods");
                    hideLoadingSpinner();
                    onSuccessfulResponse(flowId, contactMethods);
                } else {
                    // A missing error code gives -1, which onFailedResponse shows as the generic
                    // error.
                    int code = intent.getIntExtra("error", -1);
                    hideLoadingSpinner();
                    onFailedResponse(code);
                }
            }

            if (intent.getAction() != null && intent.getAction().equals("com.solletia.SESSION_STATE")) {
                int stateCode = intent.getIntExtra("code", -2);
                Log.d(TAG, "Broadcast session state:: code: " + stateCode);
                // A session event resends the request only while one is pending. isWaiting is
                // cleared after the resend, so a later SESSION_CREATED broadcast does not send it
                // again.
                if (isWaiting) {
                    if (stateCode == ServiceSMAP.SessionState.SESSION_CREATED.code) {
                        sendAccountRecovery();
                        isWaiting = false;
                        hideLoadingSpinner();
                    }
                }

            }

            if (intent.getAction() != null && intent.getAction().equals("com.solletia.CONNECTION_EVENT")) {
                int event = intent.getIntExtra("code", -4);
                Log.d(TAG, "Broadcast connection event:: code: " + event);
                // A closed connection ends the wait and hides the spinner so the user can submit
                // again.
                if (event == ServiceSMAP.ConnectionEvent.CONNECTION_CLOSED.code) {
                    isWaiting = false;
                    hideLoadingSpinner();
                }
            }
        }
    };


    private void onFailedResponse(int status) {
        Log.d(TAG, "onFailedResponse " + status);
        // Codes 3, 7, 15, 24 and 1 each have their own message, and any other code gets a generic
        // error dialog.
        switch (status) {
            case 3:
                showErrorDialog(R.string.confirm, R.string.invalid_username);
                break;
            case 7:
                showErrorDialog(R.string.account_locked, R.string.account_has_been_locked);
                break;
            case 15:
                showErrorDialog(R.string.confirm, R.string.account_suspended);
                break;
            case 24:
                showErrorDialog(R.string.confirm, R.string.no_devices);
                break;
            case 1:
                showErrorDialog(R.string.confirm, R.string.error_invalid_device);
                break;
            default:
                showErrorDialog(R.string.error, R.string.something_went_wrong);
        }
    }

    private void showErrorDialog(int title, int message) {
        // Not cancelable, so the OK button is the only way to dismiss it.
        AlertDialog alertDialog = new AlertDialog.Builder(EnterUsernameActivity.this).setCancelable(false).setTitle(getString(title))
                .setMessage(getString(message))
                .setPositiveButton(getString(R.string.OK), null)
                .create();
        alertDialog.show();
    }


    public void showSelectDeviceDialog(String flowId, ArrayList<ContactMethod> contactMethods) {
        AlertDialog alertDialog = new AlertDialog.Builder(EnterUsernameActivity.this).setCancelable(false).setTitle(getString(R.string.confirm))
                .setMessage(getString(R.string.select_two_factor))
                .setPositiveButton(getString(R.string.OK), (dialog, which) -> openDeviceSelection(flowId, contactMethods))
                .create();
        alertDialog.show();
    }


    public void showCodeSentDialog(String flowId, String subscriber) {
        AlertDialog alertDialog = new AlertDialog.Builder(EnterUsernameActivity.this).setCancelable(false).setTitle(getString(R.string.confirm))
                .setMessage(String.format(getString(R.string.verification_code_sent), subscriber))
                .setPositiveButton(getString(R.string.OK), (dialog, which) -> openCodeVerificationScreen(flowId))
                .create();
        alertDialog.show();
    }

    /**
     * The contact methods are passed in a Bundle as a parcelable list, and this activity finishes
     * so the flow continues in the device selection screen.
     */
    private void openDeviceSelection(String flowId, ArrayList<ContactMethod> contactMethods) {
        Intent deviceSelectionIntent = new Intent(EnterUsernameActivity.this, VerificationDevicesActivity.class);
        deviceSelectionIntent.putExtra("flowId", flowId);
        Bundle args = new Bundle();
        args.putParcelableArrayList("contactMethods", contactMethods);
        deviceSelectionIntent.putExtras(args);
        startActivity(deviceSelectionIntent);
        finish();
    }


    private void openCodeVerificationScreen(String flowId) {
        Intent verificationScreenIntent = new Intent(EnterUsernameActivity.this, VerificationActivity.class);
        verificationScreenIntent.putExtra("flowId", flowId);
        startActivity(verificationScreenIntent);
        finish();
    }

    private void onSuccessfulResponse(String flowId, ArrayList<ContactMethod> contactMethods) {
        Log.d(TAG, "onSuccessfulResponse " + flowId + " " + contactMethods.toString());
        // An empty list matches neither branch, so nothing further happens; the spinner was
        // already hidden by the receiver.
        if (contactMethods.size() == 1) {
            DbUtil.getDbUtil().setConfigForTwoFactorAuthentication("accountRecovery_enterVerification");
            showCodeSentDialog(flowId, contactMethods.get(0).getName());
        } else if (contactMethods.size() > 1) {
            DbUtil.getDbUtil().setConfig("TwoFactorState", "accountRecovery_selectDevice");
            showSelectDeviceDialog(flowId, contactMethods);
        }
    }

    private void submitOnClick() {
        Log.d(TAG, "submitOnClick");
        // Whitespace-only input counts as empty and shows an error on the field instead of
        // sending.
        if (username.getText().toString().trim().length() > 0) {
            sendAccountRecovery();
        } else {
            username.setError(getString(R.string.username_empty));
        }
    }


    private void sendAccountRecovery() {
        Log.d(TAG, "sendAccountRecovery");
        // The flag and spinner are set on the calling thread before the background work starts, so
        // a broadcast that arrives quickly still sees isWaiting as true.
        isWaiting = true;
        showLoadingSpinner();
        new Thread(() -> {
            // With no service or no created session, the request is not sent here. The service is
            // started and a connection is made, and the receiver sends the request again when
            // SESSION_CREATED arrives.
            if (ServiceSMAP.getService() == null || ServiceSMAP.getService().getSessionState() != ServiceSMAP.SessionState.SESSION_CREATED) {
                MainActivity.isTryingToConnect = true;
                ServiceSMAP.setLoginState(ServiceSMAP.LoginState.NOT_CONNECTED);
                MainActivity.getInstance().startServiceIfNotRunning();
                MainActivity.getInstance().connectToServer();
            } else {
                // The two-factor state and the trimmed username are stored before the request is
                // sent.
                DbUtil.getDbUtil().setConfigForTwoFactorAuthentication("accountRecovery_enterUsername");
                DbUtil.getDbUtil().setConfig("userNameA", username.getText().toString().trim());
                TCPConnectionManager.getTcpManager().sendAccountRecoveryRequest(username.getText().toString().trim());
            }
        }).start();
    }


    public void showLoadingSpinner() {
        Log.d(TAG, "showLoadingSpinner");
        loadingLayout.setVisibility(View.VISIBLE);
        // Giving the overlay a click listener makes it clickable, so it consumes taps meant for
        // the views beneath it while a request is pending.
        loadingLayout.setOnClickListener(view -> {
            Log.d(TAG, "click click");

        });
    }

    public void hideLoadingSpinner() {
        Log.d(TAG, "hideLoadingSpinner");
        loadingLayout.setVisibility(View.GONE);
    }

}
