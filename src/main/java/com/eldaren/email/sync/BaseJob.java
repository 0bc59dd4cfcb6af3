/*
 * Base for queued jobs: it holds state, priority, result, progress and the last exception, and
 * tells listeners about changes. run is the entry point. It marks the job RUNNING, takes a wake
 * lock and calls the subclass's doWork, then turns the boolean and the recorded exception into a
 * result before marking FINISHED and calling onFinished. cancel only sets a flag, and it finishes
 * the job at once only while it is PENDING or READY, so a running doWork must check
 * isCancelRequested itself.
 */
package com.eldaren.email.sync;

import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.platform.api.PlatformInfo;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.helper.ProgressCounter;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseJob implements Task {
    /**
     * Thread running doWork; run sets and clears it under stateLock, and it is null when the job
     * is not running.
     */
    protected volatile Thread runningThread;
    protected PlatformInfo.WakeLock wakeLock;
    private TaskPriority priority = TaskPriority.NORMAL;
    private final long createdAt = System.currentTimeMillis();
    private TaskState state = TaskState.VIRGIN;
    private TaskResult result = TaskResult.SUCCESS;
    private ProgressCounter progress;
    private boolean finished = false;
    /**
     * When true, run holds a 10-second wake lock instead of a 60-second one.
     */
    protected boolean shortTimeout = false;
    protected final Object stateLock = new Object();
    private final JobFlags flags = new JobFlags();
    private final CompositeJobObserver observable = new CompositeJobObserver();
    /**
     * Last error recorded by a subclass; run copies it into a FAIL result.
     */
    private Throwable exception;
    /**
     * Receives notifications from the composite observer and replays the job's current state to
     * the TaskListener passed as data; it is removed once the job finishes.
     */
    private final Observer observer = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof TaskListener) {
                notifyListener((TaskListener) data);
            }
        }
    };

    public BaseJob() {
        observable.addObserver(observer);
    }

    /**
     * Maps the current state to one callback. READY and PENDING call onRetryChanged with true and
     * false, CANCELLING calls onStarted, RUNNING calls onAdded plus the current progress if any,
     * and FINISHED calls onFinished with the result. States with no case, such as VIRGIN, send
     * nothing.
     */
    public void notifyListener(TaskListener listener) {
        switch (state) {
            case READY:
                listener.onRetryChanged(this, true);
                break;
            case PENDING:
                listener.onRetryChanged(this, false);
                break;
            case CANCELLING:
                listener.onStarted(this);
                break;
            case RUNNING:
                listener.onAdded(this);
                if (progress != null) {
                    listener.onProgress(this, progress.getTotal(), progress.getCurrent());
                }
                break;
            case FINISHED:
                listener.onFinished(this, result);
                break;
        }
    }

    @Override
    public void addListener(TaskListener listener) {
        if (listener != null) {
            observable.registerObserver(listener);
            // onReady is called on each added listener right away, whatever the state.
            listener.onReady(this);
        }
    }

    @Override
    public void removeListener(TaskListener listener) {
        if (listener != null) {
            observable.unregisterObserver(listener);
            listener.onRemoved(this);
        }
    }

    @Override
    public void setState(TaskState state) {
        this.state = state;
        // finished is never cleared, so isFinished stays true even if the state is later changed
        // again.
        if (state == TaskState.FINISHED) {
            finished = true;
        }
        notifyListener(observable);
    }

    @Override
    public void setPriority(TaskPriority priority) {
        this.priority = priority;
    }

    @Override
    public TaskPriority getPriority() {
        return this.priority;
    }

    @Override
    public int getPriorityValue() {
        return this.priority.getValue();
    }

    protected boolean isUiPriority() {
        // True for UI priority or any higher value.
        return getPriorityValue() >= TaskPriority.UI.getValue();
    }

    @Override
    public void setResult(TaskResult result) {
        // A result set after the job has finished is ignored, so the first outcome wins.
        if (isFinished()) {
            return;
        }
        // A failure gets an instance of its own with the error; SUCCESS and CANCEL carry none.
        if (result.getType() == TaskResult.JobResultCode.FAIL) {
            this.result = TaskResult.failure();
            this.result.setError(result.getError());
        } else {
            this.result = result;
        }
        setState(TaskState.FINISHED);
        observable.deleteObserver(observer);

        onFinished(this.result);
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelRequested() {
        return flags.isCancelRequested();
    }

    @Override
    public boolean isCancelled() {
        return flags.isDone();
    }

    protected void requestCancel() {
        flags.requestCancel();
    }

    protected void markDone() {
        flags.markDone();
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    protected void updateProgress(long total, long current) {
        if (progress == null) {
            // The counter is created on the first call, and its constructor takes current before
            // total.
            progress = new ProgressCounter(current, total);
        } else {
            progress.setProgress(current, total);
        }

        observable.onProgress(this, progress.getTotal(), progress.getCurrent());
    }

    @Override
    public void cancel() {
        requestCancel();

        // A running job is not stopped here; run later reports CANCEL if doWork returns false
        // after the request.
        if (TaskState.PENDING == getState() || TaskState.READY == getState()) {
            result = TaskResult.CANCEL;
            setState(TaskState.FINISHED);
            observable.deleteObserver(observer);

            onFinished(result);
        }
    }

    @Override
    public void run() {
        // A job cancelled before it started returns without changing state or taking a wake lock.
        if (isCancelRequested()) {
            return;
        }

        synchronized (stateLock) {
            runningThread = Thread.currentThread();
            setState(TaskState.RUNNING);
        }

        if (Logger2.DEBUG) {
            Logger2.debug(LogCategory.JOB, "Starting job : " + toString());
        }

        if (shortTimeout) {
            wakeLock = PlatformServices.getInstance().acquireWakeLock(1000 * 10);
        } else {
            wakeLock = PlatformServices.getInstance().acquireWakeLock(1000 * 60);
        }

        // Example: doWork returns false with no cancel request, so the result is a failure
        // carrying getException(), which is null if no handler recorded an error.
        if (doWork()) {
            result = TaskResult.SUCCESS;
        } else if (isCancelRequested()) {
            result = TaskResult.CANCEL;
        } else {
            result = TaskResult.failure();
            result.setError(getException());
        }

        try {
            synchronized (stateLock) {
                setState(TaskState.FINISHED);
                runningThread = null;
            }

            observable.deleteObserver(observer);
        } finally {
            // onFinished runs and the wake lock is released even if the state change or a listener
            // throws.
            onFinished(result);

            if (wakeLock != null) {
                wakeLock.releaseNow();
            }
        }
    }

    protected void onFinished(TaskResult result) {}

    @Override
    public String toString() {
        TaskState state = getState();
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append('{').append(' ');
        sb.append(getJobName()).append(' ');
        sb.append('}');

        sb.append("\n");
        sb.append("\tState:\t").append(state);
        if (TaskState.FINISHED == state) {
            TaskResult.JobResultCode code = result.getType();
            sb.append("Result:").append(code);
            if (code == TaskResult.JobResultCode.FAIL) {
                sb.append(result.getError());
            }
        }

        sb.append('\n');
        sb.append("\tPriority:\t").append(priority);

        return sb.toString();
    }

    protected abstract boolean doWork();

    protected String getJobName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public final boolean canExecute() {
        if (!isRunnable()) {
            return false;
        }

        return (isUiRequired() ? true : isRunnableNow());
    }

    protected boolean isRunnable() {
        return true;
    }

    protected boolean isUiRequired() {
        return isUiPriority();
    }

    protected boolean isRunnableNow() {
        return true;
    }

    @Override
    public TaskState getState() {
        return this.state;
    }

    @Override
    public TaskResult getResult() {
        // Null until the job is FINISHED.
        return this.state == TaskState.FINISHED ? this.result : null;
    }

    /**
     * Cancellation has two levels: requestCancel sets only the request flag, while markDone sets
     * both flags, so isDone, and with it isCancelled, is true only after markDone.
     */
    private class JobFlags {
        private AtomicBoolean cancelRequested = new AtomicBoolean(false);
        private AtomicBoolean done = new AtomicBoolean(false);

        public void markDone() {
            this.cancelRequested.set(true);
            done.set(true);
        }

        public boolean isDone() {
            return this.cancelRequested.get() && done.get();
        }

        public void requestCancel() {
            this.cancelRequested.set(true);
        }

        public boolean isCancelRequested() {
            return this.cancelRequested.get();
        }
    }
}
