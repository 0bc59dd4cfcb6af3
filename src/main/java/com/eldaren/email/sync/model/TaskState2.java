package com.eldaren.email.sync.model;

/**
 * Lifecycle states of a task, from not ready through running to an outcome.
 */
public enum TaskState2 {
    NONE,
    NOT_READY,
    /**
     * task was scheduled to run
     */
    SCHEDULED,
    /**
     * task is pending
     */
    PENDING,
    /**
     * task is running
     */
    RUNNING,
    /**
     * cancel called
     */
    CANCELLING,
    /**
     * task completed successfully
     */
    SUCCESS,
    /**
     * task failed to complete
     */
    FAIL,
    /**
     * task was cancelled
     */
    CANCEL,
    /**
     * task was paused
     */
    PAUSED,
    /**
     * task failed, waiting for retry
     */
    FAIL_WAIT_RETRY,

}
