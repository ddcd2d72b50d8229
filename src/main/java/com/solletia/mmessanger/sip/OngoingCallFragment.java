/*
 * Shows the controls of a SIP call in progress and turns button presses into calls on the shared
 * PortSIP SDK for the session held by AppContext. onCreateView inflates the layout and wires hold,
 * mute, hangup and speaker to this fragment and the dial button to the host activity, which must
 * therefore implement View.OnClickListener; hangup also needs the host to be a SipCallActivity.
 * Audio starts on the speaker when the service reports isAA and on the earpiece otherwise. Mute
 * and speaker states live in this fragment, while hold state is read from and written to the
 * current Session.
 */
package com.solletia.mmessanger.sip;

import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.R;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.util.Util;
import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;

public class OngoingCallFragment extends Fragment implements View.OnClickListener {
    public static String TAG="OngoingFrag";
    public final static int TAG_FROM_INCOMING=334;
    private AppContext myAppContext;
    private PortSipSdk portSipSdk;
    /**
     * Both toggles start false and each press flips them, so they reflect only presses made on
     * this fragment instance.
     */
    private boolean isMuted=false;
    private boolean isSpeakerOn=false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sip_ongoing_call, container, false);
        ((ImageButton) view.findViewById(R.id.button_ongoing_hold)).setOnClickListener(this);
        ((ImageButton) view.findViewById(R.id.button_ongoing_mute)).setOnClickListener(this);
        ((ImageButton) view.findViewById(R.id.button_ongoing_hangup)).setOnClickListener(this);
        ImageButton speaker= view.findViewById(R.id.button_ongoing_spk);
        speaker.setOnClickListener(this);
        ((ImageButton) view.findViewById(R.id.button_ongoing_dial)).setOnClickListener((View.OnClickListener)getActivity());

        // The application context must be an AppContext; the cast throws otherwise.
        myAppContext = (AppContext) getActivity().getApplicationContext();
        portSipSdk=myAppContext.getPortSIPSDK();
        // speakerPressed flips isSpeakerOn from false to true, so this path both routes audio to
        // the speaker and tints the button as pressed.
        if (ServiceSMAP.getService().isAA()){
            Log.d(TAG,"isAA so going to set speaker and button to true");
            speakerPressed(speaker);
        }
        else {
            portSipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG,"onClick");
        switch (v.getId()) {
            // The dial button's listener is the host activity, so clicks on it do not arrive here
            // and this case only logs.
            case R.id.button_ongoing_dial:
                Log.d(TAG,"Dialpad click");
                break;
            case R.id.button_ongoing_hangup:
                ((SipCallActivity)getActivity()).hangupPressed();
                getActivity().finish();
                break;
            case R.id.button_ongoing_hold:
                onHoldPressed(v);
                break;
            case R.id.button_ongoing_mute:
                mutePressed(v);
                break;
            case R.id.button_ongoing_spk:
                speakerPressed(v);
                break;
            default:
                Log.d(TAG,"Unknown click");
                break;
        }
    }


    private void speakerPressed(View v) {
        isSpeakerOn=!isSpeakerOn;
        setButtonColor(v,isSpeakerOn);
        Log.d(TAG,"Setting speaker to "+isSpeakerOn);
        if (isSpeakerOn) portSipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);
        else portSipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
    }

    /**
     * Tints apply only above API level 20, where view tint lists exist; on older versions the
     * button looks the same in both states.
     */
    private void setButtonColor(View v, boolean value) {
        if (value) {
            if (Build.VERSION.SDK_INT > 20) {
                v.setBackgroundTintList(ColorStateList.valueOf(Util.getColor(getActivity(), android.R.color.darker_gray)));
                ((ImageButton) v).setImageTintList(ColorStateList.valueOf(Util.getColor(getActivity(), android.R.color.white)));
            }
        } else {
            if (Build.VERSION.SDK_INT > 20) {
                v.setBackgroundTintList(ColorStateList.valueOf(Util.getColor(getActivity(), android.R.color.transparent)));
                ((ImageButton) v).setImageTintList(ColorStateList.valueOf(Util.getColor(getActivity(), android.R.color.black)));
            }
        }
    }

    private void mutePressed(View view) {
        Session currentSession=myAppContext.getCurrentSession();
        // Flips first so the SDK gets the new state; isMuted is passed for two of the four flags
        // and false for the other two.
        isMuted=!isMuted;
        setButtonColor(view,isMuted);
        portSipSdk.muteSession(currentSession.getSessionId(),
                false,
                isMuted,
                false,
                isMuted
        );
    }

    private void onHoldPressed(View view) {
        // Does nothing while the session's state flag is false.
        if (!myAppContext.getCurrentSession().getSessionState()) {
            return;
        }

        boolean isOnHold = myAppContext.getCurrentSession().getHoldState();
        Log.d(TAG,"isOnHold : " +isOnHold);

        // The stored hold state flips before the SDK call and flips back when the SDK reports
        // failure with a nonzero return, so the button colour below follows the call.
        myAppContext.getCurrentSession().setHoldState(!isOnHold);
        if (!isOnHold)
        {
            if (0 != portSipSdk.hold(myAppContext.getCurrentSession().getSessionId())) {
                Toast.makeText(getActivity(),"hold operation failed.",Toast.LENGTH_LONG).show();
                myAppContext.getCurrentSession().setHoldState(isOnHold);
            }

        } else {
            if (0 != portSipSdk.unHold(myAppContext.getCurrentSession().getSessionId())) {
                Toast.makeText(getActivity(),"unhold operation failed.",Toast.LENGTH_LONG).show();
                myAppContext.getCurrentSession().setHoldState(isOnHold);
            }
        }
        // For example, a failed hold from the unheld state leaves the stored state false and the
        // button untinted.
        setButtonColor(view,myAppContext.getCurrentSession().getHoldState());
    }
}
