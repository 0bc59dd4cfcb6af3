/*
 * Contract between the quick-scroll gesture and the list it drives: the gesture asks whether
 * scrolling is possible, moves or syncs a thumb label, and receives position and stop callbacks.
 */
package com.eldaren.email.ui.gesture.quickscroll;

import android.widget.TextView;

public interface IQuickScrollDelegate {
    boolean canQuickScroll();

    void onQuickScrollStarted();

    void moveThumbTo(int thumbOffset, float offset, float threshold, TextView thumb);

    void setScrollListener(IScrollListener scrollListener);

    void syncThumbToPosition(int position, int thumbOffset, TextView thumb);

    int getViewHeight();

    int getViewWidth();

    int getTopInset();

    public interface IScrollListener {
        void onPositionChanged(int position);

        void onScrollStopped();
    }
}
