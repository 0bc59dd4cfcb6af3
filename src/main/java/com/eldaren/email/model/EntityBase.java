/*
 * Provides a base for entities that record unsaved changes with two version counters, notify
 * observers, and write to storage through the persistence manager. A save request bumps the
 * current version, assigns an id from a per-class generator if none is set, and schedules saveNow
 * with a delay of 200L. saveNow runs the subclass hooks inside execute and records the current
 * version as saved. Deletion notifies observers, runs beforeDelete, then schedules doDelete. A
 * static lock and condition let threads block in awaitReady until setReady is called.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.EntityObserver;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IIdGenerator;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.platform.persistence.Persistence;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class EntityBase<T extends EntityObserver> implements
        IEntityBase<T> {
    /**
     * Shared by every subclass; notReady starts true and only setReady clears it, so readiness is
     * never reset once set.
     */
    private static final Lock lock = new ReentrantLock();
    private static final Condition ready = lock.newCondition();
    private static boolean notReady = true;

    /**
     * Filled by registerIdGenerator and read by getIdGenerator, which falls back to a registered
     * ancestor when the exact class is absent.
     */
    private static Map<Class<? extends EntityBase>, IdGenerator> idGenerators = new HashMap<Class<? extends EntityBase>, IdGenerator>();
    protected final Set<T> observers = new HashSet<T>();
    /**
     * currentVersion counts change requests and savedVersion holds the value current had when the
     * last save started. Example: two saves before any write leave current 2 and saved 0, and the
     * next saveNow sets saved to 2.
     */
    private AtomicLong savedVersion = new AtomicLong();
    private AtomicLong currentVersion = new AtomicLong();
    /**
     * While false, needsSave is true even when both versions are equal, so a new entity is written
     * at least once.
     */
    private AtomicBoolean persisted = new AtomicBoolean(false);

    protected EntityBase(boolean persisted) {
        this.persisted.set(persisted);
    }

    public static void awaitReady() throws InterruptedException {
        try {
            lock.lock();
            // The loop rechecks the flag after each wakeup and returns at once if readiness was
            // already set.
            while (notReady) {
                ready.await();
            }
        } finally {
            lock.unlock();
        }
    }

    public static boolean isReady() {
        try {
            lock.lock();
            return !notReady;
        } finally {
            lock.unlock();
        }
    }

    static void setReady() {
        try {
            lock.lock();
            notReady = false;
            // notify all threads waiting in awaitReady
            ready.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public static void registerIdGenerator(
            Class<? extends EntityBase> clazz, long currentMax) {
        // Replaces any earlier generator for the same class; the first id handed out is currentMax
        // + 1, so 41 yields 42.
        idGenerators.put(clazz, new IdGenerator(currentMax));
    }

    @Override
    public boolean hasId() {
        // Zero or negative ids count as unassigned.
        return getId() > 0;
    }

    protected boolean isPersisted() {
        return persisted.get();
    }

    private void markPersisted() {
        persisted.set(true);
    }

    @Override
    public void addObserver(T observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    @Override
    public void removeObserver(T observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public List<T> getObservers() {
        synchronized (observers) {
            // Returns a copy so callers iterate without holding the lock, and observers may add or
            // remove themselves during notification.
            return new LinkedList<T>(observers);
        }
    }

    void clearObservers() {
        synchronized (observers) {
            observers.clear();
        }
    }

    /**
     * true marks a pending change by bumping currentVersion; false records the current version as
     * saved.
     */
    private void changeVersion(boolean read) {
        if (read) {
            currentVersion.addAndGet(1);
        } else {
            savedVersion.set(currentVersion.get());
        }
    }

    /**
     * Order is version bump, observer notification, then the persistence request.
     */
    protected void saveAndNotify() {
        changeVersion(true);
        notifyUpdated();
        persistAndGetId();
    }

    protected void saveWithoutNotify() {
        changeVersion(true);
        persistAndGetId();
    }

    protected void notifyUpdated() {
        // Each observer's exception is logged and the loop goes on to the rest.
        UnitedAccount.getInstance().removeTask(new Runnable() {
            @Override
            public void run() {
                if (observers != null) {
                    for (EntityObserver obs : getObservers()) {
                        try {
                            obs.onEntityChanged(EntityBase.this);
                        } catch (Throwable e) {
                            LogUtils.logThrowable(LogUtils.LogCategory.ENTITY, e, "Error occurred when notify entity updated! %s",
                                    e.getMessage());
                        }
                    }
                }
            }
        });
    }

    boolean needsSave() {
        return savedVersion.get() < currentVersion.get()
                || !persisted.get();
    }

    protected final long persistAndGetId() {
        // With nothing pending, the existing id is returned without touching the generator or
        // scheduling a write.
        if (!needsSave()) {
            return getId();
        }

        // The id is assigned synchronously, so the caller gets it before the delayed write runs.
        assignIdIfNeeded();

        if (shouldPersist()) {
            // Each request schedules its own write, but saveNow rechecks needsSave, so once the
            // first write runs, later ones do nothing unless another change came in.
            Persistence.getPersistenceManager().schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveNow();
                    } catch (Throwable e) {
                        LogUtils.logMessage(LogUtils.LogCategory.ENTITY, "Error during save entity : "
                                + e.getLocalizedMessage());
                    }
                }
            }, 200L);
        }
        return getId();
    }

    /**
     * The generator is looked up even when an id already exists.
     */
    void assignIdIfNeeded() {
        IIdGenerator idGen = getIdGenerator();
        if (!hasId()) {
            setId(idGen.nextId());
        }
    }

    final void saveNow() {
        if (needsSave() && shouldPersist()) {
                assignIdIfNeeded();
                try {
                    Persistence.getPersistenceManager().execute(new Callable<Object>() {

                        @Override
                        public Object call() {
                            // Captured before doSave, so a change requested while doSave runs
                            // leaves saved below current and stays pending.
                            changeVersion(false);
                            beforeSave();
                            doSave();
                            markPersisted();
                            afterSave();
                            return null;
                        }
                    });
                } catch (Throwable e) {
                    LogUtils.e(LogUtils.LogCategory.ENTITY, "Fail to save %s, %s", this, e);
                    // A failed save keeps the change pending, so the next save request writes it again.
                    changeVersion(true);
                }
            }
    }

    protected final void deleteEntity() {
        // Observers and beforeDelete run immediately; only doDelete is deferred and wrapped in
        // execute.
        notifyDestroyed();
        beforeDelete();
        Persistence.getPersistenceManager().schedule(new Runnable() {

            @Override
            public void run() {
                try {
                    Persistence.getPersistenceManager().execute(new Callable<Object>() {

                        @Override
                        public Object call() {
                            doDelete();
                            return null;
                        }
                    });
                } catch (Throwable e) {
                    LogUtils.logMessage(LogUtils.LogCategory.ENTITY, "Error during delete entity : "
                            + e.getLocalizedMessage());
                }
            }
        }, 200L);
    }

    protected void notifyDestroyed() {
        UnitedAccount.getInstance().removeTask(new Runnable() {
            @Override
            public void run() {
                if (observers != null) {
                    for (EntityObserver obs : getObservers()) {
                        try {
                            obs.onEntityRemoved(EntityBase.this);
                        } catch (Throwable e) {
                            LogUtils.logThrowable(LogUtils.LogCategory.ENTITY, e, "Error occurred when notify entity destroyed! %s",
                                    e.getMessage());
                        }
                    }
                    // Observers are dropped after the removal notice, so later notifications reach
                    // only observers added afterwards.
                    clearObservers();
                }
            }
        });
    }

    @Override
    public abstract Long getId();

    // Sub-Class generic method
    protected abstract boolean shouldPersist();

    protected abstract void beforeSave();

    protected abstract void doSave();

    protected abstract void afterSave();

    protected abstract void beforeDelete();

    protected abstract void doDelete();

    @Override
    public IIdGenerator getIdGenerator() {
        // Calls UnitedAccount.getInstance() when no generator is registered, then tries the exact
        // class, then the first registered key the class is assignable to; HashMap order decides
        // between several matching ancestors, and null is returned when none match.
        if (idGenerators.isEmpty()) {
            UnitedAccount.getInstance();
        }
        IdGenerator generator = idGenerators.get(getClass());
        if (generator == null) {
            for (Class<?> clz : idGenerators.keySet()) {
                if (clz.isAssignableFrom(getClass())) {
                    generator = idGenerators.get(clz);
                    break;
                }
            }
        }
        return generator;
    }

    @Override
    public abstract void setId(long id);

    /**
     * 
     * Thread safe implementation for IIdGenerator
     * 
     */
    static class IdGenerator implements IIdGenerator {
        private AtomicLong counter;

        /**
         * @param lastGeneratedId suppose to be the current max id
         */
        public IdGenerator(long lastGeneratedId) {
            // The counter starts one past the given max and nextId returns before incrementing, so
            // 41 yields 42, then 43.
            this.counter = new AtomicLong(lastGeneratedId + 1);
        }

        @Override
        public synchronized long nextId() {
            return counter.getAndIncrement();
        }
    }
}
