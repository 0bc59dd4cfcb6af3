/*
 * Supplies RecyclerView item animations built from horizontal translation and alpha, with one
 * shared decelerating interpolator and 500 ms move, change and add durations set in the
 * constructor. The constructor creates three helpers and passes them to the one-letter setters: a
 * change helper, a slide helper and a fade helper. Each helper pairs a method that sets a view's
 * starting state with one that returns an animator toward its end state. The change helper's
 * resetChange restores the old view's alpha.
 */
package com.eldaren.email.ui.reader.multiple;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class ReaderItemAnimator extends BaseItemAnimator {

    /**
     * Static, so every instance uses the same one; the slide and change animators set it, but
     * animateFadeIn does not.
     */
    private static final DecelerateInterpolator interpolator = new DecelerateInterpolator(2.0F);

    /**
     * Only move, change and add durations are set to 500 ms here; two separate ChangeAnimator
     * instances are created, and the two a calls differ only by argument type.
     */
    public ReaderItemAnimator() {
        i(0L);
        j(0L);
        k(0L);
        setMoveDuration(500L);
        setChangeDuration(500L);
        setAddDuration(500L);
        b(new ChangeAnimator());
        a(new ChangeAnimator());
        c(new SlideAnimator());
        a(new FadeAnimator());
    }

    private class SlideAnimator extends SlideAnimatorBase {

        @Override
        public void runSlideRemove(Object animateInfo) {
            SlideInfo slideInfo = (SlideInfo)animateInfo;
            applySlide(slideInfo);
        }

        @Override
        public void applySlide(SlideInfo slideInfo) {
            View view = slideInfo.holder.itemView;
            int deltaX = slideInfo.toX - slideInfo.fromX;
            // Offsets beyond 2000px are clamped so the view starts at most that far away.
            deltaX = deltaX >= -2000 ? deltaX : -2000;
            if (deltaX != 0) {
                ViewCompat.setTranslationX(view, (float) -deltaX);
            }
        }

        @Override
        public ViewPropertyAnimatorCompat animateSlide(SlideInfo slideInfo) {
            View view = slideInfo.holder.itemView;
            int deltaX = slideInfo.toX - slideInfo.fromX;
            int end = deltaX > 2000 ? -deltaX + 2000 : 0;
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
            if (deltaX != 0) {
                animator = animator.translationX(end);
            }
            return animator.setInterpolator(interpolator);
        }
    }

    private class ChangeAnimator extends ChangeAnimatorBase {

        @Override
        public void applyChange(ChangeInfo changeInfo) {
            RecyclerView.ViewHolder oldHolder = changeInfo.oldHolder;
            if (oldHolder != null) {
                int deltaX = changeInfo.toX - changeInfo.fromX;
                deltaX = deltaX >= -2000 ? deltaX : -2000;
                if (changeInfo.newHolder != null && changeInfo.newHolder.itemView != null) {
                    ViewCompat.setTranslationX(changeInfo.newHolder.itemView, (float) -deltaX);
                    Class<? extends View> oldHolderClass = changeInfo.oldHolder.itemView.getClass();
                    Class<? extends View> newHolderClass = changeInfo.newHolder.itemView.getClass();
                    if (oldHolderClass == newHolderClass) {
                        ViewCompat.setAlpha(oldHolder.itemView, 0.0F);
                    }
                }
            }
        }

        @Override
        public ViewPropertyAnimatorCompat animateOldHolder(ChangeInfo changeInfo) {
            ViewPropertyAnimatorCompat animatorCompat;
            if (changeInfo.oldHolder == null) {
                animatorCompat = null;
            } else {
                View view = changeInfo.oldHolder.itemView;
                int deltaX = changeInfo.toX - changeInfo.fromX;
                int end = deltaX > 2000 ? -deltaX + 2000 : 0;
                animatorCompat = ViewCompat.animate(view).translationX(end).alpha(0.0F).setInterpolator(interpolator);
            }
            return animatorCompat;
        }

        @Override
        public ViewPropertyAnimatorCompat animateNewHolder(ChangeInfo changeInfo) {
            ViewPropertyAnimatorCompat animatorCompat;
            if (changeInfo.newHolder == null) {
                animatorCompat = null;
            } else {
                View view = changeInfo.newHolder.itemView;
                int deltaX = changeInfo.toX - changeInfo.fromX;
                int end = deltaX > 2000 ? -deltaX + 2000 : 0;
                animatorCompat = ViewCompat.animate(view);
                if (deltaX != 0) {
                    animatorCompat = animatorCompat.translationX(end);
                }
                animatorCompat = animatorCompat.alpha(1.0F).setInterpolator(interpolator);
            }
            return animatorCompat;
        }

        @Override
        public void resetChange(ChangeInfo changeInfo) {
            if (changeInfo.oldHolder != null) {
                ViewCompat.setAlpha(changeInfo.oldHolder.itemView, 1.0F);
            }
        }
    }

    private class FadeAnimator extends TypedAnimator {

        @Override
        public void runAdd(Object animateInfo) {
            FadeInfo fadeInfo = (FadeInfo)animateInfo;
            resetFade(fadeInfo);
        }

        @Override
        public void runRemove(Object animateInfo) {
            FadeInfo fadeInfo = (FadeInfo)animateInfo;
            prepareFade(fadeInfo);
        }

        @Override
        public void prepareFade(FadeInfo fadeInfo) {
            ViewCompat.setAlpha(fadeInfo.holder.itemView, 0.2F);
        }

        @Override
        public ViewPropertyAnimatorCompat animateFadeIn(FadeInfo fadeInfo) {
            return ViewCompat.animate(fadeInfo.holder.itemView).alpha(1.0F);
        }

        @Override
        public void resetFade(FadeInfo fadeInfo) {
            ViewCompat.setAlpha(fadeInfo.holder.itemView, 1.0F);
        }

    }

}
