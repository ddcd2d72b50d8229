/*
 * Collects a new password twice, checks that both entries are filled and equal, and sends a reset
 * request for the current recovery flow over the app's TCP connection while a blocking overlay is
 * shown. When no server session exists yet, the send is deferred: a connection is started, and the
 * send is retried once a local broadcast reports the session as created. The server's answers come
 * back as local broadcasts, listened for between onStart and onStop. An error code becomes an
 * alert dialog, and a closed connection removes the overlay. The volatile isWaiting flag is the
 * state passed between the background sender and the broadcast receiver.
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

import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

public class ResetPasswordActivity extends AppCompatActivity {

    private final String TAG = ResetPasswordActivity.class.getSimpleName();
    private EditText password;
    private EditText confirmPassword;
    /**
     * Recovery flow id taken from the launching intent. It becomes null when extras exist without
     * a flowId key, and a null or empty value is replaced from the stored FlowId config at send
     * time.
     */
    private String flowId = "";
    private ConstraintLayout loadingLayout;
    /**
     * Written on the background sender thread and read on the main thread by the receiver, hence
     * volatile. True means a reset is waiting for a session to be created.
     */
    private volatile boolean isWaiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        ((Button) findViewById(R.id.submit_button)).setOnClickListener(view -> submitOnClick());
        loadingLayout = findViewById(R.id.loading_layout);
        password = findViewById(R.id.password);
        confirmPassword = findViewById(R.id.confirm_password);
        if (getIntent().getExtras() != null) {
            Bundle params = getIntent().getExtras();
            flowId = params.getString("flowId");
        }
        setUpCustomerLogo();
    }

    /**
     * Maps a server error code to a dialog title and message. Any code not listed, including the 0
     * read when the broadcast has no error extra, gets the generic error dialog.
     */
    private void onPasswordResetFail(int errorCode) {
        Log.d(TAG, "onPasswordResetFail " + errorCode);
        // Error codes as reported by the server
        switch (errorCode) {
            case 26:
                showErrorMessage(R.string.confirm, R.string.password_history_requirements);
                break;
            case 4:
                showErrorMessage(R.string.confirm, R.string.error_invalid_license);
                break;
            case 2:
                showErrorMessage(R.string.login, R.string.password_requirements);
                break;
            case 1:
                showErrorMessage(R.string.confirm, R.string.error_invalid_device);
                break;
            case 15:
                showErrorMessage(R.string.confirm, R.string.account_suspended);
                break;
            case 7:
                showErrorMessage(R.string.confirm, R.string.account_has_been_locked);
                break;
            default:
                showErrorMessage(R.string.error, R.string.something_went_wrong);
                break;
        }
    }

    /**
     * The dialog cannot be cancelled, and its single OK button has a null listener, so tapping it
     * just dismisses the dialog.
     */
    private void showErrorMessage(int title, int message) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(title))
                .setMessage(getString(message))
                .setPositiveButton(getString(R.string.OK), null)
                .create()
                .show();
    }

    /**
     * The customerLogo config holds a drawable name resolved at runtime. A null or empty value
     * clears the image.
     */
    private void setUpCustomerLogo() {
        ImageView imageView = findViewById(R.id.customer_logo);
        String logo = DbUtil.getDbUtil().getStringConfig("customerLogo");
        if (logo == null || logo.equals("")) {
            imageView.setImageDrawable(null);
        } else {
            imageView.setImageDrawable(Util.getDrawableByName(this, logo));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solletia.ACCOUNT_RECOVERY_RESPONSE");
        filter.addAction("com.solletia.PASSWORD_RESET_ERROR");
        filter.addAction("com.solletia.SESSION_STATE");
        filter.addAction("com.solletia.CONNECTION_EVENT");
        // The receiver is removed again in onStop, so broadcasts arriving while the screen is
        // stopped are missed. A session created during that time does not trigger the deferred
        // send.
        LocalBroadcastManager.getInstance(ResetPasswordActivity.this).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(ResetPasswordActivity.this).unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            if (intent.getAction() != null && intent.getAction().equals("com.solletia.PASSWORD_RESET_ERROR")) {
                int errorCode = intent.getIntExtra("error", 0);
                Log.d(TAG, "error is " + errorCode);
                // The request has ended, so the overlay shown by sendPasswordResetRequest is
                // removed before the error is reported.
                hideLoadingLayout();
                onPasswordResetFail(errorCode);
            }

            if (intent.getAction() != null && intent.getAction().equals("com.solletia.SESSION_STATE")){
                int state = intent.getIntExtra("code", -2);
                Log.d(TAG, "Broadcast session state:: code: " + state);

                // Acts only when this screen deferred a send. sendPasswordResetRequest runs again
                // and rechecks the session before sending.
                if (isWaiting && state == ServiceSMAP.SessionState.SESSION_CREATED.code) {
                    //if connected to server
                    sendPasswordResetRequest();
                    isWaiting = false;
                }
            }
            if (intent.getAction() != null && intent.getAction().equals("com.solletia.CONNECTION_EVENT")){
                int event = intent.getIntExtra("code", -4);
                Log.d(TAG, "Broadcast connection event:: code: " + event);
                // A closed connection cancels any pending deferred send and unblocks the form, so
                // the user can submit again.
                if (event == ServiceSMAP.ConnectionEvent.CONNECTION_CLOSED.code) {
                    isWaiting = false;
                    hideLoadingLayout();
                }
            }
        }
    };

    /**
     * Checks run in order and stop at the first failure, marking only that field. For "abc" and
     * "abd", neither is empty, so the mismatch error goes on the confirm field.
     */
    private boolean checkUserInput() {
        String pwdStr = password.getText().toString();
        String confirmPwd = confirmPassword.getText().toString();

        if (pwdStr.length() == 0) {
            password.setError(getString(R.string.password_empty));
            return false;
        } else if (confirmPwd.length() == 0) {
            confirmPassword.setError(getString(R.string.confirmation_empty));
            return false;
        } else if (!pwdStr.equals(confirmPwd)) {
            confirmPassword.setError(getString(R.string.password_no_match));
            return false;
        }
        return true;
    }

    private void submitOnClick() {
        Log.d(TAG, "submitOnCLick");
        // Errors from the previous attempt are cleared so that only this attempt's failure is
        // shown.
        password.setError(null);
        confirmPassword.setError(null);
        if (checkUserInput()) {
            sendPasswordResetRequest();
        }
    }

    /**
     * The session check and the send run off the main thread. The overlay stays until an error
     * broadcast or a closed connection hides it.
     */
    private void sendPasswordResetRequest() {
        Log.d(TAG, "sendPasswordResetRequest");
        showLoadingLayout();
        new Thread(() -> {
            if (ServiceSMAP.getService() != null && ServiceSMAP.getService().getSessionState() == ServiceSMAP.SessionState.SESSION_CREATED) {
                // The new password is stored locally under passwordA before the request goes out.
                DbUtil.getDbUtil().setConfig("passwordA", password.getText().toString());
                if (flowId == null || flowId.isEmpty()) { // if missing flowId, then fetch flowId from local database, this is a safe guard.
                    flowId = DbUtil.getDbUtil().getStringConfig("FlowId");
                }
                TCPConnectionManager.getTcpManager().sendResetPasswordRequest(flowId,
                        password.getText().toString());
            } else {
                // The pending send is flagged before connecting, so the receiver recognises the
                // SESSION_STATE broadcast that follows.
                isWaiting = true;
                MainActivity.isTryingToConnect = true;
                ServiceSMAP.setLoginState(ServiceSMAP.LoginState.NOT_CONNECTED);
                MainActivity.getInstance().startServiceIfNotRunning();
                MainActivity.getInstance().connectToServer();
            }
        }).start();
    }

    public void showLoadingLayout() {
        Log.d(TAG, "showLoadingSpinner");
        loadingLayout.setVisibility(View.VISIBLE);
        // Setting a click listener makes the overlay clickable, so it absorbs taps that would
        // otherwise reach the form beneath it.
        loadingLayout.setOnClickListener(view ->
                Log.d(TAG, "click click"));
    }

    public void hideLoadingLayout() {
        Log.d(TAG, "hideLoadingSpinner");
        loadingLayout.setVisibility(View.GONE);
    }
}
