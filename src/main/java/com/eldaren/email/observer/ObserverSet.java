package com.eldaren.email.observer;

import com.eldaren.email.api.event.IChangeListener;
import com.eldaren.email.job.JobObserverTree;

/**
 * The listeners of one entity. A child's set hangs under its parent's with addChild, so the
 * events of a job on the parent reach the children's listeners too.
 */
public class ObserverSet extends JobObserverTree {
    public void addListener(IChangeListener listener) {
        addJobObserver(listener);
    }

    public void removeListener(IChangeListener listener) {
        removeJobObserver(listener);
    }

    public void addChild(ObserverSet child) {
        addJobObserver(child);
    }

    public void removeChild(ObserverSet child) {
        removeJobObserver(child);
    }

    /**
     * Empties this set and the sets below it.
     */
    public void clear() {
        clearObservers();
    }
}
