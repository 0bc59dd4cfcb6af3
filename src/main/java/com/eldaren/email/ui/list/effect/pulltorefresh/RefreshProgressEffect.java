/*
 * Mirrors refresh progress in the pull-to-refresh layout's spinner. onDestroy marks a refresh as
 * started and stamps the time, and onJobFinished clears it. updateRefreshState pushes the flag to
 * the layout whenever the flag, the active state or the list position changes. The spinner stays
 * up for at least two seconds after the start.
 */
package com.eldaren.email.ui.list.effect.pulltorefresh;

import com.eldaren.email.api.job.Job.FinishResult;
import com.eldaren.email.ui.list.effect.AbstractEffect;

import java.util.concurrent.TimeUnit;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class RefreshProgressEffect extends AbstractEffect {

  private PullToRefreshLayout refreshLayout;
  private boolean refreshing = false;
  /**
   * Long.MAX_VALUE means no start time is recorded.
   */
  private long refreshStartTime = Long.MAX_VALUE;

  public RefreshProgressEffect(PullToRefreshLayout refreshLayout){
    this.refreshLayout = refreshLayout;
    updateRefreshState();
  }

  @Override
  public void init() {
    this.effectType = 0;
  }

  @Override
  public int getConflictMask() {
    return 16;
  }

  @Override
  public void onDestroy() {
    refreshing = true;
    refreshStartTime = System.currentTimeMillis();
    updateRefreshState();
  }

  @Override
  public void onJobFinished(Job.FinishResult result) {
    refreshing = false;
    // Finishing 500 ms after the start leaves 1500, so the update is posted 1500 ms later;
    // finishing after 2500 ms gives -500 and updates at once. With no recorded start the result is
    // a huge positive value, and the upper bound sends it to the immediate branch.
    long leftMills = TimeUnit.SECONDS.toMillis(2) - (System.currentTimeMillis() - refreshStartTime);
    refreshStartTime = Long.MAX_VALUE;

    if(leftMills > 0 && leftMills < TimeUnit.SECONDS.toMillis(2)) {
      refreshLayout.postDelayed(new Runnable() {
        @Override
        public void run() {
          // Reads refreshing when it runs, so a refresh started during the delay keeps the spinner
          // showing.
          updateRefreshState();
        }
      }, leftMills);
    } else {
      updateRefreshState();
    }
  }

  @Override
  public void onResume() {
    refreshing = false;
    updateRefreshState();
  }

  @Override
  public void setActive(boolean active) {
    super.setActive(active);
    updateRefreshState();
  }

  @Override
  public void onKeyUp(int keyCode) {
    super.onKeyUp(keyCode);
    // Stops the spinner whatever the refreshing flag says; a later updateRefreshState call can
    // turn it back on.
    refreshLayout.setRefreshing(false);
  }

  @Override
  public void onPositionChanged(int position) {
    super.onPositionChanged(position);
    updateRefreshState();
  }

  final void updateRefreshState() {
    if (!isActive()) {
      refreshLayout.setRefreshing(false);
    } else if (refreshing != refreshLayout.isRefreshing()) {
      if (!refreshing) {
        refreshLayout.setRefreshComplete();
      } else {
        refreshLayout.setRefreshing(true);
      }
    }
  }

}
