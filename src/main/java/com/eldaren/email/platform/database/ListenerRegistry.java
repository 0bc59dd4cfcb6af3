package com.eldaren.email.platform.database;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ListenerRegistry {
    private static final Lock lock = new ReentrantLock();
    private static final Condition lockCondition = lock.newCondition();
    private static volatile boolean initialized = false;
    private static CopyOnWriteArrayList<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

    public static void noop() {
    }

    /**
     * Always returns false.
     */
    public static boolean isEnabled() {
        return(false);
    }

    /**
     * The list is copy-on-write, so code iterating it sees a snapshot while listeners are added or
     * removed.
     */
    public static synchronized void addListener(final ChangeListener listener) {
        listeners.add(listener);
    }
    public static synchronized void removeListener(final ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Blocks while an update is enabled and not yet done. Returns at once when no update is
     * enabled.
     */
    public static void waitForUpdateDone() throws InterruptedException {
        lock.lock();
        try {
            while (isEnabled() && !initialized) {
                lockCondition.await();
            }
        } finally {
            lock.unlock();
        }
    }
}
