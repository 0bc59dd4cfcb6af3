/*
 * Task that reloads the message body, skipped once an earlier body load has failed, so it cannot
 * retry in a loop.
 */
package com.eldaren.email.ui.writer;

class MessageComposeFragment$5 implements Runnable {
    final MessageComposeFragment fragment;

    MessageComposeFragment$5(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if(!this.fragment.bodyLoadFailed) {
            // Any load already in flight is cancelled first, so only one load can deliver a body.
            this.fragment.cancelPendingLoad();
            this.fragment.loadBodyIfNeeded();
        }

    }
}
