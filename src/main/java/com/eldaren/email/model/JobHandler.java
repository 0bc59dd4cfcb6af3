package com.eldaren.email.model;

/**
 * Read-only view of a job's status and of the error it recorded, if any.
 */
public interface JobHandler {
    HandlerStatus getStatus();

    Throwable getError();
}
