/*
 * Focus listener for the cc recipient editor that shows its add button only while it has focus and
 * scrolls the form when focus arrives.
 */
package com.eldaren.email.ui.writer;

import android.view.View;

import com.eldaren.email.utils.email.UiUtilities;

class MessageComposeFragment$10 implements View.OnFocusChangeListener {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$10(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        this.fragment.ccEditor.setShowAddButton(hasFocus);
        if(hasFocus) {
            // Cc sits below the to editor, so the to editor's height is the offset handed to
            // computeScrollY.
            int height = this.fragment.toEditor.getHeight();
            UiUtilities.smoothScrollTo(this.fragment.scrollView, MessageComposeFragment.computeScrollY(this.fragment, height));
        }
    }
}
