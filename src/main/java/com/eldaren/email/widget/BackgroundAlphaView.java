/*
 * Paints a full-size rectangle whose alpha is driven by one ValueAnimator, giving a repeating
 * fade. When the view becomes visible, a fade from 255 to 0 over 200 ms is posted to start after
 * 1800 ms. Each time a fade ends, the end listener flips blinkState and posts the next fade, so
 * the pauses between fades alternate. The update listener copies every animated value into alpha
 * and invalidates, and onDraw paints with it. Hiding the view cancels a running fade.
 */
package com.eldaren.email.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class BackgroundAlphaView extends View {
    ValueAnimator alphaAnimator;
    int alpha;
    private Paint paint;
    private int height;
    private int width;
    View hostView;
    boolean blinkState;

    @Override
    protected void onDraw(Canvas canvas) {
        // The size is cached on the first draw that sees non-zero dimensions, and is not re-read
        // after both are non-zero.
        if (height == 0 || width == 0) {
            height = getHeight();
            width = getWidth();
        }
        // Only the paint's alpha changes from frame to frame.
        paint.setAlpha(alpha);
        canvas.drawRect(0, 0, width, height, paint);
    }

    final void startFadeAnimation() {
        alphaAnimator.setIntValues(255, 0);
        alphaAnimator.setDuration(200);
        alphaAnimator.start();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != View.VISIBLE) {
            if (alphaAnimator.isRunning()) {
                alphaAnimator.cancel();
            }
        } else {
            // Posting through hostView, which is this view, delays the first fade by 1800 ms after
            // the view is shown.
            this.hostView.postDelayed(new AlpahAnimationAction(this), 1800);
        }
    }

    protected BackgroundAlphaView(Context context) {
        super(context);
        paint = new Paint();
        hostView = this;
        alphaAnimator = new ValueAnimator();
        AlphaUpdateListener updateListener = new AlphaUpdateListener();
        updateListener.owner = this;
        alphaAnimator.addUpdateListener(updateListener);
        FadeEndListener endListener = new FadeEndListener();
        endListener.owner = this;
        alphaAnimator.addListener(endListener);
    }

    static class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        BackgroundAlphaView owner;

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The animator was given int values, so its animated value is an Integer and can be
            // cast directly.
            owner.alpha = (int) owner.alphaAnimator.getAnimatedValue();
            owner.invalidate();
        }
    }

    static class FadeEndListener implements Animator.AnimatorListener {
        BackgroundAlphaView owner;

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Worked case: with blinkState false the next fade waits 200 ms and the flag becomes
            // true, and after that fade the wait is 1800 ms and it turns false again.
            long duration = owner.blinkState? 1800:200;
            owner.blinkState = !owner.blinkState;
            owner.hostView.postDelayed(new AlpahAnimationAction(owner), duration);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Holds the view so that a delayed post can start its next fade.
     */
    static class AlpahAnimationAction implements Runnable {
        final BackgroundAlphaView view;

        AlpahAnimationAction(BackgroundAlphaView view) {
            this.view = view;
        }

        @Override
        public void run() {
            view.startFadeAnimation();
        }
    }
}
