/*
 * Base for searchers that supplies a volatile cancellation flag: cancel sets it from any thread,
 * and subclasses poll isCancelled between steps to stop early.
 */
package com.eldaren.email.model.search;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractSearcher implements Searcher{

	private volatile boolean cancelled = false;
	private boolean paused = false;
	private Lock lock = new ReentrantLock();
	private Condition condition = lock.newCondition();

	@Override
	public void cancel(){
		cancelled = true;
	}

    protected boolean isCancelled(){
        return cancelled;
    }

}
