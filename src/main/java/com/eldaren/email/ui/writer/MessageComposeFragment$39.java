/*
 * Dialog callback used by the compose screen: confirming runs the supplied action, if there is
 * one, and cancelling or dismissing puts keyboard focus back on the message body.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.ui.dialog.DialogBase.DialogCallback;

class MessageComposeFragment$39 extends DialogBase.DialogCallback {
    final MessageComposeFragment fragment;
    final Runnable runnable;

    MessageComposeFragment$39(MessageComposeFragment fragment, Runnable runnable) {
        super();
        this.fragment = fragment;
        this.runnable = runnable;
    }

    @Override
    public void onConfirm() {
        // A null runnable is allowed, so confirming just closes the dialog with no further work.
        if(this.runnable != null) {
            this.runnable.run();
        }

    }

    @Override
    public void onCancel() {
        this.fragment.bodyView.requestFocus();
    }

    /**
     * Dismissal is handled the same as cancel, so the body view regains focus whichever way the
     * dialog closes.
     */
    @Override
    public void onDismiss() {
        this.onCancel();
    }
}
