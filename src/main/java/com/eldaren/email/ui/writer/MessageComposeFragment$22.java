/*
 * Callback for loading the original message's body that ignores the body itself and only signals
 * onOriginalBodyLoaded.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.api.model.IBody;

class MessageComposeFragment$22 extends MessageComposeFragment.AbsBodyLoadCallback {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$22(MessageComposeFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }
    
    @Override
    public void onBodyLoaded(IBody body) {
        // Skipped when the activity is null or finishing, so no view work happens after the screen
        // closes.
        if(this.fragment.activity != null && !this.fragment.activity.isFinishing()) {
            this.fragment.onOriginalBodyLoaded();
        }
    }
}
