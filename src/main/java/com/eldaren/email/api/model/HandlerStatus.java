package com.eldaren.email.api.model;

/**
 * State of a handler (search, refresh, send) as its observers see it.
 */
public enum HandlerStatus {
    NONE,
    NOT_READY,
    SCHEDULED,
    PENDING,
    RUNNING,
    CANCELLING,
    SUCCESS,
    FAIL,
    CANCEL,
    FAIL_WAIT_RETRY
}
