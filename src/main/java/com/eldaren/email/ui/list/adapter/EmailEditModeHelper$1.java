/*
 * Frame listener that forwards each animated integer value of the check animation to the helper's
 * adapter through setCheckAnimation.
 */
package com.eldaren.email.ui.list.adapter;

import android.animation.ValueAnimator;

class EmailEditModeHelper$1 implements ValueAnimator.AnimatorUpdateListener {
    final EmailEditModeHelper helper;

    EmailEditModeHelper$1(EmailEditModeHelper helper) {
        this.helper = helper;
    }

    public void onAnimationUpdate(ValueAnimator animation) {
        helper.adapter.setCheckAnimation(((Integer) animation.getAnimatedValue()).intValue());
    }
}
