package com.eldaren.email.ui.reader.multiple;

import android.view.animation.DecelerateInterpolator;

/**
 * Moves, old changes and adds start with no delay. Removes, new changes and moves run for 500. One
 * strategy class serves both old and new changes.
 */
public class ConversationItemAnimator extends BaseItemAnimator {
    static final DecelerateInterpolator interpolator = new DecelerateInterpolator(2);
    public ConversationItemAnimator() {
        setMoveDelay(0);
        setOldChangeDelay(0);
        setAddDelay(0);

        setRemoveDuration(500);
        setNewChangeDuration(500);
        setMoveDuration(500);

        setNewChangeStrategy(new ConversationItemAnimator$ChangeStrategy(this));
        setOldChangeStrategy(new ConversationItemAnimator$ChangeStrategy(this));
        setMoveStrategy(new ConversationItemAnimator$MoveStrategy(this));
        setAddStrategy(new ConversationItemAnimator$AddStrategy(this));
    }
}
