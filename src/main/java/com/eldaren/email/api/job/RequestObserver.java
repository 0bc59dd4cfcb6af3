/*
 * Adapts JobObserver to callbacks that take no Job argument. Five events are wrapped in Runnables
 * and passed through dispatch, which by default runs them immediately on the calling thread.
 * Subclasses can override dispatch to move the abstract callbacks onto another thread or queue.
 * Pause and resume are ignored; only the paused-state change is forwarded.
 */
package com.eldaren.email.api.job;

import com.eldaren.email.api.job.Job.FinishResult;

public abstract class RequestObserver implements JobObserver {
    @Override
    public void onJobPausedChanged(Job job, final boolean paused) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                onPausedChanged(paused);
            }
        });
    }

    @Override
    public void onJobStart(Job job) {
        dispatch(new Runnable() {

            @Override
            public void run() {
                onStart();
            }
        });
    }

    @Override
    public void onJobProgress(Job job, final long amount, final long total) {
        dispatch(new Runnable() {

            @Override
            public void run() {
                onProgress(amount, total);
            }
        });
    }

    @Override
    public void onJobEnd(Job job) {
        dispatch(new Runnable() {

            @Override
            public void run() {
                onEnd();
            }
        });
    }

    @Override
    public void onJobFinish(Job job, final FinishResult result) {
        dispatch(new Runnable() {

            @Override
            public void run() {
                onFinish(result);
            }
        });
    }

    @Override
    public void onJobPause(Job job) {

    }

    @Override
    public void onJobResume(Job job) {

    }

    /**
     * Runs synchronously; an override changes the thread for every forwarded callback, and a
     * deferring override lets callbacks run after the job event has returned.
     */
    protected void dispatch(Runnable runnable) {
        runnable.run();
    }

    public abstract void onStart();

    public abstract void onProgress(long amount, long total);

    public abstract void onFinish(FinishResult result);

    public abstract void onPausedChanged(boolean paused);

    public abstract void onEnd();
}
