/*
 * Anything that reports a count of pending items through getPendingCount.
 */
package com.eldaren.email.sync.model;

public interface Countable {
    int getPendingCount();
}
