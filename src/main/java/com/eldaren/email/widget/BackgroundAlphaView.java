package com.eldaren.email.widget;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Paints a rectangle over the whole view whose alpha fades from 255 to 0, repeating while the view
 * is visible.
 */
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
        // Size is cached on the first draw where it is nonzero; later size changes are not picked
        // up once both are set.
        if (height == 0 || width == 0) {
            height = getHeight();
            width = getWidth();
        }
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
        // Hidden: the running fade is cancelled. Visible: the first fade is posted on hostView
        // 1800 ms later.
        if (visibility != View.VISIBLE) {
            if (alphaAnimator.isRunning()) {
                alphaAnimator.cancel();
            }
        } else {
            this.hostView.postDelayed(new BackgroundAlphaView$AlpahAnimationAction(this), 1800);
        }
    }

    protected BackgroundAlphaView() {
        super(null);
    }
}
