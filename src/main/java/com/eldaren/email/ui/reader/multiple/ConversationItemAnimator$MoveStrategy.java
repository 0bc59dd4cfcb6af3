package com.eldaren.email.ui.reader.multiple;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.view.View;

class ConversationItemAnimator$MoveStrategy extends BaseItemAnimator$MoveStrategy {

    final ConversationItemAnimator animator;

    ConversationItemAnimator$MoveStrategy(ConversationItemAnimator animator) {
        this.animator = animator;
    }

    @Override
    public void prepareMove(@NonNull BaseItemAnimator$MoveInfo moveInfo) {
        View view = moveInfo.holder.itemView;
        int fromX = moveInfo.fromX;
        int toX = moveInfo.toX;
        int deltaX = toX - fromX;
        // Uses the same 2000 cap as ChangeStrategy. Here prepareMove limits leftward deltas, and
        // animateMove handles rightward ones over 2000.
        if(deltaX < -2000) {
            deltaX = -2000;
        }

        if(deltaX != 0) {
            ViewCompat.setTranslationX(view, (float)(-deltaX));
        }

    }

    @Override
    public ViewPropertyAnimatorCompat animateMove(@NonNull BaseItemAnimator$MoveInfo moveInfo) {
        View view = moveInfo.holder.itemView;
        int fromX = moveInfo.fromX;
        int toX = moveInfo.toX;
        int deltaX = toX - fromX;
        int toTranslationX = 0;
        // For example, a deltaX of 2600 ends at -600. A delta at or below 2000 ends at 0.
        if(deltaX > 2000) {
            toTranslationX = -deltaX + 2000;
        }

        ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
        // A zero delta sets no target, so a purely vertical move gets only the interpolator.
        if(deltaX != 0) {
            animator = animator.translationX((float) toTranslationX);
        }

        return animator.setInterpolator(ConversationItemAnimator.interpolator);
    }
}
