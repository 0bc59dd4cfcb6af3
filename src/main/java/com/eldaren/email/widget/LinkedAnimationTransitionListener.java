/*
 * LayoutTransition listener that, when a transition ends, runs the end action of the node that
 * follows its animation.
 */
package com.eldaren.email.widget;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

class LinkedAnimationTransitionListener implements LayoutTransition.TransitionListener {
    LinkedAnimation animation;

    LinkedAnimationTransitionListener() {}

    @Override
    public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
    }


    @Override
    public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
        // animation must be assigned before the first transition ends, and a non-null next needs a
        // non-null endAction.
        if(animation.next != null) {
            animation.next.endAction.run();
        }
    }
}
