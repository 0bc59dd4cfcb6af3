/*
 * Run when audio recording permission is rejected: it records the rejection as an analytics event
 * and shows a toast with a message taken from the fragment's string resources.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.utils.common.ToastManager;

class MessageComposeFragment$33 implements Runnable {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$33(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        UmengStatistics.trackEvent(this.fragment.activity, "system_permission_request", "record_audio_response_reject");
        ToastManager.showTextToast(this.fragment.getResourceString(2131296977));
    }
}
