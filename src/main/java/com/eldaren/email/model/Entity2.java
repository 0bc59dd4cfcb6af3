/*
 * A change calls notifyChanged, which hands the entity to the current UnitOfWork for after commit
 * or adds it to a static pending set. A single background thread drains that set at most once per
 * 200 ms and calls onAdded on each listener, whereas destruction calls onRemoved right away.
 * MetaInvocationHandler routes meta setters through a UnitOfWork and marks the entity dirty. A
 * static one-way flag lets threads block in awaitReady until markReady runs.
 */
package com.eldaren.email.model;

import com.google.common.base.Objects;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.model.meta.IEntityMeta;
import com.eldaren.email.model.meta.HeaderEncoder;
import com.eldaren.email.model.meta.QueryMethod;
import com.eldaren.email.sync.model.EntityListener;
import com.eldaren.email.sync.model.Identifier;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Observable2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base for observable model entities. It provides a listener set, persisted and syncing flags, and
 * per-class id counters. A shared background thread batches change notifications.
 */
public abstract class Entity2<T extends EntityListener> implements Observable2<T> {
    /**
     * lock, ready and isReady form a one-way gate: isReady starts true, and only markReady clears
     * it, releasing every awaitReady caller.
     */
    private final static Lock lock = new ReentrantLock();
    private final static Condition ready = lock.newCondition();
    private static boolean isReady = true;
    /**
     * Maps entity classes to id counters; getIdentifier falls back to a registered superclass.
     */
    private static Map<Class<? extends Entity2>, CounterEntry> counters =
      new HashMap<Class<? extends Entity2>, CounterEntry>();

    /**
     * Entities waiting for the update thread; because it is a set, repeated changes of an equal
     * entity within one interval produce one notification.
     */
    private static final Set<Entity2> pendingUpdates = new HashSet<>();
    private static Lock updateLock = new ReentrantLock();
    private static Condition updateCondition = updateLock.newCondition();
    private static final UpdateThread updateThread = new UpdateThread();

    static {
        // The update thread starts when the class is initialised, before any entity exists.
        updateThread.start();
    }

    private static void addPendingUpdate(Entity2 entity) {
        updateLock.lock();
        try {
            pendingUpdates.add(entity);
            // The update thread waits only after finding the set empty, so only the first addition
            // needs to wake it.
            if (pendingUpdates.size() == 1) {
                // Let update thread know there are pendingUpdates now not empty.
                updateCondition.signal();
            }
        } finally {
            updateLock.unlock();
        }
    }

    /**
     * Handler for dynamic proxies of a meta interface: calls are made on meta, and setter changes
     * are recorded against entity.
     */
    static class MetaInvocationHandler implements InvocationHandler {
        IEntityMeta meta;
        Entity2 entity;
        Class<? extends IEntityMeta> metaClass;

        MetaInvocationHandler(IEntityMeta meta, Entity2 entity, Class<? extends IEntityMeta> metaClass) {
            this.meta = meta;
            this.entity = entity;
            this.metaClass = metaClass;
        }

        /**
         * A setter call whose value equals the getter's current value returns null without
         * touching the meta. Other setters run in a unit of work and mark the entity dirty. They
         * notify only if annotated QueryMethod (HeaderEncoder in the metas). Non-setters pass straight through.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException,
          NoSuchMethodException, InvocationTargetException {
            if (method.getName().startsWith("set")) {
                if (args.length == 1) {
                    Object value = args[0];
                    // For example, setSubject looks up getSubject on metaClass; only public no-arg
                    // getters are found.
                    String getMethodName = "get" + method.getName().substring(3);
                    // A setter with no matching public no-arg getter skips the equality check.
                    Method getter = null;
                    try {
                        getter = metaClass.getMethod(getMethodName);
                    } catch (NoSuchMethodException e) {
                        getter = null;
                    }
                    if (getter != null) {
                        if (Objects.equal(value, getter.invoke(meta))) {
                            return null;
                        }
                    }
                }

                // Annotations are read from the metaClass declaration of the setter rather than
                // from the invoked Method.
                Method realMethod = metaClass.getMethod(method.getName(), method.getParameterTypes());
                boolean isQueryMeta = realMethod.getAnnotation(QueryMethod.class) != null
                        || realMethod.getAnnotation(HeaderEncoder.class) != null;

                // The commit in finally also runs when the setter throws.
                UnitOfWork.begin();
                try {
                    Object retVal = method.invoke(meta, args);
                    UnitOfWork.markDirty(entity);
                    if (isQueryMeta) {
                        entity.notifyChanged();
                    }
                    return retVal;
                } finally {
                    UnitOfWork.current().commit();
                }
            } else {
                return method.invoke(meta, args);
            }
        }
    }

    /**
     * Blocks until markReady has run, re-checking after spurious wakeups, and returns at once if
     * it already ran.
     */
    public static void awaitReady() throws InterruptedException {
        try {
            lock.lock();
            while (isReady) {
                ready.await();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * True only after markReady, which is the opposite of the isReady field's value.
     */
    public static boolean isReadyNow() {
        try {
            lock.lock();
            return !isReady;
        } finally {
            lock.unlock();
        }
    }

    static void markReady() {
        try {
            lock.lock();
            isReady = false;
            ready.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private static class UpdateThread extends Thread {
        private static long intervalMs = 200L;
        /**
         * -1 makes the first pass skip the sleep.
         */
        private long lastRun = -1;

        @Override
        public void run() {
            while (true) {
                try {
                    long now = System.currentTimeMillis();
                    long interval = now - lastRun;

                    // Control the update frequency.
                    if (interval < intervalMs) {
                        try {
                            sleep(intervalMs - interval);
                        } catch (InterruptedException e) {
                            Logger2.e(LogCategory.ENTITY, "Update thread is interrupted.");
                        }

                        // An interrupt is only logged; the loop recomputes the interval either
                        // way.
                        continue;
                    }

                    // At this point, pendingUpdates could be empty, add update could come in as soon as it's released.
                    Entity2[] updates = new Entity2[0];
                    try {
                        updateLock.lock();

                        if (pendingUpdates.size() == 0) {
                            try {
                                // Waits for addPendingUpdate's signal and then takes the batch
                                // under the same lock; a wakeup with nothing added yields an empty
                                // batch.
                                updateCondition.await();
                                updates = pendingUpdates.toArray(new Entity2[pendingUpdates.size()]);
                                pendingUpdates.clear();
                                lastRun = System.currentTimeMillis();
                            } catch (InterruptedException e) {
                                Logger2.e(LogCategory.ENTITY, "wait updates not empty is interrupted.");
                            }
                        } else {
                            updates = pendingUpdates.toArray(new Entity2[pendingUpdates.size()]);
                            pendingUpdates.clear();
                            lastRun = System.currentTimeMillis();
                        }
                    } finally {
                        updateLock.unlock();
                    }

                    // Listeners are called after the lock is released, so notification does not
                    // hold up addPendingUpdate.
                    if (updates.length > 0) {
                        for (Entity2 update : updates) {
                            update.notifyListeners();
                        }
                    }
                } catch (Exception e) {
                    // An exception ends only this pass; the thread keeps looping.
                    Logger2.e(LogCategory.ENTITY, "Update thread got exception. %s", e.getMessage());
                }
            }
        }
    }

    /**
     * Hands out ids from a counter that starts one above the registered value: registering 41
     * yields 42, 43 and so on.
     */
    private static class CounterEntry implements Identifier {
        private AtomicLong value;

        CounterEntry(long val) {
            value = new AtomicLong(val + 1);
        }

        @Override
        public synchronized long value() {
            return value.getAndIncrement();
        }
    }

    /**
     * Replaces any counter already registered for clazz.
     */
    static void registerCounter(Class<? extends Entity2> clazz, long val) {
        counters.put(clazz, new CounterEntry(val));
    }

    @Override
    public abstract Long getId2();

    protected abstract void onSave();

    protected abstract void onDelete();

    abstract IEntityMeta getMeta();

    @Override
    public abstract void setId2(long id);

    protected abstract boolean needsSave();

    protected abstract void prepareMeta();

    protected abstract void onDestroy();

    /**
     * Ids are positive once assigned; zero or negative means none.
     */
    @Override
    public boolean hasId() {
        return getId2() > 0;
    }

    protected boolean isPersisted() {
        return persisted.get();
    }

    void markPersisted() {
        persisted.set(true);
    }

    /**
     * Guarded by synchronizing on the set itself in every method that changes or copies it.
     */
    protected final Set<T> listeners;
    private AtomicBoolean persisted;
    private AtomicBoolean syncing;

    protected Entity2(boolean persisted) {
        listeners = new HashSet<>();
        this.persisted = new AtomicBoolean(false);
        this.syncing = new AtomicBoolean(false);
        this.persisted.set(persisted);
    }

    @Override
    public void onAdded(T listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void onRemoved(T listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Callers iterate this snapshot, so listeners can register or unregister during a callback.
     */
    public List<T> getListenersCopy() {
        synchronized (listeners) {
            return new LinkedList<>(listeners);
        }
    }

    void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    protected void setSyncing(boolean syncing) {
        this.syncing.set(syncing);
    }

    public boolean isSyncing() {
        return syncing.get();
    }

    /**
     * Inside a UnitOfWork the entity is notified after commit; otherwise it joins the batched
     * queue.
     */
    protected void notifyChanged() {
        if (UnitOfWork.current() != null) {
            UnitOfWork.current().addPostCommit(this);
        } else {
            enqueueUpdate();
        }
    }

    /**
     * Entities with no listeners are not queued, so changes made before any listener registers
     * produce no event.
     */
    void enqueueUpdate() {
        if (listeners != null && listeners.size() > 0) {
            addPendingUpdate(this);
        }
    }

    /**
     * Reports an update by calling onAdded with this entity; a failing listener is logged and the
     * rest are still called.
     */
    private void notifyListeners() {
        if (listeners != null && listeners.size() > 0) {
            for (T entityListener : getListenersCopy()) {
                try {
                    entityListener.onAdded(this);
                } catch (Throwable e) {
                    Logger2.exception(LogCategory.ENTITY, e,
                        "Error occurred when notify entity updated! %s", e.getMessage());
                }
            }
        }
    }

    /**
     * Takes the next id from the class's counter only when hasId is false, so an existing id is
     * kept.
     */
    void ensureVersion() {
        Identifier identifier = getIdentifier();

        if (!hasId()) {
            setId2(identifier.value());
        }
    }

    /**
     * Public entry of prepareSave for callers outside this package and on subclasses.
     */
    public void save() {
        prepareSave();
    }

    /**
     * The id is assigned first, so the entity is registered with one.
     */
    final void prepareSave() {
        ensureVersion();

        // Registers as new only when not yet persisted and the subclass wants saving.
        if (!isPersisted() && needsSave()) {
            UnitOfWork.begin();
            try {
                UnitOfWork.current().registerNew(this);
            } finally {
                UnitOfWork.current().commit();
            }
        }
    }

    /**
     * Listeners receive onRemoved and are cleared before onDestroy and the deletion are
     * registered.
     */
    protected final void destroy() {
        notifyDestroyed();
        onDestroy();
        UnitOfWork.begin();
        try {
            UnitOfWork.current().registerDeleted(this);
        } finally {
            UnitOfWork.current().commit();
        }
    }

    /**
     * After this, the cleared listener set means later changes queue nothing.
     */
    protected void notifyDestroyed() {
        if (listeners != null && listeners.size() > 0) {
            for (T entityListener : getListenersCopy()) {
                try {
                    entityListener.onRemoved(this);
                } catch (Throwable e) {
                    Logger2.exception(LogCategory.ENTITY, e,
                        "Error occurred when notify entity destroyed! %s", e.getMessage());
                }
            }

            clearListeners();
        }
    }

    protected IEntityMeta copyMeta() {
        prepareMeta();
        return getMeta().copy();
    }

    /**
     * Looks up the counter for the exact class, then the first registered superclass in HashMap
     * order, and returns null if none matches. MailStore.getInstance() is called first when no
     * counter is registered.
     */
    @Override
    public Identifier getIdentifier() {
        if(counters.isEmpty()) {
            MailStore.getInstance();
        }
        CounterEntry entry = counters.get(getClass());
        if (entry == null) {
            for (Class clazz : counters.keySet()) {
                if (clazz.isAssignableFrom(getClass())) {
                    entry = counters.get(clazz);
                    break;
                }
            }
        }
        return entry;
    }
}
