package com.eldaren.email.platform.service;

import com.eldaren.email.platform.service.schedule.Cancellable;

/**
 * Runs runnables later, also while the device sleeps; worker.RunnableAlarm is the implementation.
 */
public interface Scheduler {
    /**
     * Runs the runnable once, delay milliseconds from now.
     */
    Cancellable postDelayed(Runnable runnable, long delay);

    /**
     * Runs the runnable delay milliseconds from now and then every period milliseconds; a period
     * of 0 or less runs it once.
     */
    Cancellable schedule(Runnable runnable, long delay, long period);
}
