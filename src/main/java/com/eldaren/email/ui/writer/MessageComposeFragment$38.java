/*
 * Callback for the encryption problem dialog. Positive continues with the encryption setting as it
 * is, negative turns encryption off and then continues, and cancel runs nothing and moves focus
 * back to the to field.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.dialog.DialogBase;

class MessageComposeFragment$38 extends DialogBase.DialogCallback {
    final Runnable continuation;
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$38(MessageComposeFragment fragment, Runnable continuation) {
        this.fragment = fragment;
        this.continuation = continuation;
    }
    
    @Override
    public void onPositive() {
        UmengStatistics.trackEvent(this.fragment.activity, "write_encryption_sign", "send_with_encryption_error");
        // A null continuation is skipped, so the dialog can be shown with nothing to resume.
        if(this.continuation != null) {
            this.continuation.run();
        }
        
    }
    
    @Override
    public void onNegative() {
        UmengStatistics.trackEvent(this.fragment.activity, "write_encryption_sign", "send_without_encryption");
        // Encrypt is cleared before both refreshes so they see the new value before the
        // continuation runs.
        this.fragment.composeInfo.encrypt = false;
        this.fragment.refreshEncryptionState();
        this.fragment.updateComposeState(false);
        if(this.continuation != null) {
            this.continuation.run();
        }
        
    }
    
    @Override
    public void onCancel() {
        this.fragment.toEditor.requestFocus();
    }
}
