/*
 * Eight task states, from NONE and NOT_READY through RUNNING to SUCCESS, FAIL and CANCEL.
 */
package com.eldaren.email.sync.model;

public enum TaskState {
    NONE,
    NOT_READY,
    PENDING,
    RUNNING,
    CANCELLING,
    SUCCESS,
    FAIL,
    CANCEL
}
