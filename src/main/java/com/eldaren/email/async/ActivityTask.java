/*
 * Binds a background task to a BaseActivity. The five BackgroundTask callbacks are final here, and
 * each is forwarded to its matching onActivity... hook only while the stored activity is non-null
 * and not finishing. Subclasses override those hooks, which do nothing by default.
 */
package com.eldaren.email.async;

import com.eldaren.email.ui.base.BaseActivity;

public abstract class ActivityTask<Params, Progress, Result> extends
    BackgroundTask<Params, Progress, Result> {
  private BaseActivity activity;

  @SafeVarargs
  public final BackgroundTask<Params, Progress, Result> execute(BaseActivity activity, boolean network, Params... params) {
    this.activity = activity;
    return super.executeWith(network, params);
  }

  @SafeVarargs
  public final BackgroundTask<Params, Progress, Result> execute(BaseActivity activity, Params... params) {
    this.activity = activity;
    return executeWith(false, params);
  }

  @Override
  protected final void onPreExecute() {
    if (isActivityAlive()) {
      onActivityPreExecute();
    }
  }

  @Override
  protected final void onPostExecute(Result result) {
    if (isActivityAlive()) {
      onActivityPostExecute(result);
    }
  }

  @Override
  protected final void onCancelled() {
    if (isActivityAlive()) {
      onActivityCancelled();
    }
  }

  @Override
  protected final void finishCancelled(Result result) {
    if (isActivityAlive()) {
      onActivityCancelledResult(result);
    }
  }

  @Override
  @SafeVarargs
  protected final void onProgressUpdate(Progress... values) {
    if (isActivityAlive()) {
      onActivityProgressUpdate(values);
    }
  }

  // Callbacks are only delivered while the owning activity is still around.
  private boolean isActivityAlive() {
    return activity != null && !activity.isFinishing();
  }

  protected void onActivityProgressUpdate(Progress... values) {

  }

  protected void onActivityPreExecute() {

  }

  protected void onActivityPostExecute(Result result) {

  }

  protected void onActivityCancelled() {

  }

  /**
   * By default this delegates to the plain cancel hook, so a subclass that ignores the partial
   * result only needs to override onActivityCancelled.
   */
  protected void onActivityCancelledResult(Result result) {
    onActivityCancelled();
  }
}
