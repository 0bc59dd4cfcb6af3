package com.eldaren.email.ui.watcher;

import com.eldaren.email.api.job.Job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base for job filters. filter keeps the input order and returns a new list on each call.
 */
abstract class JobFilter {
    public List<Job> filter(Collection<Job> jobs) {
        List<Job> filtered = new ArrayList<Job>();
        for (Job job : jobs) {
            if (accepts(job)) {
                filtered.add(job);
            }
        }
        return filtered;
    }

    public abstract boolean accepts(Job job);
}
