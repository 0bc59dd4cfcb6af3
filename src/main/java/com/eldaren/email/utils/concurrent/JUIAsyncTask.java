/*
 * Ties each of the five JAsyncTask hooks to the BaseActivity given to executeWithActivity,
 * forwarding to the matching Ui hook only while that activity is set and not finishing. The base
 * hooks are final, so subclasses override the Ui variants instead. When started through plain
 * execute, no activity is set and no Ui hook runs.
 */
package com.eldaren.email.utils.concurrent;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.ui.base.BaseActivity;

public abstract class JUIAsyncTask<Params, Progress, Result> extends JAsyncTask<Params, Progress, Result> {

    private BaseActivity activity;
    
    public JUIAsyncTask(Job.Priority priority) {
        super(priority);
    }
    
    public JUIAsyncTask() {
        super();
    }

    @SafeVarargs
    public final JAsyncTask<Params, Progress, Result> executeWithActivity(BaseActivity activity, boolean useNetworkExecutor, Params... params) {
        // The activity must be set before executeOnExecutor, because that call runs onPreExecute,
        // which checks it at once.
        this.activity = activity;
        return super.executeOnExecutor(useNetworkExecutor, params);
    }
    
    @SafeVarargs
    public final JAsyncTask<Params, Progress, Result> executeWithActivity(BaseActivity activity, Params... params) {
        this.activity = activity;
        return executeOnExecutor(false, params);
    }
    
    @Override
    protected final void onPreExecute() {
        if (isActivityRunning()) {
            onPreExecuteUi();
        }
    }
    
    @Override
    protected final void onPostExecute(Result result) {
        if (isActivityRunning()) {
            onPostExecuteUi(result);
        }
    }
    
    @Override
    protected final void onCancel() {
        if (isActivityRunning()) {
            onCancelUi();
        }
    }
    
    @Override
    protected final void onCancelled(Result result) {
        if (isActivityRunning()) {
            onCancelledUi(result);
        }
    }

    @Override
    @SafeVarargs
    protected final void onProgressUpdate(Progress... values) {
        if (isActivityRunning()) {
            onProgressUpdateUi(values);
        }
    }
    
    private boolean isActivityRunning() {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Unlike isActivityRunning, this stays true while the activity is finishing and turns false
     * only once it is destroyed.
     */
    protected boolean isActivityAlive() {
        return activity != null && !activity.isDestroyed();
    }
    
    protected void onProgressUpdateUi(Progress... values) {}
    
    protected void onPreExecuteUi() {}
    
    protected void onPostExecuteUi(Result result) {}
    
    protected void onCancelUi() {}
    
    /**
     * Calls onCancelUi directly, so the activity check in onCancel is not repeated.
     */
    protected void onCancelledUi(Result result) {
        onCancelUi();
    }
}
