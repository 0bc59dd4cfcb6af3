/*
 * Handles the panel's clear button by emptying the job history and the list on screen.
 */
package com.eldaren.email.ui.watcher;

import android.view.View;

import java.util.ArrayList;

class JobWatcherFloatView$1 implements View.OnClickListener {
    final JobWatcherFloatView outer;

    JobWatcherFloatView$1(JobWatcherFloatView floatView) {
        this.outer = floatView;
    }

    @Override
    public void onClick(View view) {
        this.outer.jobs.clear();
        // After refresh the adapter holds a filtered copy, so clearing the history alone would
        // leave rows on screen. Handing it a new empty list clears them too.
        this.outer.adapter.setJobs(new ArrayList());
    }
}
