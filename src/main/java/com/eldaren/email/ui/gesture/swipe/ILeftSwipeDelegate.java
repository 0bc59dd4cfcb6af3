/*
 * Callbacks a left-swipe gesture uses to find the touched item view and its position, read the
 * maximum offset and button width, set visibility and offset, and animate opening and closing.
 */
package com.eldaren.email.ui.gesture.swipe;

import android.view.MotionEvent;
import android.view.View;

public interface ILeftSwipeDelegate {
    View findItemView(MotionEvent event);
    boolean canSwipe();
    int findPosition(MotionEvent event);
    void resetItem(int position);
    int getMaxOffset();
    void onSwipeEnd();
    int getButtonWidth();
    void setVisibility(int visibility);
    void setSwipingView(View swipingView);
    View getSwipingView();
    void setSwipeOffset(int offset, boolean immediate);
    void animateOpen(int target, long resetDuration);
    void animateClose(long resetDuration, Runnable complete);
}
