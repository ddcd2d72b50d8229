package com.solletia.mmessanger.sip;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;
import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.R;

/**
 * The SIP dial pad, in two modes:
 * <ul>
 * <li>{@link #MODE_DIALER} (the SIP tab of TabActivity): keys type a number, the call button
 * dials it through AppContext and opens SipCallActivity for the outgoing call.</li>
 * <li>{@link #MODE_IN_CALL} (SipCallActivity's keypad): each key is sent as DTMF on the active
 * call; the hide button closes the pad.</li>
 * </ul>
 * Every key also plays its DTMF tone locally as feedback (Ring).
 */
public class NumpadFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "NumpadFragment";

    public static final int MODE_DIALER = 0;
    public static final int MODE_IN_CALL = 1;

    private static final String ARG_MODE = "mode";
    private static final String STATE_NUMBER = "number";

    /** How long a DTMF key lasts, on the call and as the local tone. */
    private static final int DTMF_DURATION_MS = 160;

    /** Key view ids and their DTMF codes (0-9, 10 '*', 11 '#'). */
    private static final int[] KEY_IDS = {
            R.id.numpad_key_0, R.id.numpad_key_1, R.id.numpad_key_2, R.id.numpad_key_3,
            R.id.numpad_key_4, R.id.numpad_key_5, R.id.numpad_key_6, R.id.numpad_key_7,
            R.id.numpad_key_8, R.id.numpad_key_9, R.id.numpad_key_star, R.id.numpad_key_pound};
    private static final String KEY_CHARS = "0123456789*#";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopTone = new Runnable() {
        @Override
        public void run() {
            Context context = getContext();
            if (context != null) {
                Ring.getInstance(context).stopDTMF();
            }
        }
    };

    private int mode = MODE_DIALER;
    private EditText numberField;

    public NumpadFragment() {
    }

    /**
     * @param mode {@link #MODE_DIALER} or {@link #MODE_IN_CALL}
     */
    public static NumpadFragment newInstance(int mode) {
        NumpadFragment fragment = new NumpadFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    public int getMode() {
        return mode;
    }

    /** The digits typed so far. */
    public String getNumber() {
        return numberField == null ? "" : numberField.getText().toString();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            mode = getArguments().getInt(ARG_MODE, MODE_DIALER);
        }
        View view = inflater.inflate(R.layout.numpad_fragment, container, false);

        numberField = view.findViewById(R.id.numpad_number);
        if (Build.VERSION.SDK_INT >= 21) {
            // the keys on screen are the keyboard
            numberField.setShowSoftInputOnFocus(false);
        }
        if (mode == MODE_IN_CALL) {
            // shows what was sent; the keys are the only input
            numberField.setKeyListener(null);
            numberField.setFocusable(false);
        }
        if (savedInstanceState != null) {
            numberField.setText(savedInstanceState.getString(STATE_NUMBER, ""));
        }

        for (int id : KEY_IDS) {
            View key = view.findViewById(id);
            key.setOnClickListener(this);
            if (id == R.id.numpad_key_0 && mode == MODE_DIALER) {
                // long press on 0 types '+'
                key.setOnLongClickListener(this);
            }
        }
        View delete = view.findViewById(R.id.numpad_delete);
        delete.setOnClickListener(this);
        delete.setOnLongClickListener(this);

        View call = view.findViewById(R.id.numpad_call);
        View close = view.findViewById(R.id.numpad_close);
        call.setOnClickListener(this);
        close.setOnClickListener(this);
        call.setVisibility(mode == MODE_DIALER ? View.VISIBLE : View.GONE);
        close.setVisibility(mode == MODE_IN_CALL ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (numberField != null) {
            outState.putString(STATE_NUMBER, numberField.getText().toString());
        }
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(stopTone);
        stopTone.run();
        numberField = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        for (int i = 0; i < KEY_IDS.length; i++) {
            if (KEY_IDS[i] == id) {
                keyPressed(i);
                return;
            }
        }
        if (id == R.id.numpad_delete) {
            deletePressed();
        } else if (id == R.id.numpad_call) {
            callPressed();
        } else if (id == R.id.numpad_close) {
            closePressed();
        } else {
            Log.d(TAG, "Unknown click");
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        if (id == R.id.numpad_delete) {
            numberField.setText("");
            return true;
        } else if (id == R.id.numpad_key_0) {
            insertText("+");
            return true;
        }
        return false;
    }

    /**
     * A key: typed into the field, played as a local tone, and in a call sent as DTMF.
     *
     * @param code 0-9, 10 for '*', 11 for '#'
     */
    private void keyPressed(int code) {
        insertText(String.valueOf(KEY_CHARS.charAt(code)));
        playLocalTone(code);
        if (mode == MODE_IN_CALL) {
            sendDtmf(code);
        }
    }

    private void insertText(String text) {
        Editable editable = numberField.getText();
        int start = Math.max(numberField.getSelectionStart(), 0);
        int end = Math.max(numberField.getSelectionEnd(), 0);
        if (mode == MODE_IN_CALL || !numberField.hasFocus()) {
            start = editable.length();
            end = start;
        }
        editable.replace(Math.min(start, end), Math.max(start, end), text);
    }

    private void deletePressed() {
        Editable editable = numberField.getText();
        int start = numberField.getSelectionStart();
        int end = numberField.getSelectionEnd();
        if (mode == MODE_IN_CALL || !numberField.hasFocus() || start < 0) {
            start = editable.length();
            end = start;
        }
        if (start != end) {
            editable.delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            editable.delete(start - 1, start);
        }
    }

    private void playLocalTone(int code) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        handler.removeCallbacks(stopTone);
        Ring.getInstance(context).startDTMF(code);
        handler.postDelayed(stopTone, DTMF_DURATION_MS);
    }

    /** Sends the key on the active call; without one there is nothing to send to. */
    private void sendDtmf(int code) {
        AppContext appContext = getAppContext();
        if (appContext == null) {
            return;
        }
        Session session = appContext.getCurrentSession();
        if (session == null || !session.getSessionState()) {
            Log.d(TAG, "no active call, DTMF not sent");
            return;
        }
        PortSipSdk sdk = appContext.getPortSIPSDK();
        // the local tone is already played by playLocalTone, so the engine plays none
        int result = sdk.sendDtmf(session.getSessionId(), PortSipEnumDefine.ENUM_DTMF_MOTHOD_RFC2833,
                code, DTMF_DURATION_MS, false);
        if (result != 0) {
            Log.e(TAG, "sendDtmf failed with " + result);
        }
    }

    /**
     * Dials the typed number: with a call already going on it only brings back the call screen;
     * offline it shows a toast; otherwise AppContext places the call and the call screen opens.
     */
    private void callPressed() {
        AppContext appContext = getAppContext();
        if (appContext == null) {
            return;
        }
        Session session = appContext.getCurrentSession();
        if (session != null && session.getSessionState()) {
            Log.d(TAG, "a call is already active, showing it");
            startActivity(new Intent(requireContext(), SipCallActivity.class));
            return;
        }

        String number = getNumber().trim();
        if (number.isEmpty()) {
            Toast.makeText(requireContext(), R.string.numpad_enter_number, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!appContext.isOnline()) {
            Toast.makeText(requireContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d(TAG, "dialling " + number);
        appContext.dialNumber(number, true);

        Intent intent = new Intent(requireContext(), SipCallActivity.class);
        intent.putExtra("SIP_OUTGOING", true);
        intent.putExtra("SIP_EXTENSION", number);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** Hides the in-call keypad frame and removes this pad from it. */
    private void closePressed() {
        if (getActivity() instanceof SipCallActivity) {
            ((SipCallActivity) getActivity()).hideNumberPadFrame();
        }
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private AppContext getAppContext() {
        Context context = getContext();
        if (context == null || !(context.getApplicationContext() instanceof AppContext)) {
            return null;
        }
        return (AppContext) context.getApplicationContext();
    }
}
