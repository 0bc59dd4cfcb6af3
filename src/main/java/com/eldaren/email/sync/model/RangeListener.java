package com.eldaren.email.sync.model;

/**
 * Receives ranges and task states; RangeSink has the matching add methods.
 */
public interface RangeListener{
    void onRange(Range range);
    void onTaskState(TaskState2 state);
}
