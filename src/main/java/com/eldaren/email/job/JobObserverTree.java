/*
 * Fans job lifecycle events out to a list of JobObservers, and is itself a JobObserver, so trees
 * can nest. Each dispatch walks a snapshot array that add, remove and clear rebuild under the
 * list's lock, so observers can change while events are being delivered. An exception from one
 * observer is logged and the rest are still called. Adding a nested tree makes this tree its
 * java.util.Observer, so later additions inside the nested tree travel upward through update.
 */
package com.eldaren.email.job;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.JobObserver;
import com.eldaren.email.log.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class JobObserverTree extends Observable implements JobObserver, Observer {
    /**
     * Shared empty snapshot used before any observer is added and after clearObservers, so
     * dispatch loops never meet a null array.
     */
    final private static JobObserver[] EMPTY_OBSERVERS = new JobObserver[0];

    private List<JobObserver>   observers;
    /**
     * Copy of the observer list, rebuilt on each change; dispatch reads this instead of the live
     * list.
     */
    private JobObserver[]       observerArray = EMPTY_OBSERVERS;
    /**
     * onJobStart reuses this one handler, while the other events create a handler per call,
     * onJobFinish needing to capture its result.
     */
    private TrackerHandler      trackerHandler = new TrackerHandler() {
        @Override
        public void dispatch(JobObserver tracker, Job job) {
            tracker.onJobStart(job);
        }
    };

    @Override
    public void onJobPausedChanged(Job job, boolean paused) {
        // A null list means nothing was ever added; returning here also keeps getObserverArray
        // from creating the list.
        if (observers == null) {
            return;
        }

        for (JobObserver observer : getObserverArray()) {
            try {
                observer.onJobPausedChanged(job, paused);
            } catch (Throwable e) {
                LogUtils.logError(LogUtils.LogCategory.JOB, e, " onJobPending error");
            }
        }
    }

    @Override
    public void onJobStart(Job job) {
        dispatchToObservers(trackerHandler, job);
    }

    @Override
    public void onJobEnd(Job job) {
        dispatchToObservers(new TrackerHandler() {
            @Override
            public void dispatch(JobObserver tracker, Job job) {
                tracker.onJobEnd(job);
            }
        }, job);
    }

    @Override
    public void onJobProgress(Job job, long done, long total) {
        if (observers == null) {
            return;
        }

        for (JobObserver observer : getObserverArray()) {
            try {
                observer.onJobProgress(job, done, total);
            } catch (Throwable e) {
                LogUtils.logError(LogUtils.LogCategory.JOB, e, " onProgress error");
            }
        }
    }

    @Override
    public void onJobFinish(Job job, final Job.FinishResult result) {
        dispatchToObservers(new TrackerHandler() {
            @Override
            public void dispatch(JobObserver tracker, Job job) {
                tracker.onJobFinish(job, result);
            }
        }, job);
    }

    @Override
    public void onJobPause(Job job) {
        dispatchToObservers(new TrackerHandler() {
            @Override
            public void dispatch(JobObserver tracker, Job job) {
                tracker.onJobPause(job);
            }
        }, job);
    }

    @Override
    public void onJobResume(Job job) {
        dispatchToObservers(new TrackerHandler() {
            @Override
            public void dispatch(JobObserver tracker, Job job) {
                tracker.onJobResume(job);
            }
        }, job);
    }

    final public void addJobObserver(JobObserver observer) {
        if (observer == null) {
            return;
        }

        // Locks the list itself, the monitor getObserverArray also uses, so the duplicate check,
        // the add and the snapshot rebuild act as one step; adding the same observer twice does
        // nothing.
        synchronized (getObservers()) {
            if (getObservers().contains(observer)) {
                return;
            }

            getObservers().add(observer);
            List<JobObserver> observers = getObservers();
            observerArray = observers.toArray(new JobObserver[observers.size()]);

            // The nested tree will now report its own later additions to this tree through update.
            if (observer instanceof JobObserverTree) {
                ((JobObserverTree) observer).addObserver(this);
            }

            // Announces the new observer to any tree that nested this one, which relays it further
            // up.
            setChanged();
            notifyObservers(observer);
        }
    }

    final public void removeJobObserver(JobObserver observer) {
        if (observers == null) {
            return;
        }

        synchronized (getObservers()) {
            // Undoes the upward link made in addJobObserver; removing an observer that is not
            // present just rebuilds an identical snapshot.
            if (observer instanceof JobObserverTree) {
                ((JobObserverTree) observer).deleteObserver(this);
            }


            getObservers().remove(observer);
            List<JobObserver> observers = getObservers();
            observerArray = observers.toArray(new JobObserver[observers.size()]);
        }
    }

    final public void clearObservers() {
        if (observers == null) {
            return;
        }

        synchronized (getObservers()) {
            // Nested trees are cleared recursively before this list is emptied.
            for (JobObserver observer : observers) {
                if (observer instanceof JobObserverTree) {
                    ((JobObserverTree) observer).clearObservers();
                }
            }
            observers.clear();
            observerArray = EMPTY_OBSERVERS;
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        setChanged();
        notifyObservers(data);
    }

    /**
     * Creates the synchronized list on first use; the method is synchronized so two threads cannot
     * each create their own list.
     */
    synchronized private List<JobObserver> getObservers() {
        if (observers == null) {
            observers = Collections.synchronizedList(new ArrayList<JobObserver>());
        }
        return observers;
    }

    private void dispatchToObservers(TrackerHandler handler, Job job) {
        if (observers == null) {
            return;
        }

        // Walks the snapshot, so an observer that adds or removes observers while handling an
        // event only affects later dispatches.
        for (JobObserver observer : getObserverArray()) {
            try {
                handler.dispatch(observer, job);
            } catch (Throwable e) {
                LogUtils.logError(LogUtils.LogCategory.JOB, e, " Error to notify job observer");
            }
        }
    }

    private JobObserver[] getObserverArray() {
        // Reads the field under the list's lock, so the caller sees the array last published by
        // add, remove or clear.
        synchronized (getObservers()) {
            return observerArray;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(JobObserverTree.class.getSimpleName());
        builder.append("{");

        if (observers != null) {
            synchronized (getObservers()) {
                for (JobObserver observer : getObservers()) {
                    builder.append(observer.toString()).append(", ");
                }
            }
        }

        return builder.append("}").toString();
    }

    /**
     * Wraps the call for one event type so a single loop in dispatchToObservers can deliver any of
     * them.
     */
    interface TrackerHandler {
        public void dispatch(JobObserver tracker, Job job);
    }
}
