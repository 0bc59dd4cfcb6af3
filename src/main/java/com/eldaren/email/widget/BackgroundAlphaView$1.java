package com.eldaren.email.widget;

import android.animation.ValueAnimator;

class BackgroundAlphaView$1 implements ValueAnimator.AnimatorUpdateListener {
    BackgroundAlphaView owner;

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Copies the animated int into alpha and redraws so each frame uses it.
        owner.alpha = (int) owner.alphaAnimator.getAnimatedValue();
        owner.invalidate();
    }
}
