/*
 * Base for searchers sharing one cancel flag: cancel sets it, subclasses poll isCancelled between
 * steps, and volatile makes cross-thread cancels visible.
 */
package com.eldaren.email.model.search;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class CancelableSearcher implements Searcher {
    private volatile boolean cancelled = false;
    private boolean finished = false;
    private Lock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    protected boolean isCancelled() {
        return cancelled;
    }
}
