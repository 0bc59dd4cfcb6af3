package com.eldaren.email.platform.service.schedule;

/**
 * Handle of a scheduled runnable; cancel() keeps it from running (again).
 */
public interface Cancellable {
    void cancel();
}
