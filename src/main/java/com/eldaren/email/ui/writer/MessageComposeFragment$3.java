/*
 * Audio attachment view callback: a removal request records an analytics event, then passes the
 * view's attachment to the fragment's static removeAttachment helper.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.ui.UmengStatistics;

class MessageComposeFragment$3 implements ComposeAudioPlayView.IAudioPlayComposeViewDelegate {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$3(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onRemoveRequested(ComposeAudioPlayView view) {
        UmengStatistics.trackEvent(this.fragment.activity, "voice_attachment", "delete_voice_attachment");
        MessageComposeFragment.removeAttachment(this.fragment, view.getAttachment());
    }
}
