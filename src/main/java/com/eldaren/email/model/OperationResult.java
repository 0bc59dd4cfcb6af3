/*
 * Holds a task state, NONE until changed, and an error that package code sets; StatusHolder
 * exposes only the state.
 */
package com.eldaren.email.model;

import com.eldaren.email.sync.model.StatusHolder;
import com.eldaren.email.sync.model.TaskState;

public class OperationResult implements StatusHolder {
    private TaskState state = TaskState.NONE;
    private Throwable error = null;

    public OperationResult(){
    }

    OperationResult(TaskState state, Throwable error){
        this.state = state;
        this.error = error;
    }

    @Override
    public TaskState getState() {
        return state;
    }

    void setState(TaskState state){
        this.state = state;
    }

    void setError(Throwable throwable){
        this.error = throwable;
    }
}
