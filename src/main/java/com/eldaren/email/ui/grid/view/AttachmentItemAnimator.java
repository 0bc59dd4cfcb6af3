/*
 * Configures the shared item animator so removed attachments shrink to nothing in 120 ms and moves
 * take 250 ms. The listener scales a view from full size to zero, and it restores full size when
 * the animation starts or is cancelled, so a recycled view is not left shrunk.
 */
package com.eldaren.email.ui.grid.view;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.view.View;

import com.eldaren.email.ui.reader.multiple.BaseItemAnimator;

public class AttachmentItemAnimator extends BaseItemAnimator {
    public AttachmentItemAnimator() {
        setRemoveAnimatorListener(new ScaleAlphaAnimator());
        setRemoveDuration(120);
        setMoveDuration(250);
    }

    private class ScaleAlphaAnimator extends ItemAnimatorListener {
        @Override
        public void onCancel(Object animation) {
            // The animation object is expected to be the ItemInfo of the item being removed.
            resetView(((ItemInfo)animation));
        }

        @Override
        public void onStart(Object animation) {
            prepareView(((ItemInfo)animation));
        }

        @Override
        public void prepareView(ItemInfo info) {
            View view = info.holder.itemView;
            ViewCompat.setScaleX(view, 1f);
            ViewCompat.setScaleY(view, 1f);
        }

        @Override
        public ViewPropertyAnimatorCompat animateView(ItemInfo info) {
            return ViewCompat.animate(info.holder.itemView).scaleX(0f).scaleY(0f);
        }

        @Override
        public void resetView(ItemInfo info) {
            View view = info.holder.itemView;
            ViewCompat.setScaleX(view, 1f);
            ViewCompat.setScaleY(view, 1f);
        }
    }
}
