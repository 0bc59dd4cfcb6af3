/*
 * Sets up how conversation rows animate in a RecyclerView. The constructor zeroes the move,
 * old-change and add delays, sets 500 ms durations for remove, new-change and move, and installs
 * strategy objects that the base animator calls. Each strategy pairs a prepare step, which sets a
 * starting translation or alpha, with an animate step, which returns a ViewPropertyAnimatorCompat
 * running to the end values. Horizontal offsets are bounded by 2000 pixels in the checks below.
 */
package com.eldaren.email.ui.reader.multiple;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class ConversationItemAnimator extends BaseItemAnimator {
    /**
     * A factor of 2 makes the slowdown stronger than the default of 1. The change and move
     * animations share this instance; animateAdd sets no interpolator.
     */
    static final DecelerateInterpolator interpolator = new DecelerateInterpolator(2);
    public ConversationItemAnimator() {
        setMoveDelay(0);
        setOldChangeDelay(0);
        setAddDelay(0);

        setRemoveDuration(500);
        setNewChangeDuration(500);
        setMoveDuration(500);

        // Old and new changes get separate instances of the same class, and each overridden method
        // reads only the holder it needs.
        setNewChangeStrategy(new ChangeStrategy(this));
        setOldChangeStrategy(new ChangeStrategy(this));
        setMoveStrategy(new MoveStrategy(this));
        setAddStrategy(new AddStrategy(this));
    }

    static class ChangeStrategy extends BaseItemAnimator.ChangeStrategy {

        final ConversationItemAnimator animator;

        ChangeStrategy(ConversationItemAnimator animator) {
            this.animator = animator;
        }

        @Override
        public void prepareChange(
                @NonNull BaseItemAnimator.ChangeInfo changeInfo) {
            if(changeInfo.oldHolder != null) {
                RecyclerView.ViewHolder oldHolder = changeInfo.oldHolder;
                int fromX = changeInfo.fromX;
                int toX = changeInfo.toX;
                int translationX = toX - fromX;
                // Only large negative deltas are clamped here. For fromX 300 and toX -2500 the
                // delta is -2800, clamped to -2000, so the new view starts at +2000. A delta of
                // +2500 stays unclamped and starts at -2500.
                if(translationX < -2000) {
                    translationX = -2000;
                }

                if(changeInfo.newHolder != null && changeInfo.newHolder.itemView != null) {
                    View view = changeInfo.newHolder.itemView;
                    // Shifting by the negative delta puts the new view where the old one was, and
                    // animateNewChange slides it back.
                    ViewCompat.setTranslationX(view, (float)(-translationX));
                    // The new view is set to 0 only when both holders use the same view class.
                    // Otherwise it keeps its current value.
                    if(changeInfo.oldHolder.itemView.getClass() == changeInfo.newHolder.itemView.getClass()) {
                        View oldView = oldHolder.itemView;
                        // Hidden here so animateNewChange can fade it in to alpha 1.
                        ViewCompat.setAlpha(view, 0.0F);
                    }
                }

            }
        }

        @Override
        @Nullable
        public ViewPropertyAnimatorCompat animateOldChange(@NonNull BaseItemAnimator.ChangeInfo changeInfo) {
            if(changeInfo.oldHolder == null) {
                return null;
            } else {
                View view = changeInfo.oldHolder.itemView;
                ViewPropertyAnimatorCompat animatorCompat;
                int fromX = changeInfo.fromX;
                int toX = changeInfo.toX;
                int translationX = toX - fromX;
                int toTranslationX = 0;
                if(translationX > 2000) {
                    // For a delta of 2600 the old view ends at -600; otherwise it returns to
                    // translation 0 while fading out.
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
        public ViewPropertyAnimatorCompat animateNewChange(@NonNull BaseItemAnimator.ChangeInfo changeInfo) {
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
                // An unmoved view keeps its current translation, but alpha always animates to 1 to
                // undo the hidden start set by prepareChange.
                if(translationX != 0) {
                    animator = animator.translationX((float) toTranslationX);
                }
                animator = animator.alpha(1.0F);
                return animator.setInterpolator(ConversationItemAnimator.interpolator);
            }
        }

        @Override
        public void resetOldChange(@NonNull BaseItemAnimator.ChangeInfo changeInfo) {
            if(changeInfo.oldHolder != null) {
                View view = changeInfo.oldHolder.itemView;
                // animateOldChange leaves the old view at alpha 0, so alpha is restored before the
                // holder can be reused.
                ViewCompat.setAlpha(view, 1.0F);
            }
        }
    }

    static class MoveStrategy extends BaseItemAnimator.MoveStrategy {

        final ConversationItemAnimator animator;

        MoveStrategy(ConversationItemAnimator animator) {
            this.animator = animator;
        }

        @Override
        public void prepareMove(@NonNull BaseItemAnimator.MoveInfo moveInfo) {
            View view = moveInfo.holder.itemView;
            int fromX = moveInfo.fromX;
            int toX = moveInfo.toX;
            int deltaX = toX - fromX;
            // Same clamping as prepareChange. A zero delta leaves any existing translation
            // untouched.
            if(deltaX < -2000) {
                deltaX = -2000;
            }

            if(deltaX != 0) {
                ViewCompat.setTranslationX(view, (float)(-deltaX));
            }

        }

        @Override
        public ViewPropertyAnimatorCompat animateMove(@NonNull BaseItemAnimator.MoveInfo moveInfo) {
            View view = moveInfo.holder.itemView;
            int fromX = moveInfo.fromX;
            int toX = moveInfo.toX;
            int deltaX = toX - fromX;
            int toTranslationX = 0;
            if(deltaX > 2000) {
                // A delta of 2400 ends at -400; smaller deltas end at 0.
                toTranslationX = -deltaX + 2000;
            }

            ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
            if(deltaX != 0) {
                animator = animator.translationX((float) toTranslationX);
            }

            return animator.setInterpolator(ConversationItemAnimator.interpolator);
        }
    }

    static class AddStrategy extends BaseItemAnimator.AddStrategy {

        final ConversationItemAnimator animator;

        AddStrategy(ConversationItemAnimator animator) {
            this.animator = animator;
        }

        @Override
        public void prepareAdd(@NonNull BaseItemAnimator.AddInfo addInfo) {
            View view = addInfo.holder.itemView;
            // Adds start dimmed at 0.2 rather than invisible, and animateAdd fades them to 1.
            ViewCompat.setAlpha(view, 0.2F);
        }

        @Override
        @NonNull
        public ViewPropertyAnimatorCompat animateAdd(@NonNull BaseItemAnimator.AddInfo addInfo) {
            View view = addInfo.holder.itemView;
            return ViewCompat.animate(view).alpha(1.0F);
        }

        @Override
        public void finishAdd(@NonNull BaseItemAnimator.AddInfo addInfo) {
            View view = addInfo.holder.itemView;
            // Forces full opacity even if the fade was cut short.
            ViewCompat.setAlpha(view, 1.0F);
        }
    }
}
