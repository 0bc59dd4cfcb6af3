/*
 * Decides which jobs the watcher list shows. The filter method copies into a new list each job
 * that the subclass's accepts method approves, keeping input order. JobClassFilter tests the job's
 * runtime class, JobStatusFilter compares the job's status, and JobFilterGroup combines other
 * filters so that a job must pass every one of them.
 */
package com.eldaren.email.ui.watcher;

import com.eldaren.email.api.job.Job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Collections;
import com.eldaren.email.api.job.Job.Status;

abstract class JobFilter {
    /**
     * Returns a fresh ArrayList, so the caller can hold or change the result without touching the
     * source collection.
     */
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

    static class JobClassFilter extends JobFilter {
        @SuppressWarnings("rawtypes")
        private Class clazz;

        @SuppressWarnings("rawtypes")
        public JobClassFilter(Class clazz) {
            this.clazz = clazz;
        }

        @Override
        public boolean accepts(Job job) {
            // isInstance is false for null, so a null entry is dropped; with Job.class every
            // non-null job passes.
            return clazz.isInstance(job);
        }
    }

    static class JobFilterGroup extends JobFilter {
        private final List<JobFilter> filters = new ArrayList<JobFilter>();

        /**
         * Filters keep the order given, and an empty group accepts every job.
         */
        public JobFilterGroup(JobFilter... filters) {
            Collections.addAll(this.filters, filters);
        }

        @Override
        public boolean accepts(Job job) {
            // Stops at the first filter that rejects, so later filters are not consulted for that
            // job.
            for (JobFilter filter : filters) {
                if (!filter.accepts(job)) {
                    return false;
                }
            }
            return true;
        }
    }

    static class JobStatusFilter extends JobFilter {
        private Job.Status status;

        public JobStatusFilter(Job.Status status){
            this.status = status;
        }

        public void setStatus(Job.Status status) {
            this.status = status;
        }

        public Job.Status getStatus(){
            return status;
        }

        @Override
        public boolean accepts(Job job) {
            // A null status means no status restriction, and the spinner's "ALL" entry maps to it.
            return status == null || job.getStatus() == status;
        }
    }
}
