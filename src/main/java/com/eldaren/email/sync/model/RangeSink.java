/*
 * Accepts the Range progress values and TaskState2 states pushed to it.
 */
package com.eldaren.email.sync.model;

public interface RangeSink{
    void addRange(Range range);
    void addTaskState(TaskState2 state);
}
