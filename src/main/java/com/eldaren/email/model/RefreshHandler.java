/*
 * Mirrors the state of one watched Job as a HandlerStatus and passes status changes and progress
 * on to a set of RefreshObservers. watchJob reads the job's current status at once through
 * syncStatusFromJob, then follows the job's callbacks. onJobFinish records the final result,
 * detaches from the job and drops all observers. Observers are stored under a lock on the set and
 * notified from a copy, so an observer that throws is logged and the others are still called.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.JobObserver;
import com.eldaren.email.api.model.HandlerStatus;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.model.JobHandler;
import com.eldaren.email.model.Progress;
import com.eldaren.email.model.RefreshObserver;
import com.eldaren.email.log.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RefreshHandler implements JobObserver, JobHandler {
    /**
     * Guarded by synchronizing on the set itself. Because it is a HashSet, adding the same
     * observer twice keeps one entry.
     */
    private final Set<RefreshObserver> observers = new HashSet<RefreshObserver>();

    /**
     * Null until the first setStatus; isFinished treats null as not finished.
     */
    private HandlerStatus status;
    /**
     * The watched job, or null after unwatchJob or onJobFinish.
     */
    private Job job;
    /**
     * Set only when a FAIL result is seen, and later statuses do not clear it.
     */
    private Throwable error;
    private Progress progress;
    protected IBaseMailbox mailbox;

    public RefreshHandler(RefreshObserver observer, IBaseMailbox mailbox) {
        this.mailbox = mailbox;
        // No status exists yet at this point, so the observer gets no immediate callback; a null
        // observer is ignored.
        addObserver(observer);
    }

    public void watchJob(Job job) {
        // Detaches from any previous job first, so at most one job reports to this handler. A null
        // argument only detaches and leaves the status as it was.
        unwatchJob();
        if (job != null) {
            this.job = job;
            // The status is synced before this handler registers, so it reflects the job's state
            // before any callbacks arrive.
            syncStatusFromJob(job);
            job.addObserver(this);
        }
    }

    public void unwatchJob() {
        if (job != null) {
            job.removeObserver(this);
            job = null;
        }
    }

    private void syncStatusFromJob(Job job) {
        if (job == null) {
            setStatus(HandlerStatus.NONE);
            return;
        }

        // For example, READY becomes PENDING, and both VIRGIN and PENDING become NOT_READY. A
        // value matched by no case leaves the status unchanged.
        switch (job.getStatus()) {
            case VIRGIN:
            case PENDING:
                setStatus(HandlerStatus.NOT_READY);
                break;
            case READY:
                setStatus(HandlerStatus.PENDING);
                break;
            case RUNNING:
                setStatus(HandlerStatus.RUNNING);
                break;
            case CANCELLING:
                setStatus(HandlerStatus.CANCELLING);
                break;
            case FINISHED:
                switch (job.getFinishResult().getResult()) {
                    case SUCCESS:
                        setStatus(HandlerStatus.SUCCESS);
                        break;
                    case CANCEL:
                        setStatus(HandlerStatus.CANCEL);
                        break;
                    case FAIL:
                        setStatus(HandlerStatus.FAIL);
                        error = job.getFinishResult().getError();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public HandlerStatus getStatus() {
        return status;
    }

    private void setStatus(HandlerStatus status) {
        // Observers are notified only on a real change, so setting RUNNING twice produces a single
        // callback.
        if (this.status != status) {
            this.status = status;
            notifyStatus(status);
        }
    }

    private void setProgress(Progress progress) {
        // Unlike status, progress is sent on every call without a change check.
        this.progress = progress;
        notifyProgress(progress);
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public void onJobPause(Job job) {

    }

    @Override
    public void onJobResume(Job job) {
    }

    @Override
    public void onJobStart(Job job) {
        setStatus(HandlerStatus.RUNNING);
    }

    @Override
    public void onJobProgress(Job job, long uid, long count) {
        setProgress(new Progress(uid, count));
    }

    @Override
    public void onJobEnd(Job job) {
        // The end of the job is reported as CANCELLING until onJobFinish sets the final status.
        setStatus(HandlerStatus.CANCELLING);
    }

    @Override
    public void onJobFinish(Job job, Job.FinishResult result) {
        switch (result.getResult()) {
            case SUCCESS:
                setStatus(HandlerStatus.SUCCESS);
                break;
            case CANCEL:
                setStatus(HandlerStatus.CANCEL);
                break;
            case FAIL:
                setStatus(HandlerStatus.FAIL);
                error = result.getError();
                break;
            default:
                break;
        }

        // Detaches from the watched job rather than the argument. It then clears all observers, so
        // later status changes reach only observers added afterwards.
        if (this.job != null) {
            this.job.removeObserver(this);
        }
        this.job = null;
        observers.clear();
    }

    @Override
    public void onJobPausedChanged(Job job, boolean paused) {
        if (paused) {
            // Paused maps to PENDING, and resumed maps back to NOT_READY, not RUNNING.
            setStatus(HandlerStatus.PENDING);
        } else {
            setStatus(HandlerStatus.NOT_READY);
        }
    }

    private void notifyStatus(HandlerStatus status) {
        // Notifies from a snapshot, so the set's lock is not held during callbacks and observers
        // can be added while a notification is running.
        List<RefreshObserver> observers = copyObservers();
        for (RefreshObserver observer : observers) {
            try {
                observer.onStatusChanged(status);
            } catch (Throwable t) {
                LogUtils.logError(LogUtils.LogCategory.ENTITY, t, "got error when notifying refresh handler status change");
            }
        }
    }

    private void notifyProgress(Progress progress) {
        List<RefreshObserver> observers = copyObservers();
        for (RefreshObserver observer : observers) {
            try {
                observer.onProgress(progress);
            } catch (Throwable t) {
                LogUtils.logError(LogUtils.LogCategory.ENTITY, t, "got error when notifying refresh handler progress change");
            }
        }
    }

    public void addObserver(RefreshObserver observer) {
        if (observer != null) {
            synchronized (observers) {
                observers.add(observer);
            }
            // Replays the current status to the new observer right away, outside the lock. An
            // exception thrown here is not caught and reaches the caller.
            if (status != null) {
                observer.onStatusChanged(status);
            }
        }
    }

    private List<RefreshObserver> copyObservers() {
        synchronized (observers) {
            return new ArrayList<RefreshObserver>(observers);
        }
    }

    public boolean isFinished() {
        // Only SUCCESS, FAIL and CANCEL count as finished; every other status, and null, returns
        // false.
        if (status != null) {
            switch (status) {
                case SUCCESS:
                case FAIL:
                case CANCEL:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }
}
