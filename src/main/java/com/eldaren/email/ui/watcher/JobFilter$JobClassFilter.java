package com.eldaren.email.ui.watcher;

import com.eldaren.email.api.job.Job;

class JobFilter$JobClassFilter extends JobFilter {
    @SuppressWarnings("rawtypes")
    private Class clazz;

    @SuppressWarnings("rawtypes")
    public JobFilter$JobClassFilter(Class clazz) {
        this.clazz = clazz;
    }

    @Override
    public boolean accepts(Job job) {
        // isInstance also accepts subclasses, so a Job.class filter passes every non-null job.
        return clazz.isInstance(job);
    }
}
