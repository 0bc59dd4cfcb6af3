/*
 * Receives progress as a Range and status changes as a TaskState2.
 */
package com.eldaren.email.sync.model;

public interface RangeListener{
    void onProgressChanged(Range range);
    void onStatusChanged(TaskState2 state);
}
