/*
 * Fans each task lifecycle event out to registered TaskListeners, so one composite can stand in
 * for many. Changes rebuild an array snapshot under the list's lock, and events loop over that
 * snapshot, catching anything a listener throws so the rest still hear it. A composite registered
 * as a child gets this one added as its java.util.Observer. Registrations on that child then come
 * through update and are re-announced to this one's own Observable observers, passing up a chain
 * of composites.
 */
package com.eldaren.email.sync;

import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.log.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CompositeJobObserver extends Observable implements TaskListener, Observer {
    /**
     * Shared empty snapshot used before any registration and after clearObservers.
     */
    private static final TaskListener[] EMPTY = new TaskListener[0];
    /**
     * Created lazily as a synchronized list by getObserverList; while it is null, every event
     * returns without creating it.
     */
    private List<TaskListener> observers;
    /**
     * Replaced whole on each change, so dispatch never iterates the live list and a listener may
     * register or unregister during a callback.
     */
    private TaskListener[] observerSnapshot = EMPTY;

    /**
     * Shared Notifier for onAdded; the other events build one per call, and onFinished's captures
     * the result.
     */
    private Notifier notifier = new Notifier() {
        @Override
        public void apply(TaskListener o, Task job) {
            o.onAdded(job);
        }
    };

    @Override
    public void onRetryChanged(Task task, boolean pending) {
        if (observers != null) {
            for (TaskListener o : getObserverSnapshot()) {
                try {
                    o.onRetryChanged(task, pending);
                } catch (Throwable th) {
                    Logger2.exception(Logger2.LogCategory.JOB, th, " onJobPending error");
                }
            }
        }
    }

    @Override
    public void onAdded(Task task) {
        dispatch(notifier, task);
    }

    @Override
    public void onStarted(Task task) {
        dispatch(new Notifier() {
            @Override
            public void apply(TaskListener o, Task job) {
                o.onStarted(job);
            }
        }, task);
    }

    @Override
    public void onProgress(Task task, long progress, long total) {
        if (observers != null) {
            for (TaskListener o : getObserverSnapshot()) {
                try {
                    o.onProgress(task, progress, total);
                } catch (Throwable th) {
                    Logger2.exception(Logger2.LogCategory.JOB, th, " onProgress error");
                }
            }
        }
    }

    @Override
    public void onFinished(final Task task, final Task.TaskResult result) {
        dispatch(new Notifier() {
            @Override
            public void apply(TaskListener o, Task job) {
                o.onFinished(job, result);
            }
        }, task);
    }

    @Override
    public void onReady(Task task) {
        dispatch(new Notifier() {

            @Override
            public void apply(TaskListener o, Task job) {
                o.onReady(job);
            }
        }, task);
    }

    @Override
    public void onRemoved(Task task) {
        dispatch(new Notifier() {
            @Override
            public void apply(TaskListener o, Task job) {
                o.onRemoved(job);
            }
        }, task);
    }

    /**
     * Register job observer
     * 
     * @param observer The job observer to register
     */
    public final void registerObserver(TaskListener observer) {
        if (observer != null) {
            synchronized (getObserverList()) {
                // A listener already present is ignored, so it still gets one callback per event.
                if (!getObserverList().contains(observer)) {
                    getObserverList().add(observer);
                    observerSnapshot = getObserverList().toArray(new TaskListener[getObserverList().size()]);
                    if (observer instanceof CompositeJobObserver) {
                        ((CompositeJobObserver) observer).addObserver(this);
                    }
                    // Observable delivers nothing unless setChanged runs first; the new listener
                    // is the argument passed on.
                    setChanged();
                    notifyObservers(observer);
                }
            }
        }
    }

    /**
     * Unregister the job observer
     */
    public final void unregisterObserver(TaskListener observer) {
        if (observers == null) {
            return;
        }
        synchronized (getObserverList()) {
            // Detaching from a composite child stops its later registrations being forwarded here.
            if (observer instanceof CompositeJobObserver) {
                ((CompositeJobObserver) observer).deleteObserver(this);
            }
            getObserverList().remove(observer);
            observerSnapshot = getObserverList().toArray(new TaskListener[getObserverList().size()]);
        }
    }

    /**
     * Clear all observers
     */
    public final void clearObservers() {
        if (observers == null) {
            return;
        }
        synchronized (getObserverList()) {
            // Clears composite children recursively first, so a whole tree of composites is
            // emptied.
            for (TaskListener observer : observers) {
                if (observer instanceof CompositeJobObserver) {
                    ((CompositeJobObserver) observer).clearObservers();
                }
            }
            observers.clear();
            observerSnapshot = EMPTY;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Re-broadcasts a registration reported by a child composite to this one's own observers,
        // carrying it up the chain.
        setChanged();
        notifyObservers(arg);
    }

    /**
     * Synchronized on this so two first calls cannot create two lists; the list itself then serves
     * as the lock for snapshot changes.
     */
    private synchronized List<TaskListener> getObserverList() {
        if (observers == null) {
            observers = Collections.synchronizedList(new ArrayList<TaskListener>());
        }
        return observers;
    }

    /**
     * A Throwable from one listener is logged and the loop goes on to the next.
     */
    private void dispatch(Notifier notifier, Task job) {
        if (observers != null) {
            for (TaskListener o : getObserverSnapshot()) {
                try {
                    notifier.apply(o, job);
                } catch (Throwable th) {
                    Logger2.exception(Logger2.LogCategory.JOB, th, " Error to notify job observer");
                }
            }
        }
    }

    /**
     * Reads the field under the list lock so a snapshot written by another thread is seen.
     */
    private TaskListener[] getObserverSnapshot() {
        synchronized (getObserverList()) {
            return observerSnapshot;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(CompositeJobObserver.class.getSimpleName());
        sb.append("{");
        if (observers != null) {
            synchronized (getObserverList()) {
                for (TaskListener job : getObserverList()) {
                    sb.append(job.toString()).append(", ");
                }
            }
        }
        sb.append("}");
        return sb.toString();
    }

    private interface Notifier {
        void apply(TaskListener o, Task job);
    }
}
