// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh), which no Maven registry serves.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Told when the user has pulled a pullable view far enough to start a refresh.
 */
public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
