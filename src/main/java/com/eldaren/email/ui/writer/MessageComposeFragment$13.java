/*
 * Focus listener for the bcc recipient editor, toggling its add button with focus and scrolling
 * the form when it gains focus.
 */
package com.eldaren.email.ui.writer;

import android.view.View;

import com.eldaren.email.utils.email.UiUtilities;

class MessageComposeFragment$13 implements View.OnFocusChangeListener {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$13(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        this.fragment.bccEditor.setShowAddButton(hasFocus);
        if(hasFocus) {
            // Bcc sits below both to and cc, so the offset is their summed heights, e.g. 120 + 80
            // = 200 pixels.
            int height = this.fragment.toEditor.getHeight() + this.fragment.ccEditor.getHeight();
            UiUtilities.smoothScrollTo(this.fragment.scrollView, MessageComposeFragment.computeScrollY(this.fragment, height));
        }
    }
}
