/*
 * Handles a long press on a message list. On every long press it first stops any audio the running
 * service is playing. It then checks whether the pressed row holds a Message, and it consumes the
 * press in either case.
 */
package com.solletia.mmessanger;

import android.view.View;
import android.widget.AdapterView;

import com.solletia.model.Message;

/**
 * Stops the audio playback on long click
 */
class AudioStopLongClickListener implements AdapterView.OnItemLongClickListener {

    final MessagesFragmentSupportFull fragment;

    AudioStopLongClickListener(final MessagesFragmentSupportFull fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> l, final View v, final int position, final long id) {
        // The service may not exist yet, so the stop is skipped when getService() returns null.
        if (ServiceSMAP.getService() != null) {
            ServiceSMAP.getService().stopPlayingAudio(true, true);
        }

        if (!(l.getItemAtPosition(position) instanceof Message)) {
            return true;
        }
        Message msg = (Message)l.getItemAtPosition(position);

        return true;
    }

}
