/*
 * Dialog callback that goes ahead with handling a pending intent only when the user confirms;
 * cancelling or dismissing drops the intent without doing anything.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.ui.dialog.DialogBase;
import android.content.Intent;

import com.eldaren.email.ui.dialog.DialogBase.DialogCallback;

class MessageComposeFragment$40 extends DialogBase.DialogCallback {
    final MessageComposeFragment fragment;
    final Intent intent;

    MessageComposeFragment$40(MessageComposeFragment fragment, Intent intent) {
        super();
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override
    public void onConfirm() {
        // The intent was captured when the dialog was created, so confirming acts on exactly the
        // intent that prompted the question.
        this.fragment.handleIntent(this.intent);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onDismiss() {
    }
}
