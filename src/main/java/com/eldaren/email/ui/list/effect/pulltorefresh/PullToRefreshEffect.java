/*
 * Links a pull-to-refresh layout to the current mailbox. A pull calls onRefreshStarted, which asks
 * the mailbox for a background refresh. Lifecycle and job callbacks change the active flag and the
 * refreshing flag, and updateEnabledState then switches the layout on or off to match. canRefresh
 * gates both the gesture and the request, so a pull that arrives while it is false sends nothing.
 */
package com.eldaren.email.ui.list.effect.pulltorefresh;

import android.app.Activity;
import android.view.View;

import com.eldaren.email.api.job.Job.FinishResult;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.list.HomeActivity;
import com.eldaren.email.ui.list.ListCategory;
import com.eldaren.email.ui.list.effect.AbstractEffect;
import com.eldaren.email.utils.email.MailboxUtil;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshEffect extends AbstractEffect implements OnRefreshListener {

  /**
   * Set true by onDestroy and cleared by onJobFinished and onResume; while true, canRefresh is
   * false and the gesture stays off.
   */
  private boolean refreshing = false;
  private PullToRefreshLayout refreshLayout;
  /**
   * Cached copy of the last state pushed to the layout, starting true, so setEnabled is only
   * called when the state changes.
   */
  private boolean enabled = true;
  private Activity activity;

  public PullToRefreshEffect(HomeActivity activity, PullToRefreshLayout refreshLayout){
    this.refreshLayout = refreshLayout;
    this.activity = activity;
    // Every child of the layout can start a pull, and this object is the listener, so a completed
    // pull ends in onRefreshStarted.
    ActionBarPullToRefresh
        .from(this.activity)
        .allChildrenArePullable()
        .options(new Options.Builder()
            .scrollDistance(0.2f)
            .build())
            // Set the OnRefreshListener
        .listener(this)
            // Finally commit the setup to our PullToRefreshLayout
        .setup(this.refreshLayout);
  }

  @Override
  public void init() {
    this.effectType = 0;
  }

  @Override
  public int getConflictMask() {
    // Each effect here returns its own single bit (2, 4, 8, 16).
    return 8;
  }

  @Override
  public void onDestroy() {
    refreshing = true;
    updateEnabledState();
  }

  @Override
  public void onJobFinished(Job.FinishResult result) {
    refreshing = false;
    updateEnabledState();
  }

  @Override
  public void onResume() {
    refreshing = false;
    updateEnabledState();
  }

  @Override
  public void setActive(boolean active) {
    super.setActive(active);
    updateEnabledState();
  }

  @Override
  public void onStop() {
    super.onStop();
    updateEnabledState();
  }

  @Override
  public void onReset() {
    super.onReset();
    if (isRunning()) {
      // A running effect is reported as cancelled rather than finished before it is deactivated.
      getCallback().onEffectCancelled(this);
    }
    setActive(false);
  }

  @Override
  public void onRefreshStarted(View view) {
    UmengStatistics.onEvent(activity, "pull_to_refresh_message_list");
    requestMailboxRefresh(true);
    // The effect only counts as running for the pull itself, so it reports finished once the
    // request has been sent.
    if (isRunning()) {
      getCallback().onEffectFinished(this);
    }
  }

  @Override
  public void onAttach() {
    getCallback().onEffectStarted(this);
  }

  @Override
  public void onDetach2() {
    if (isRunning()) {
      getCallback().onEffectFinished(this);
    }
  }

  private void updateEnabledState() {
    if (enabled != canRefresh()) {
      enabled = canRefresh();
      refreshLayout.setEnabled(enabled);
    }
  }

  private void requestMailboxRefresh(boolean background) {
    if (canRefresh()) {
      ContextUtils.getMailbox(activity).refresh(background);
    }
  }

  /**
   * All four conditions must hold: an active effect on ALL_LIST with a refreshable mailbox still
   * returns false while refreshing is true.
   */
  private boolean canRefresh() {
    return isActive() &&
           MailboxUtil.isRefreshable(ContextUtils.getMailbox(activity)) &&
           ContextUtils.getListCategory(activity) == ListCategory.ALL_LIST &&
           !refreshing;
  }
}
