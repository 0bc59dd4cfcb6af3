package com.eldaren.email.platform.database;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Capabilities {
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
}
