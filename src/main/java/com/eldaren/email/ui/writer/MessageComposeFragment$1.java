/*
 * Dialog callback that clears the fragment's composeInfo.dialog reference however the dialog ends:
 * negative and cancel both call onPositive, so every outcome runs the same single reset.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.ui.dialog.DialogBase;

class MessageComposeFragment$1 extends DialogBase.DialogCallback {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$1(MessageComposeFragment fragment) {
        super();
        this.fragment = fragment;
    }
    
    @Override
    public void onPositive() {
        this.fragment.composeInfo.dialog = null;
    }
    
    @Override
    public void onNegative() {
        this.onPositive();
    }
    
    @Override
    public void onCancel() {
        this.onPositive();
    }
}
