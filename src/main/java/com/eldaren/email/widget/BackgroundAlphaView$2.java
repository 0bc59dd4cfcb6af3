package com.eldaren.email.widget;

import android.animation.Animator;

class BackgroundAlphaView$2 implements Animator.AnimatorListener {
    BackgroundAlphaView owner;

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // blinkState starts false, so the gaps after successive fades run 200, 1800, 200, 1800 ms.
        long duration = owner.blinkState? 1800:200;
        owner.blinkState = !owner.blinkState;
        owner.hostView.postDelayed(new BackgroundAlphaView$AlpahAnimationAction(owner), duration);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
