/*
 * Click listener that forwards to the fragment's onActionClicked; it ignores the clicked view, so
 * one instance can serve any view.
 */
package com.eldaren.email.ui.writer;

import android.view.View;

class MessageComposeFragment$17 implements View.OnClickListener {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$17(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(View view) {
        this.fragment.onActionClicked();
    }
}
