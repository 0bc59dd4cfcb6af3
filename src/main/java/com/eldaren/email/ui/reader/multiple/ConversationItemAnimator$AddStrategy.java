package com.eldaren.email.ui.reader.multiple;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.view.View;

class ConversationItemAnimator$AddStrategy extends BaseItemAnimator$AddStrategy {

    final ConversationItemAnimator animator;

    ConversationItemAnimator$AddStrategy(ConversationItemAnimator animator) {
        this.animator = animator;
    }

    @Override
    public void prepareAdd(@NonNull BaseItemAnimator$AddInfo addInfo) {
        View view = addInfo.holder.itemView;
        // Starts at 0.2, and animateAdd runs to 1.0. finishAdd forces 1.0, so an interrupted add
        // still ends at the final value.
        ViewCompat.setAlpha(view, 0.2F);
    }

    @Override
    @NonNull
    public ViewPropertyAnimatorCompat animateAdd(@NonNull BaseItemAnimator$AddInfo addInfo) {
        View view = addInfo.holder.itemView;
        return ViewCompat.animate(view).alpha(1.0F);
    }

    @Override
    public void finishAdd(@NonNull BaseItemAnimator$AddInfo addInfo) {
        View view = addInfo.holder.itemView;
        ViewCompat.setAlpha(view, 1.0F);
    }
}
