/*
 * Mirrors the lifecycle of one attached Task as a TaskState2 and relays status and progress to a
 * set of RangeListener handlers. attachTask drops any previous task, derives the status from the
 * new task's current state, then listens for its callbacks, which update status and progress. A
 * status is broadcast only when it changes, and a handler added later is sent the current status
 * at once. When the task finishes, the tracker records any error, stops listening and drops all
 * handlers.
 */
package com.eldaren.email.model;

import com.eldaren.email.sync.model.Range;
import com.eldaren.email.sync.model.RangeListener;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.TaskHolder;
import com.eldaren.email.sync.model.TaskState2;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.log.Logger2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RefreshTracker implements TaskListener, TaskHolder {
    private TaskState2 status;
    private Task task;
    private Range progress;
    private Throwable error;
    /**
     * Guarded by its own monitor; notifications iterate a copy, so a handler can add handlers
     * while being notified.
     */
    private final Set<RangeListener> handlers = new HashSet<>();
    protected Message2 owner;

    public RefreshTracker(RangeListener handler, Message2 owner) {
        this.owner = owner;
        addHandler(handler);
    }

    public void attachTask(Task newTask) {
        detachTask();
        if (newTask != null) {
            this.task = newTask;
            // Status is derived before registering, so handlers hear the task's present state even
            // if no callback follows.
            syncStatus(newTask);
            newTask.addListener(this);
        }
    }

    public void detachTask() {
        if (task != null) {
            task.removeListener(this);
            task = null;
        }
    }

    private void syncStatus(Task source) {
        if (source == null) {
            setStatus(TaskState2.NONE);
        } else {
            switch (source.getState()) {
                // A virgin or pending task maps to NOT_READY, while a READY task maps to PENDING.
                case VIRGIN:
                case PENDING:
                    setStatus(TaskState2.NOT_READY);
                    break;
                case READY:
                    setStatus(TaskState2.PENDING);
                    break;
                case RUNNING:
                    setStatus(TaskState2.RUNNING);
                    break;
                case CANCELLING:
                    setStatus(TaskState2.CANCELLING);
                    break;
                case FINISHED:
                    switch (source.getResult().getType()) {
                        case SUCCESS:
                            setStatus(TaskState2.SUCCESS);
                            break;
                        case CANCEL:
                            setStatus(TaskState2.CANCEL);
                            break;
                        case FAIL:
                            // The error is stored before the status change, so a handler reacting
                            // to FAIL can read it through getError.
                            error = source.getResult().getError();
                            setStatus(TaskState2.FAIL);
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public TaskState2 getStatus() {
        return status;
    }

    private void setStatus(TaskState2 newStatus) {
        // Repeated states are swallowed; onAdded followed by onStarted yields a single RUNNING
        // notification.
        if (status != newStatus) {
            status = newStatus;
            notifyStatus(newStatus);
        }
    }

    private void setProgress(Range newProgress) {
        this.progress = newProgress;
        notifyProgress(newProgress);
    }

    public Throwable getError() {
        return error;
    }

    /**
     * A retry being armed puts the tracker back to PENDING; clearing it returns to NOT_READY.
     */
    @Override
    public void onRetryChanged(Task source, boolean retry) {
        if (retry) {
            setStatus(TaskState2.PENDING);
        } else {
            setStatus(TaskState2.NOT_READY);
        }
    }

    @Override
    public void onAdded(Task source) {
        setStatus(TaskState2.RUNNING);
    }

    @Override
    public void onReady(Task source) {

    }

    @Override
    public void onRemoved(Task source) {

    }

    @Override
    public void onProgress(Task source, long total, long current) {
        // Progress is not deduplicated; every callback replaces the range and notifies all
        // handlers.
        Range progress = new Range(total, current);
        setProgress(progress);
    }

    @Override
    public void onStarted(Task source) {
        setStatus(TaskState2.RUNNING);
    }

    @Override
    public void onFinished(Task source, Task.TaskResult result) {
        switch (result.getType()) {
            case SUCCESS:
                setStatus(TaskState2.SUCCESS);
                break;
            case CANCEL:
                setStatus(TaskState2.CANCEL);
                break;
            case FAIL:
                error = result.getError();
                setStatus(TaskState2.FAIL);
                break;
        }
        if (task != null) {
            task.removeListener(this);
        }
        task = null;
        // Handlers are cleared after the final status is sent; one added afterwards still receives
        // the finished status from addHandler.
        handlers.clear();
    }

    private void notifyStatus(TaskState2 newStatus) {
        for (RangeListener handler : copyHandlers()) {
            try {
                handler.onStatusChanged(newStatus);
            } catch (Throwable t) {
                // Each handler's failure is logged and skipped, so the rest are still notified.
                Logger2.error(Logger2.LogCategory.ENTITY, t, "got error when notifying refresh handler status change");
            }
        }
    }

    private void notifyProgress(Range range) {
        for (RangeListener handler : copyHandlers()) {
            try {
                handler.onProgressChanged(range);
            } catch (Throwable t) {
                Logger2.error(Logger2.LogCategory.ENTITY, t, "got error when notifying refresh handler progress change");
            }
        }
    }

    public void addHandler(RangeListener handler) {
        if (handler != null) {
            synchronized (handlers) {
                handlers.add(handler);
            }
            // Replay happens outside the lock and is skipped while no status exists, as when the
            // constructor adds the first handler.
            if (this.status != null) {
                handler.onStatusChanged(this.status);
            }
        }
    }

    private List<RangeListener> copyHandlers() {
        synchronized (handlers) {
            return new ArrayList<>(handlers);
        }
    }

    /**
     * A null status counts as finished, so a tracker that has never had a task attached reports
     * finished.
     */
    public boolean isFinished() {
        boolean finished;
        if (status != null) {
            switch (status) {
                case SUCCESS:
                case FAIL:
                case CANCEL:
                    finished = true;
                    break;
                case NONE:
                case SCHEDULED:
                case PENDING:
                case NOT_READY:
                case RUNNING:
                case CANCELLING:
                case FAIL_WAIT_RETRY:
                default:
                    finished = false;
                    break;
            }
        } else {
            finished = true;
        }
        return finished;
    }
}
