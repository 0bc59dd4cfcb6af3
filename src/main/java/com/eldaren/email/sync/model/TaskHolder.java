/*
 * Anything that reports its current TaskState2 through getStatus.
 */
package com.eldaren.email.sync.model;

public interface TaskHolder {
    TaskState2 getStatus();
}
