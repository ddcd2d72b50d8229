/*
 * Lets the user pick which contact method receives a verification code during account recovery,
 * and requests that code. The methods come from the "contactMethods" extra or, when that list is
 * empty, from the "ContactMethods" config. The spinner stores the chosen entry in selected.
 * Submitting sends the request, or triggers a reconnect when no session exists and replays the
 * send once the session is created. On success it stores accountRecovery_enterVerification, shows
 * a dialog, then opens VerificationActivity with the flow id and chosen method and finishes
 * itself.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.ContactMethod;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerificationDevicesActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "VerificationDevicesAct";

    /**
     * Backing list for the spinner adapter; onCreate may replace it with the list from the intent
     * extras.
     */
    private ArrayList<ContactMethod> devices = new ArrayList<>();
    private String flowId = "";
    /**
     * Stays null until the spinner reports a selection, and onSubmitClicked does nothing while it
     * is null.
     */
    private ContactMethod selected;

    /**
     * True while a send is outstanding or waiting for the session to be re-created.
     */
    private boolean isWaiting = false;

    private ConstraintLayout loadingLayout;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");

            if(intent.getAction() != null && intent.getAction().equals("com.multione.SEND_VERIFICATION_CODE_RESPONSE")) {
                // The -3 default is not 0 and matches no case in onFailure, so a broadcast without
                // a code shows the generic error.
                int code = intent.getIntExtra("code", -3);
                Log.d(TAG, "code: " + code);
                isWaiting = false;
                hideLoadingLayout();
                if(code == 0) {
                    onSuccess();
                } else {
                    onFailure(code);
                }
            }

            // Once the session is re-created, retry sending the code
            if( (intent.getAction() != null) && intent.getAction().equals("com.solletia.SESSION_STATE") ) {
                int sessionState = intent.getIntExtra("code", -2);
                Log.d(TAG, "Broadcast session state:: code: " + sessionState);
                // onSubmitClicked sets isWaiting again, and the next line clears it so only one
                // replay happens per wait. The overlay is not hidden here and stays until the
                // response or a closed connection.
                if(isWaiting && (sessionState == ServiceSMAP.SessionState.SESSION_CREATED.code)) {
                    onSubmitClicked();
                    isWaiting = false;
                }
            }
            if( (intent.getAction() != null) && intent.getAction().equals("com.solletia.CONNECTION_EVENT") ) {
                int code = intent.getIntExtra("code", -4);
                Log.d(TAG, "Broadcast connection event:: code: " + code);
                // A closed connection drops the pending send; nothing is replayed afterwards.
                if(code == ServiceSMAP.ConnectionEvent.CONNECTION_CLOSED.code) {
                    isWaiting = false;
                    hideLoadingLayout();
                }
            }
        }
    };

    /**
     * Records the recovery step before the dialog, so the state is stored even if the user never
     * presses OK.
     */
    private void onSuccess() {
        DbUtil.getDbUtil().setConfigForTwoFactorAuthentication("accountRecovery_enterVerification");
        showCodeSentDialog();
    }

    /**
     * Maps server error codes to dialogs; for example, 26 shows the password-history message.
     * Unlisted codes show the generic error.
     */
    private void onFailure(int error) {
        switch (error) {
            case 1:
                showErrorMessage(R.string.confirm, R.string.error_invalid_device);
                break;
            case 4:
                showErrorMessage(R.string.confirm, R.string.error_invalid_license);
                break;
            case 2:
                showErrorMessage(R.string.login, R.string.password_requirements);
                break;
            case 7:
                showErrorMessage(R.string.confirm, R.string.account_has_been_locked);
                break;
            case 15:
                showErrorMessage(R.string.confirm, R.string.account_suspended);
                break;
            case 26:
                showErrorMessage(R.string.confirm, R.string.password_history_requirements);
                break;
            default:
                showErrorMessage(R.string.error, R.string.something_went_wrong);
                break;
        }
    }

    private void showErrorMessage(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VerificationDevicesActivity.this)
                .setCancelable(false)
                .setTitle(getString(title))
                .setMessage(getString(message))
                .setPositiveButton(getString(R.string.OK), null);
        builder.create().show();
    }

    /**
     * The extras match what VerificationActivity.onCreate reads. Because both id and name are set,
     * that screen skips its lazy contact-method lookup.
     */
    private void openVerificationScreen() {
        Intent verificationIntent = new Intent(VerificationDevicesActivity.this, VerificationActivity.class);
        verificationIntent.putExtra("flowId", flowId);
        verificationIntent.putExtra("contactMethodId", selected.getId());
        verificationIntent.putExtra("contactMethodName", selected.getName());
        startActivity(verificationIntent);
        VerificationDevicesActivity.this.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.multione.SEND_VERIFICATION_CODE_RESPONSE");
        filter.addAction("com.solletia.SESSION_STATE");
        filter.addAction("com.solletia.CONNECTION_EVENT");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( getIntent().getExtras() != null) {
            // Replaces the default empty list with the list carried by the intent.
            devices = getIntent().getExtras().getParcelableArrayList("contactMethods");
            flowId = getIntent().getExtras().getString("flowId", "");
        }

        // Fallback source for the list. If parsing fails partway, the loop stops and the entries
        // added so far are kept.
        if(devices.isEmpty()) {
            try {
                JSONArray contactMethods = new JSONArray(DbUtil.getDbUtil().getStringConfig("ContactMethods"));
                for( int i = 0; i < contactMethods.length(); i++){
                    JSONObject contactMethodObject = contactMethods.getJSONObject(i);
                    ContactMethod method = new ContactMethod(contactMethodObject);
                    Log.d(TAG, "contact method: " + method.getId() + " , " + method.toString());
                    devices.add(method);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(flowId.isEmpty()) {
            flowId = DbUtil.getDbUtil().getStringConfig("FlowId");
        }

        // The layout is inflated only after the list and flowId are settled and before any
        // findViewById call.
        setContentView(R.layout.activity_verification_devices);
        loadingLayout = findViewById(R.id.loading_layout);
        Spinner spinner = findViewById(R.id.devices_spinner);
        Button button = findViewById(R.id.submit_button);

        // ArrayAdapter labels each row with the ContactMethod's toString().
        ArrayAdapter<ContactMethod> spinnerArrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                devices);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(this);


        button.setOnClickListener(v -> {
            onSubmitClicked();
        });


        setUpCustomerLogo();
    }

    private void setUpCustomerLogo() {
        ImageView iv = findViewById(R.id.customer_logo);
        String value = DbUtil.getDbUtil().getStringConfig("customerLogo");
        if(value != null && !value.equals(""))
            iv.setImageDrawable(Util.getDrawableByName(VerificationDevicesActivity.this, value));
        else iv.setImageDrawable(null);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        Log.d(TAG, "onItemSelected position " + position + ", id " + id);
        // The type is checked before casting; any other item type leaves selected unchanged.
        if( parent.getItemAtPosition(position) instanceof ContactMethod) {
            ContactMethod contactMethod = (ContactMethod) parent.getItemAtPosition(position);
            selected = contactMethod;
            Log.d(TAG, "selected " + contactMethod.getName() + " with id " + contactMethod.getId() + " and at position " + position);
        }else {
            Log.d(TAG, "something went wrong");
        }
    }

    /**
     * The dialog cannot be cancelled, so the user can only leave it with OK, which opens the
     * code-entry screen.
     */
    private void showCodeSentDialog() {
        new AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.verification_code_sent), selected.getName()))
                .setCancelable(false)
                .setPositiveButton(R.string.OK, (dialog, which) -> openVerificationScreen())
                .setTitle(R.string.confirm)
                .show();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.d(TAG, "onNothingSelected");
    }

    /**
     * Sends the code request for the selected method, or starts a reconnect whose SESSION_CREATED
     * broadcast calls this method again. With no session and no MainActivity instance, nothing is
     * sent and the overlay stays up.
     */
    private void onSubmitClicked() {
        if(selected == null) {
            return;
        }
        isWaiting = true;
        showLoadingLayout();
        Log.d(TAG, "need to send code to device with id " + selected.getId() + ", name: " + selected.getName());
        if(ServiceSMAP.getService().getSessionState() == ServiceSMAP.SessionState.SESSION_CREATED) {
            TCPConnectionManager.getTcpManager().sendSendVerificationCodeRequest(flowId, selected.getId());
        } else if(MainActivity.getInstance() != null) {
            MainActivity.isTryingToConnect = true;
            ServiceSMAP.setLoginState(ServiceSMAP.LoginState.NOT_CONNECTED);
            MainActivity.getInstance().startServiceIfNotRunning();
            MainActivity.getInstance().connectToServer();
        }
    }

    public void showLoadingLayout() {
        Log.d(TAG, "showLoadingSpinner");
        loadingLayout.setVisibility(ConstraintLayout.VISIBLE);
        loadingLayout.setOnClickListener(v -> Log.d(TAG, "click click"));
    }

    public void hideLoadingLayout() {
        Log.d(TAG, "hideLoadingSpinner");
        loadingLayout.setVisibility(ConstraintLayout.GONE);
    }
}
