// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh), which no Maven registry serves.
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.MotionEvent;
import android.view.View;

/**
 * Decides for one kind of view whether it is scrolled to its top, so that a pull starts a refresh.
 */
public interface ViewDelegate {
    boolean isReadyForPull(View view, float x, float y);

    void detectViewDelegateGesture(View view, MotionEvent event);
}
