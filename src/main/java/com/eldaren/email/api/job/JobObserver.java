/*
 * Callback interface for job lifecycle events: start, progress as an amount out of a total, pause
 * and resume, paused-state change, end, and finish with a result. SimpleJobObserver implements
 * every callback as a no-op, so listeners can extend it and override only the events they need.
 */
package com.eldaren.email.api.job;

import com.eldaren.email.api.job.Job.FinishResult;

public interface JobObserver {
    abstract void onJobPausedChanged(Job job, boolean paused);

    abstract void onJobStart(Job job);

    abstract void onJobProgress(Job job, long amount, long total);

    abstract void onJobEnd(Job job);

    abstract void onJobFinish(Job job, FinishResult result);

    abstract void onJobPause(Job job);

    abstract void onJobResume(Job job);

    /**
     * Implicitly public and static as a member of an interface, so it needs no enclosing instance.
     */
    public class SimpleJobObserver implements JobObserver {
        @Override
        public void onJobPausedChanged(Job job, boolean paused) {

        }

        @Override
        public void onJobStart(Job job) {

        }

        @Override
        public void onJobProgress(Job job, long amount, long total) {

        }

        @Override
        public void onJobEnd(Job job) {

        }

        @Override
        public void onJobFinish(Job job, FinishResult result) {

        }

        @Override
        public void onJobPause(Job job) {

        }

        @Override
        public void onJobResume(Job job) {

        }
    }

}
