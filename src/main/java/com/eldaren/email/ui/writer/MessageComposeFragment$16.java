/*
 * Mirrors the subject field into composeInfo.subject after each edit, so the stored subject
 * matches the text shown.
 */
package com.eldaren.email.ui.writer;

import android.text.Editable;

class MessageComposeFragment$16 extends ComposeHelper.AbstractTextWatcher {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$16(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void afterTextChanged(Editable editable) {
        this.fragment.composeInfo.subject = editable.toString();
    }
}
