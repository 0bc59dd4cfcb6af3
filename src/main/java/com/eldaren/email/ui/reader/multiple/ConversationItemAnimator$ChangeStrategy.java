package com.eldaren.email.ui.reader.multiple;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * One instance of this class handles old changes and another handles new changes. A null holder is
 * skipped, or gets a null animator.
 */
class ConversationItemAnimator$ChangeStrategy extends BaseItemAnimator$ChangeStrategy {

    final ConversationItemAnimator animator;

    ConversationItemAnimator$ChangeStrategy(ConversationItemAnimator animator) {
        this.animator = animator;
    }

    @Override
    public void prepareChange(
            @NonNull BaseItemAnimator$ChangeInfo changeInfo) {
        if(changeInfo.oldHolder != null) {
            RecyclerView.ViewHolder oldHolder = changeInfo.oldHolder;
            int fromX = changeInfo.fromX;
            int toX = changeInfo.toX;
            int translationX = toX - fromX;
            // The shift is capped at 2000 to the left, so the value passed below is never above
            // 2000. For example, toX - fromX = -3000 gives 2000.
            if(translationX < -2000) {
                translationX = -2000;
            }

            if(changeInfo.newHolder != null && changeInfo.newHolder.itemView != null) {
                View view = changeInfo.newHolder.itemView;
                ViewCompat.setTranslationX(view, (float)(-translationX));
                // The old view is set to 0 only when both holders use the same view class.
                // Otherwise it keeps its current value.
                if(changeInfo.oldHolder.itemView.getClass() == changeInfo.newHolder.itemView.getClass()) {
                    View oldView = oldHolder.itemView;
                    ViewCompat.setAlpha(oldView, 0.0F);
                }
            }

        }
    }

    @Override
    @Nullable
    public ViewPropertyAnimatorCompat animateOldChange(@NonNull BaseItemAnimator$ChangeInfo changeInfo) {
        if(changeInfo.oldHolder == null) {
            return null;
        } else {
            View view = changeInfo.oldHolder.itemView;
            ViewPropertyAnimatorCompat animatorCompat;
            int fromX = changeInfo.fromX;
            int toX = changeInfo.toX;
            int translationX = toX - fromX;
            int toTranslationX = 0;
            // A rightward shift over 2000 ends at 2000 - shift. For example, a shift of 2500 ends
            // at -500. Smaller shifts end at 0.
            if(translationX > 2000) {
                toTranslationX = -translationX + 2000;
            }
            animatorCompat = ViewCompat.animate(view)
                    .translationX((float)toTranslationX)
                    .alpha(0.0F);
            return animatorCompat.setInterpolator(ConversationItemAnimator.interpolator);
        }
    }

    @Override
    @Nullable
    public ViewPropertyAnimatorCompat animateNewChange(@NonNull BaseItemAnimator$ChangeInfo changeInfo) {
        if(changeInfo.newHolder == null) {
            return null;
        } else {
            View view = changeInfo.newHolder.itemView;
            int fromX = changeInfo.fromX;
            int toX = changeInfo.toX;
            int translationX = toX - fromX;
            int toTranslationX = 0;
            if(translationX > 2000) {
                toTranslationX = -translationX + 2000;
            }
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
            // With no horizontal shift, only the 1.0 target and the interpolator are applied.
            if(translationX != 0) {
                animator = animator.translationX((float) toTranslationX);
            }
            animator = animator.alpha(1.0F);
            return animator.setInterpolator(ConversationItemAnimator.interpolator);
        }
    }

    @Override
    public void resetOldChange(@NonNull BaseItemAnimator$ChangeInfo changeInfo) {
        // Restores 1.0 after animateOldChange drove the old view to 0, so it does not stay at 0.
        if(changeInfo.oldHolder != null) {
            View view = changeInfo.oldHolder.itemView;
            ViewCompat.setAlpha(view, 1.0F);
        }
    }
}
