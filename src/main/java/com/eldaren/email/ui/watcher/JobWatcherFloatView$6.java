/*
 * Receives job lifecycle callbacks from every account the panel watches. Start and pause callbacks
 * record the job in the panel's history, which is capped at 500 entries. Pause, start, progress
 * and finish each hand the job to postJobUpdate, which runs a reconcile task on the panel's
 * handler when one exists.
 */
package com.eldaren.email.ui.watcher;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.Job.FinishResult;
import com.eldaren.email.api.job.JobObserver;
import com.eldaren.email.log.LogUtils;

class JobWatcherFloatView$6 implements JobObserver {
    final JobWatcherFloatView outer;

    JobWatcherFloatView$6(JobWatcherFloatView floatView) {
        this.outer = floatView;
    }

    private void postJobUpdate(Job job) {
        this.post(new JobWatcherFloatView$6$1(this, job));
    }

    @Override
    public void onJobPause(Job job) {
        if(LogUtils.DEBUG) {
            LogUtils.debug(JobWatcherFloatView.TAG, "job onRegister >>> %s", job.getClass().getSimpleName());
        }

        // This callback and onJobStart append to the history, and each job is appended once.
        // Other callbacks can still add a passing job to the adapter.
        if(!this.outer.jobs.contains(job)) {
            this.outer.jobs.add(job);
        }
        int max = 500;
        if(this.outer.jobs.size() > max) {
            // Drops the oldest entry; for example, adding a 501st job removes index 0 and leaves
            // 500.
            this.outer.jobs.remove(0);
        }

        this.postJobUpdate(job);
    }

    @Override
    public void onJobResume(Job job) {
    }

    @Override
    public void onJobPausedChanged(Job job, boolean isPausedNow) {
    }

    @Override
    public void onJobStart(Job job) {
        if(LogUtils.DEBUG) {
            LogUtils.debug(JobWatcherFloatView.TAG, "job started >>> %s", job.getClass().getSimpleName());
        }

        if(!this.outer.jobs.contains(job)) {
            this.outer.jobs.add(job);
            // The cap check runs only after an insert, so a repeated start for the same job never
            // trims the history.
            if(this.outer.jobs.size() > 500) {
                this.outer.jobs.remove(0);
            }
        }

        this.postJobUpdate(job);
    }

    @Override
    public void onJobProgress(Job job, long total, long current) {
        // Progress does not touch the history. It only refreshes how the job appears if the
        // adapter shows it.
        this.postJobUpdate(job);
    }

    @Override
    public void onJobEnd(Job job) {
    }

    @Override
    public void onJobFinish(Job job, Job.FinishResult result) {
        if(LogUtils.DEBUG) {
            LogUtils.debug(JobWatcherFloatView.TAG, "%s finished with result >>> %s", job.getClass().getSimpleName(), result.getDescription());
        }

        this.postJobUpdate(job);
    }

    // Runs the task on the handler when there is one, otherwise right away.
    protected void post(Runnable task) {
        if(this.outer.handler != null) {
            // The panel creates its Handler in its constructor, so the task runs on that thread's
            // looper.
            this.outer.handler.post(task);
        } else {
            task.run();
        }

    }
}
