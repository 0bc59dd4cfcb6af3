/*
 * Focus listener that shows the address bar's add button only while the watched view holds focus,
 * and hides it again when focus leaves.
 */
package com.eldaren.email.ui.writer;

import android.view.View;

class MessageComposeFragment$6 implements View.OnFocusChangeListener {
    final MessageComposeFragment fragment;

    MessageComposeFragment$6(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        this.fragment.addressBar.setShowAddButton(hasFocus);
    }
}
