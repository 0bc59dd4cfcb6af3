package com.eldaren.email.widget;

/**
 * Runnable posted on hostView that starts one 200 ms fade on the given view.
 */
class BackgroundAlphaView$AlpahAnimationAction implements Runnable {
    final BackgroundAlphaView view;

    BackgroundAlphaView$AlpahAnimationAction(BackgroundAlphaView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.startFadeAnimation();
    }
}
