package com.eldaren.email.ui.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.GestureDetector;
import android.view.MotionEvent;

class FilePreviewFragment$FilePreviewGestureListener extends GestureDetector.SimpleOnGestureListener {
    final FilePreviewFragment fragment;

    FilePreviewFragment$FilePreviewGestureListener(FilePreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // The first tap after a scroll only re-arms the toggle and does not show or hide the
        // action bar.
        if (fragment.showActionBarOnTap) {
            fragment.toggleActionBar();
        } else {
            fragment.showActionBarOnTap = true;
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Toggles between 1x and 2.5x. Each frame of the 300 ms animation calls scaleAt at the tap
        // point.
        float scale = Math.abs(fragment.currentScale - 1) < 0.01f ? 2.5f : 1f;
        final float x = e.getX();
        final float y = e.getY();

        final ValueAnimator zoomAnimator = ValueAnimator.ofFloat(fragment.currentScale, scale);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (Float) zoomAnimator.getAnimatedValue();
                fragment.scaleAt(scale, x, y);
            }
        });
        zoomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fragment.scrollView.setFlingEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                fragment.scrollView.setFlingEnabled(true);
            }
        });
        // Fling is turned off for the animation and turned back on whether the animation ends or
        // is cancelled.
        fragment.scrollView.setFlingEnabled(false);
        zoomAnimator.setDuration(300).start();
        return true;
    }
}
