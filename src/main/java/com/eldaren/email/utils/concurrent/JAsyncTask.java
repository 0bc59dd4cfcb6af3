/*
 * Runs doInBackground as a job through JadeExecutor and sends progress and the outcome back to the
 * main thread, in the manner of an AsyncTask. executeOnExecutor calls onPreExecute on the caller's
 * thread, stores the params and submits the task. runJob later calls doInBackground on a pool
 * thread and keeps its return value in a field. An observer added in the constructor posts
 * progress and finish events to the main thread through Configurations, where dispatchResult picks
 * onPostExecute or onCancelled.
 */
package com.eldaren.email.utils.concurrent;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.Job.FinishResult;
import com.eldaren.email.api.job.Job.Status;
import com.eldaren.email.api.job.JobObserver.SimpleJobObserver;
import com.eldaren.email.job.AbsJob;
import com.eldaren.email.platform.environment.Configurations;

public abstract class JAsyncTask<Params, Progress, Result> extends AbsJob {
    
    private Params[] params;
    
    private Result result;
    
    /**
     * Holds the latest values from publishProgress; the posted progress runnable reads this field
     * when it runs on the main thread.
     */
    Progress[] progressValues;
    
    public JAsyncTask(Job.Priority priority) {
        super();
        init(priority);
        addObserver(new SimpleJobObserver() {

            @Override
            public void onJobPausedChanged(Job job, boolean paused) {
            }

            @Override
            public void onJobProgress(Job job, long complete, long total) {
                Configurations.getInstance().runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        onProgressUpdate(progressValues);
                    }
                });
            }

            @Override
            public void onJobFinish(Job job, final FinishResult result) {
                Configurations.getInstance().runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        dispatchResult(result);
                    }
                });
            }
        });
    }
    
    public JAsyncTask() {
        this(Job.Priority.NORMAL);
    }
    
    /**
     * Only SUCCESS and CANCEL reach a callback, and any other finish result is dropped. Both
     * callbacks read the result field set by runJob, which stays null if doInBackground never ran.
     */
    private void dispatchResult(FinishResult result) {
        switch(result.getResult()) {
            case SUCCESS:
                onPostExecute(this.result);
                break;
            case CANCEL: 
                onCancelled(this.result);
                break;
            default:
                break;
        }
    }

    protected abstract Result doInBackground(Params... params);
    
    protected void onPreExecute() {}
    
    protected void onProgressUpdate(Progress... values) {}
    
    protected void onPostExecute(Result result) {}
    
    protected void onCancel() {}
    
    protected void onCancelled(Result result) {
        onCancel();
    }

    public final void cancel(boolean mayInterruptIfRunning) {
        // Interruption is tried only when the flag is set and the job is RUNNING, under
        // threadLock, which guards runningThread; cancel() is called either way.
        if (mayInterruptIfRunning && getStatus() == Status.RUNNING) {  
            synchronized (threadLock) {
                if (runningThread != null) runningThread.interrupt();
            }
        }  
        
        cancel();
    }
    
    @Override
    protected boolean runJob() {
        result = doInBackground(params);
        return true;
    }
    
    @SuppressWarnings("unchecked")
    protected final void publishProgress(Progress... progress) {        
        this.progressValues = progress;
        // The zero counts only trigger the job's progress event; the real values travel through
        // progressValues.
        updateProgress(0, 0);
    }
    
    public final JAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(false, params);
    }
    
    public final JAsyncTask<Params, Progress, Result> executeOnExecutor(boolean useNetworkExecutor, Params... params) {
        onPreExecute();
        // params must be stored before submission, because runJob reads them on the worker thread.
        this.params = params;
        JadeExecutor.executeWithPriority(this, getPriority(), useNetworkExecutor);
        return this;
    }
}
