/*
 * Handles the verification-code step of two-factor login or account recovery: the user submits a
 * code or asks for a new one, and the results arrive as local broadcasts. Each action records the
 * pending operation in operation and isWaiting and shows a blocking overlay. If no session exists,
 * it asks MainActivity to reconnect instead of sending, and the receiver replays the pending
 * operation once a SESSION_STATE broadcast reports the session created. Response broadcasts clear
 * the waiting state and show a dialog. A password-reset broadcast advances the stored
 * TwoFactorState and moves on to ResetPasswordActivity. The receiver is registered only between
 * onStart and onStop, so broadcasts sent while the activity is stopped are not seen.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerificationActivity extends AppCompatActivity {

    private final String TAG = "VerificationActivity";

    private EditText verificationCode;
    /**
     * Identifies the server-side flow. An empty value makes submitCode and requestCodeOnClick read
     * the "FlowId" config instead. A PASSWORD_RESET_REQUIRED broadcast overwrites it, and it is
     * forwarded to ResetPasswordActivity.
     */
    private String flowId = "";
    /**
     * True from the moment an operation starts until its response arrives, a session broadcast
     * retries it or a closed connection drops it.
     */
    private boolean isWaiting = false;
    /**
     * Which action to replay once the session is created; null when nothing is pending. The
     * receiver reads it only while isWaiting is true.
     */
    private Operation operation = null;

    /**
     * Where the code is sent. It is null until built from the intent extras or lazily from the
     * first entry of the "ContactMethods" config, and its name fills the code-sent dialog.
     */
    private ContactMethod contactMethod;

    /**
     * Full-screen overlay shown while a request is outstanding.
     */
    private ConstraintLayout loadLayout;

    private enum Operation {
        SUBMIT_CODE,
        REQUEST_NEW_CODE
    }

    /**
     * The three response actions form one if/else chain. The session and connection checks are
     * separate ifs, tested on every broadcast.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");

            if(intent.getAction() != null && intent.getAction().equals("com.solletia.PASSWORD_RESET_REQUIRED")) {
                flowId = intent.getStringExtra("flowId");
                onPasswordResetRequired();
            } else if(intent.getAction() != null && intent.getAction().equals("com.solletia.VERIFICATION_CODE_ERROR")) {
                // The -5 default matches no case in onVerificationError, so an error broadcast
                // without an "error" extra shows the generic message.
                int code = intent.getIntExtra("error", -5);
                isWaiting = false;
                hideLoadingLayout();
                onVerificationError(code);
            } else if(intent.getAction() != null && intent.getAction().equals("com.multione.SEND_VERIFICATION_CODE_RESPONSE")) {
                // As above, a missing "code" extra (-5) falls to the default branch and shows the
                // generic error.
                int code = intent.getIntExtra("code", -5);
                isWaiting = false;
                hideLoadingLayout();
                onSendVerificationCodeResponse(code);
            }


            // Once the session is re-created, retry the operation that was waiting for it
            if( (intent.getAction() != null) && intent.getAction().equals("com.solletia.SESSION_STATE") ) {
                int sessionState = intent.getIntExtra("code", -2);
                Log.d(TAG, "Broadcast session state:: code: " + sessionState);
                // A SESSION_CREATED broadcast is ignored unless an operation is pending; the -2
                // default never equals a real state code.
                if(isWaiting && (sessionState == ServiceSMAP.SessionState.SESSION_CREATED.code)) {
                    if(operation == Operation.SUBMIT_CODE) {
                        // The replayed call sets isWaiting and shows the overlay again, but the
                        // lines below reset both and clear operation. A later SESSION_CREATED
                        // broadcast therefore does not send the request a second time.
                        processCode();
                    } else if(operation == Operation.REQUEST_NEW_CODE){
                        requestCodeOnClick();
                    }
                    hideLoadingLayout();
                    isWaiting = false;
                    operation = null;
                }
            }
            if( (intent.getAction() != null) && intent.getAction().equals("com.solletia.CONNECTION_EVENT") ) {
                int code = intent.getIntExtra("code", -4);
                Log.d(TAG, "Broadcast connection event:: code: " + code);
                // A closed connection abandons the pending operation, so nothing is replayed when
                // a session appears later.
                if(code == ServiceSMAP.ConnectionEvent.CONNECTION_CLOSED.code) {
                    isWaiting = false;
                    hideLoadingLayout();
                    operation = null;
                }
            }

        }
    };

    /**
     * Result 0 means the code was sent and names the contact method. Result 15 shows the
     * exceeded-maximum note, and any other value shows the generic error.
     */
    private void onSendVerificationCodeResponse(int sendVerificationCodeResponse) {
        Log.d(TAG, "onSendVerificationCodeResponse");
        switch (sendVerificationCodeResponse) {
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.confirm))
                        .setMessage(String.format(getString(R.string.verification_code_sent), contactMethod.getName()))
                        .setPositiveButton(getString(R.string.OK), null);
                builder.create().show();
                break;
            case 15:
                showInfoMessage(R.string.note, R.string.exceeded_max);
                break;
            default:
                showInfoMessage(R.string.error, R.string.something_went_wrong);
                break;
        }
    }

    /**
     * Maps server error codes to dialogs; for example, 11 shows error_validating_code. Unlisted
     * codes, including the -5 default, show the generic error.
     */
    private void onVerificationError(int errorCode) {
        Log.d(TAG, "onVerificationError " + errorCode);
        switch (errorCode) {
            case 1:
                showInfoMessage(R.string.confirm, R.string.error_invalid_device);
                break;
            case 4:
                showInfoMessage(R.string.confirm, R.string.error_invalid_license);
                break;
            case 2:
                showInfoMessage(R.string.login, R.string.password_requirements);
                break;
            case 7:
                showInfoMessage(R.string.confirm, R.string.account_has_been_locked);
                break;
            case 11:
                showInfoMessage(R.string.confirm, R.string.error_validating_code);
                break;
            case 14:
                showInfoMessage(R.string.confirm, R.string.already_verified);
                break;
            case 15:
                showInfoMessage(R.string.confirm, R.string.account_suspended);
                break;
            default:
                showInfoMessage(R.string.error, R.string.something_went_wrong);
                break;
        }
    }

    /**
     * Advances the stored two-factor state according to where the flow is. From
     * accountRecovery_enterVerification it goes to accountRecovery_enterPassword; from
     * login_enterVerification it goes to login_expiredPassword. Any other state leaves the config
     * unchanged and shows no dialog.
     */
    private void onPasswordResetRequired() {
        Log.d(TAG, "onPasswordResetRequired");
        String state = DbUtil.getDbUtil().getStringConfig("TwoFactorState");
        if(state.equalsIgnoreCase("accountRecovery_enterVerification")) {
            DbUtil.getDbUtil().setConfigForTwoFactorAuthentication("accountRecovery_enterPassword");
            showPasswordResetDialog(true);
        } else if(state.equalsIgnoreCase("login_enterVerification")) {
            // The login branch writes TwoFactorState directly through setConfig, while the
            // recovery branch goes through setConfigForTwoFactorAuthentication.
            DbUtil.getDbUtil().setConfig("TwoFactorState", "login_expiredPassword");
            showPasswordResetDialog(false);
        }
    }

    /**
     * True picks the choose-password text and false the password-reset-needed text. Both open the
     * same reset screen on OK.
     */
    private void showPasswordResetDialog(boolean verificationFile) {
        String message = verificationFile ? getString(R.string.choose_password) : getString(R.string.password_reset_needed);
        AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this)
                .setCancelable(false)
                .setTitle(getString(R.string.confirm))
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), (dialog, id) -> showPasswordResetScreen());
        builder.create().show();
    }

    /**
     * Finishes this activity after starting the reset screen, so going back does not return to
     * code entry.
     */
    private void showPasswordResetScreen() {
        Intent i = new Intent(VerificationActivity.this, ResetPasswordActivity.class);
        i.putExtra("flowId", flowId);
        startActivity(i);
        VerificationActivity.this.finish();
    }

    /**
     * Shows a non-cancelable dialog whose only button, OK, just dismisses it.
     */
    private void showInfoMessage(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this)
                .setCancelable(false)
                .setTitle(getString(title))
                .setMessage(getString(message))
                .setPositiveButton(getString(R.string.OK), null);
        builder.create().show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // These actions must match the ones the receiver tests, or those branches never run.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solletia.PASSWORD_RESET_REQUIRED");
        filter.addAction("com.solletia.VERIFICATION_CODE_ERROR");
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
        setContentView(R.layout.activity_verification);

        // flowId stays "" when the intent carries none.
        if(getIntent().getExtras() != null) {
            flowId = getIntent().getExtras().getString("flowId", "");
            String contactMethodName = getIntent().getExtras().getString("contactMethodName", "");
            int contactMethodId = getIntent().getExtras().getInt("contactMethodId", -1);
            // A contact method is built only when both extras are present (a name that is not
            // empty and an id other than -1). Otherwise it stays null and is loaded lazily from
            // config.
            if(!contactMethodName.equals("") && contactMethodId != -1)
                contactMethod = new ContactMethod(contactMethodId, contactMethodName);
        }

        loadLayout = findViewById(R.id.loading_layout);

        Button requestButton = findViewById(R.id.request_new_code);
        // Keeps the existing paint flags and adds underlining, so the button reads as a link.
        requestButton.setPaintFlags(requestButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        Button submitButton = findViewById(R.id.submit_button);
        verificationCode = findViewById(R.id.verification);
        submitButton.setOnClickListener(v -> submitOnClick());
        requestButton.setOnClickListener(v -> requestCodeOnClick());

        setUpCustomerLogo();
    }

    private void setUpCustomerLogo() {
        ImageView iv = findViewById(R.id.customer_logo);
        String value = DbUtil.getDbUtil().getStringConfig("customerLogo");
        // An empty or missing "customerLogo" config clears the image instead of leaving a stale
        // drawable.
        if(value != null && !value.equals(""))
            iv.setImageDrawable(Util.getDrawableByName(VerificationActivity.this, value));
        else iv.setImageDrawable(null);
    }

    /**
     * Shared by the submit button and the session replay. It marks SUBMIT_CODE pending before
     * checking the session, so that a reconnect's SESSION_CREATED broadcast can replay it. With no
     * session and no MainActivity instance, nothing is sent and the overlay stays until a session
     * or connection broadcast clears it.
     */
    private void processCode() {
        operation = Operation.SUBMIT_CODE;
        isWaiting = true;
        showLoadingLayout();
        if(ServiceSMAP.getService().getSessionState() == ServiceSMAP.SessionState.SESSION_CREATED)
            submitCode();
        else if(MainActivity.getInstance() != null) {
            // Flags the reconnect attempt and resets the login state before starting the service
            // and connecting; the connection result comes back as a broadcast.
            MainActivity.isTryingToConnect = true;
            ServiceSMAP.setLoginState(ServiceSMAP.LoginState.NOT_CONNECTED);
            MainActivity.getInstance().startServiceIfNotRunning();
            MainActivity.getInstance().connectToServer();
        }
    }

    private void submitOnClick() {
        // Input made only of whitespace counts as empty and sets a field error without starting an
        // operation.
        if(verificationCode.getText().toString().trim().length() > 0) {
            processCode();
        } else {
            verificationCode.setError(getString(R.string.verification_empty));
        }
    }

    /**
     * Called only once a session exists. It fills in flowId and contactMethod from config when
     * they are missing, then sends the trimmed code. contactMethod is not part of the request, but
     * the later code-sent dialog reads its name.
     */
    private void submitCode() {
        Log.d(TAG, "submitCode");
        if(flowId.isEmpty()) {
            flowId = DbUtil.getDbUtil().getStringConfig("FlowId");
        }
        if(contactMethod == null) {
            try {
                JSONArray contactMethods = new JSONArray(DbUtil.getDbUtil().getStringConfig("ContactMethods"));
                // An empty array throws JSONException here, which is caught and leaves
                // contactMethod null.
                JSONObject contactMethodObject = contactMethods.getJSONObject(0);
                contactMethod = new ContactMethod(contactMethodObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        TCPConnectionManager.getTcpManager().sendCodeVerificationRequest(flowId, verificationCode.getText().toString().trim());
    }

    /**
     * Same pending-operation pattern as processCode, but the request needs the contact method's
     * id. It also runs directly from the receiver when the session replays REQUEST_NEW_CODE.
     */
    private void requestCodeOnClick() {
        Log.d(TAG, "requestCodeOnClick");
        operation = Operation.REQUEST_NEW_CODE;
        isWaiting = true;
        showLoadingLayout();
        if(ServiceSMAP.getService().getSessionState() == ServiceSMAP.SessionState.SESSION_CREATED) {
            if(flowId.isEmpty()) {
                flowId = DbUtil.getDbUtil().getStringConfig("FlowId");
            }
            if(contactMethod == null) {
                try {
                    JSONArray contactMethods = new JSONArray(DbUtil.getDbUtil().getStringConfig("ContactMethods"));
                    JSONObject contactMethodObject = contactMethods.getJSONObject(0);
                    contactMethod = new ContactMethod(contactMethodObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Without a contact method there is no id to send, so the operation is dropped and the
            // UI reset before any request goes out.
            if(contactMethod == null) {
                hideLoadingLayout();
                isWaiting = false;
                operation = null;
                showInfoMessage(R.string.error, R.string.something_went_wrong);
                return;
            }
            TCPConnectionManager.getTcpManager().sendSendVerificationCodeRequest(flowId, contactMethod.getId());
        } else if(MainActivity.getInstance() != null) {
            MainActivity.isTryingToConnect = true;
            ServiceSMAP.setLoginState(ServiceSMAP.LoginState.NOT_CONNECTED);
            MainActivity.getInstance().startServiceIfNotRunning();
            MainActivity.getInstance().connectToServer();
        }
    }

    public void showLoadingLayout() {
        Log.d(TAG, "showLoadingSpinner");
        loadLayout.setVisibility(ConstraintLayout.VISIBLE);
        // The click listener makes the overlay consume taps, so the buttons beneath it cannot be
        // pressed while it is visible.
        loadLayout.setOnClickListener(v -> Log.d(TAG, "click click"));
    }

    public void hideLoadingLayout() {
        Log.d(TAG, "hideLoadingSpinner");
        // GONE removes the overlay from layout entirely, so the controls beneath can be tapped
        // again.
        loadLayout.setVisibility(ConstraintLayout.GONE);
    }
}
