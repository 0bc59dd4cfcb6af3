/*
 * Lifecycle listener for one check animation: on start it sets the adapter's scroll offset to the
 * animation's start value, and on end it resets the scroll. Both end and cancel detach this
 * listener and its paired update listener from the helper's current animator, so a replaced
 * animator stops driving the adapter.
 */
package com.eldaren.email.ui.list.adapter;

import android.animation.Animator;
import android.animation.ValueAnimator;

class EmailEditModeHelper$2 implements Animator.AnimatorListener {
    final EmailEditModeHelper helper;
    final int startValue;
    final ValueAnimator.AnimatorUpdateListener updateListener;

    EmailEditModeHelper$2(EmailEditModeHelper helper, int startValue, ValueAnimator.AnimatorUpdateListener updateListener) {
        this.helper = helper;
        this.startValue = startValue;
        this.updateListener = updateListener;
    }

    public void onAnimationCancel(Animator animation) {
        helper.animator.removeListener(this);
        helper.animator.removeUpdateListener(updateListener);
    }

    public void onAnimationEnd(Animator animation) {
        helper.adapter.resetScroll();
        helper.animator.removeListener(this);
        helper.animator.removeUpdateListener(updateListener);
    }

    public void onAnimationRepeat(Animator animation) {
    }

    public void onAnimationStart(Animator animation) {
        helper.adapter.setScrollOffset(startValue);
    }
}
