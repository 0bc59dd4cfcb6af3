/*
 * Anything that reports its current TaskState through getState.
 */
package com.eldaren.email.sync.model;

public interface StatusHolder {
    TaskState getState();
}
