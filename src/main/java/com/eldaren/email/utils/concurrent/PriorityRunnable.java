/*
 * Pairs a Runnable with a Job.Priority so priority queues and executeRunnable can order and route
 * it; run only delegates.
 */
package com.eldaren.email.utils.concurrent;

import com.eldaren.email.api.job.IPriorityRunnable;
import com.eldaren.email.api.job.Job;

class PriorityRunnable implements IPriorityRunnable, Runnable {

    private Job.Priority priority;
    private Runnable runnable;

    public PriorityRunnable(Job.Priority priority, Runnable runnable) {
        this.priority = priority;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }

    @Override
    public int getPriority() {
        // Exposes the enum's integer value, which the comparators compare numerically.
        return this.priority.getValue();
    }

}
