package com.eldaren.email.job;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.JobObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base job: runs runJob once, turns its outcome into a FinishResult and tells the observers of
 * each step. A worker queue asks canRun before it runs the job.
 */
public abstract class AbsJob implements Job {
    protected volatile Thread runningThread;
    protected final Object threadLock = new Object();
    private final List<JobObserver> observers = new CopyOnWriteArrayList<JobObserver>();
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    private volatile Priority priority = Priority.NORMAL;
    private volatile Status status = Status.VIRGIN;
    private FinishResult finishResult;
    private Throwable error;

    protected void init(Priority priority) {
        this.priority = priority;
    }

    @Override
    public void addObserver(JobObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void removeObserver(JobObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * All three hooks must agree; each is true unless a subclass narrows it.
     */
    @Override
    public boolean canRun() {
        return shouldRun() && canRunNow() && shouldExecute();
    }

    public boolean shouldRun() {
        return true;
    }

    public boolean canRunNow() {
        return true;
    }

    public boolean shouldExecute() {
        return true;
    }

    public boolean isCancelled() {
        return cancelRequested.get();
    }

    /**
     * A job that has not started finishes at once as CANCELED. A running job is marked CANCELLING
     * and ends when runJob returns; it checks isCancelled itself.
     */
    @Override
    public void cancel() {
        cancelRequested.set(true);
        Status current = status;
        if (current == Status.VIRGIN || current == Status.PENDING || current == Status.READY) {
            finish(FinishResult.CANCELED);
        } else if (current == Status.RUNNING) {
            synchronized (this) {
                if (status == Status.RUNNING) {
                    status = Status.CANCELLING;
                }
            }
        }
    }

    @Override
    public void stop() {
        cancel();
    }

    @Override
    public void run() {
        if (isCancelled() || status == Status.FINISHED) {
            return;
        }

        synchronized (threadLock) {
            runningThread = Thread.currentThread();
            status = Status.RUNNING;
        }
        for (JobObserver observer : observers) {
            observer.onJobStart(this);
        }

        boolean success;
        try {
            success = runJob();
        } catch (Throwable t) {
            fail(t);
            success = false;
        }

        synchronized (threadLock) {
            runningThread = null;
        }
        for (JobObserver observer : observers) {
            observer.onJobEnd(this);
        }

        // Success wins even if a cancel came in during the work.
        FinishResult result;
        if (success) {
            result = FinishResult.SUCCESS;
        } else if (isCancelled()) {
            result = FinishResult.CANCELED;
        } else {
            result = FinishResult.failure();
            result.setError(error);
        }
        finish(result);
    }

    /**
     * Does the work; false (or a recorded fail) ends the job as failed, unless it was cancelled.
     */
    protected abstract boolean runJob();

    /**
     * Records the error that the job's failure result will carry.
     */
    protected void fail(Throwable e) {
        this.error = e;
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public void finish(FinishResult result) {
        synchronized (this) {
            if (status == Status.FINISHED) {
                return;
            }
            finishResult = result;
            status = Status.FINISHED;
        }
        onFinish(result);
        for (JobObserver observer : observers) {
            observer.onJobFinish(this, result);
        }
    }

    /**
     * Hook for subclasses, called once the job has finished and before the observers hear of it.
     */
    protected void onFinish(FinishResult result) {
    }

    @Override
    public FinishResult getFinishResult() {
        return status == Status.FINISHED ? finishResult : null;
    }

    protected void updateProgress(long amount, long total) {
        for (JobObserver observer : observers) {
            observer.onJobProgress(this, amount, total);
        }
    }

    protected String getDescription() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getDescription());
        sb.append(" [").append(status).append(", ").append(priority).append(']');
        if (status == Status.FINISHED && finishResult != null) {
            sb.append(' ').append(finishResult.getDescription());
        }
        return sb.toString();
    }
}
