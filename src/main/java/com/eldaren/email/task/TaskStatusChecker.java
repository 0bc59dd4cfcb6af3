/*
 * Wraps one task, which must not be null, to cancel it and to test whether it has finished or is
 * being cancelled.
 */
package com.eldaren.email.task;

import com.google.common.base.Preconditions;

public class TaskStatusChecker {
    private Task task;

    public TaskStatusChecker(Task task) {
        this.task = Preconditions.checkNotNull(task);
    }

    public void cancelTask() {
        task.cancel();
    }

    /**
     * CANCELLING counts as terminated, so this can be true before the task has stopped running.
     */
    public boolean isTerminated() {
        return task.getState() == Task.TaskState.FINISHED
                || task.getState() == Task.TaskState.CANCELLING;
    }
}
