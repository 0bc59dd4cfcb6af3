/*
 * Reports a job's current status and the Throwable recorded as its error.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.HandlerStatus;

public interface JobHandler {
    HandlerStatus getStatus();

    Throwable getError();
}
