/*
 * Run when audio recording permission is granted: it records the grant as an analytics event, then
 * starts audio recording on the fragment.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.ui.UmengStatistics;

class MessageComposeFragment$32 implements Runnable {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$32(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        UmengStatistics.trackEvent(this.fragment.activity, "system_permission_request", "record_audio_response_granted");
        this.fragment.startAudioRecording();
    }
}
