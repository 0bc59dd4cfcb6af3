package com.eldaren.email.ui.writer;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.utils.email.UiUtilities;

/**
 * Applies a height change and a focus request that were deferred until the layout animation ends.
 */
class MessageComposeFragment$ShowHideTransition implements LayoutTransition.TransitionListener {
    final MessageComposeFragment fragment;

    MessageComposeFragment$ShowHideTransition(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
    }

    @Override
    public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
        // Each flag is cleared before it is acted on, so each deferred step runs once.
        if(this.fragment.pendingHeightChange) {
            this.fragment.pendingHeightChange = false;
            // Combined header height, for example 120 px + 80 px = 200 px.
            int headerHeight = this.fragment.addressBar.getHeight() + this.fragment.headerView.getHeight();
            UiUtilities.findView(this.fragment.spacerView, MessageComposeFragment.access$5700(this.fragment, headerHeight));
        }

        if(this.fragment.pendingFocus) {
            this.fragment.pendingFocus = false;
            // Focus is requested only after the animation, once the recipient editor is laid out.
            this.fragment.recipientEditor.getEditor().requestFocus();
        }

    }
}
