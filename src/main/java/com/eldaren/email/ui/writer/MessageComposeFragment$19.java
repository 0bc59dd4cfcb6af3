/*
 * Runnable wrapper around the fragment's refreshLayout, so a layout refresh can be posted to run
 * later.
 */
package com.eldaren.email.ui.writer;

class MessageComposeFragment$19 implements Runnable {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$19(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        this.fragment.refreshLayout();
    }
}
