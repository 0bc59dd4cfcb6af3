/*
 * Body load callback for the message being composed: it applies the loaded body, or reports the
 * message missing when the message is null.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.api.model.IBody;

class MessageComposeFragment$21 extends MessageComposeFragment.AbsBodyLoadCallback {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$21(MessageComposeFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }
    
    @Override
    public void onBodyLoaded(IBody body) {
        // The callback can arrive after the activity is gone or finishing; in that case nothing is
        // touched.
        if(this.fragment.activity != null && !this.fragment.activity.isFinishing()) {
            if(this.fragment.message != null) {
                this.fragment.applyBody(body);
            } else {
                this.fragment.onMessageMissing();
            }
        }
    }
}
