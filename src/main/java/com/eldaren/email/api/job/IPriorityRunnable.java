/*
 * Runnable that also reports an integer priority for whatever schedules it.
 */
package com.eldaren.email.api.job;

public interface IPriorityRunnable extends Runnable {
    int getPriority();
}
