package com.eldaren.email.ui.watcher;

import com.eldaren.email.api.job.Job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class JobFilter$JobFilterGroup extends JobFilter {
    private final List<JobFilter> filters = new ArrayList<JobFilter>();

    public JobFilter$JobFilterGroup(JobFilter... filters) {
        Collections.addAll(this.filters, filters);
    }

    /**
     * Logical AND of the member filters, checked in constructor order. An empty group accepts
     * every job.
     */
    @Override
    public boolean accepts(Job job) {
        for (JobFilter filter : filters) {
            if (!filter.accepts(job)) {
                return false;
            }
        }
        return true;
    }
}
