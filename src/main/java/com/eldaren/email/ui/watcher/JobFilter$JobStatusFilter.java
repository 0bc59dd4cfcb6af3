package com.eldaren.email.ui.watcher;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.Job.Status;

class JobFilter$JobStatusFilter extends JobFilter {
    private Job.Status status;

    public JobFilter$JobStatusFilter(Job.Status status){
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
        // A null status means no restriction, so any status is accepted.
        return status == null || job.getStatus() == status;
    }
}
