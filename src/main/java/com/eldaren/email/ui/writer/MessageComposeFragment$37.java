/*
 * Check before running a continuation: with an encryption problem the continuation is handed to
 * runWhenReady, otherwise it runs at once.
 */
package com.eldaren.email.ui.writer;

class MessageComposeFragment$37 implements Runnable {
    final Runnable continuation;
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$37(MessageComposeFragment fragment, Runnable continuation) {
        this.fragment = fragment;
        this.continuation = continuation;
    }
    
    @Override
    public void run() {
        if(this.fragment.hasEncryptionProblem()) {
            MessageComposeFragment.runWhenReady(this.fragment, this.continuation);
        } else {
            this.continuation.run();
        }
        
    }
}
