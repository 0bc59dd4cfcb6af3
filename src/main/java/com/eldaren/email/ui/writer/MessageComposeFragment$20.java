/*
 * Runnable wrapper around the fragment's refreshContent, so a content refresh can be posted to run
 * later.
 */
package com.eldaren.email.ui.writer;

class MessageComposeFragment$20 implements Runnable {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$20(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        this.fragment.refreshContent();
    }
}
