/*
 * One-shot listener that puts a saved LayoutTransition back on a container once a transition ends,
 * so a temporary transition can be used for a single change.
 */
package com.eldaren.email.ui.writer;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

class MessageComposeFragment$28 implements LayoutTransition.TransitionListener {
    final LayoutTransition savedTransition;
    final ViewGroup container;
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$28(MessageComposeFragment fragment, ViewGroup container, LayoutTransition savedTransition) {
        this.fragment = fragment;
        this.container = container;
        this.savedTransition = savedTransition;
    }
    
    @Override
    public void startTransition(LayoutTransition transition, ViewGroup group, View view, int transitionType) {
    }
    
    @Override
    public void endTransition(LayoutTransition transition, ViewGroup group, View view, int transitionType) {
        // Removing itself first means it acts on the first transition end only, restoring the
        // saved transition exactly once.
        transition.removeTransitionListener(this);
        this.container.setLayoutTransition(this.savedTransition);
    }
}
