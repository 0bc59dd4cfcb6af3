/*
 * Brings the adapter's list into line with the filters for one job that has just changed.
 */
package com.eldaren.email.ui.watcher;

import com.eldaren.email.api.job.Job;

class JobWatcherFloatView$6$1 implements Runnable {
    final JobWatcherFloatView$6 outer;
    final Job job;

    JobWatcherFloatView$6$1(JobWatcherFloatView$6 observer, Job job) {
        this.outer = observer;
        this.job = job;
    }

    @Override
    public void run() {
        // Both checks run at execution time, so a status that changed after posting is taken into
        // account.
        boolean jobContained = this.outer.outer.adapter.contains(this.job);
        boolean willContain = this.outer.outer.filterGroup.accepts(this.job);
        // Newly accepted jobs are appended, and jobs that no longer pass are removed. A job that
        // stays in or stays out only triggers a redraw, which is how progress updates reach the
        // screen.
        if(willContain && !jobContained) {
            this.outer.outer.adapter.addJob(this.job);
        } else if(!willContain && jobContained) {
            this.outer.outer.adapter.removeJob(this.job);
        } else {
            this.outer.outer.adapter.notifyDataSetChanged();
        }

    }
}
