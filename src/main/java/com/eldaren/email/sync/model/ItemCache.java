/*
 * Caches entities both in a HashMap from id to entity and in an ArrayList kept in comparator
 * order, plus a map of each id's last known list index. Every public method holds a lock from one
 * ReentrantReadWriteLock; write paths call read-locked helpers such as contains and size, which a
 * thread holding the write lock may enter. add inserts into the list and the map, remove undoes
 * both, and update re-adds an entity whose sort key changed.
 */
package com.eldaren.email.sync.model;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Entity cache keyed by id, which also keeps the entities sorted by a comparator.
 * 
 * @param <T>
 *            extending {@link Entity2}, which has an id as key
 */
public class ItemCache<T extends Entity2> {
    protected final Map<Long, T> items = new HashMap<Long, T>();
    protected final ArrayList<T> itemList = new ArrayList<T>();
    protected final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Only a hint: inserts and removals shift later list positions without updating this map, so
     * indexOf checks each cached index by identity before trusting it.
     */
    private final Map<Long, Integer> indexById = new HashMap<Long, Integer>();

    private final Comparator<T> comparator;

    public ItemCache() {
        comparator = new Comparator<T>() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(T object1, T object2) {
                return compareById(object1, object2);
            }

            public int compareById(T alpha, T beta) {
                return (int) (alpha.getId2() - beta.getId2());
            }
        };
    }

    /**
     * This comparator sets list order and, in findInsertPosition, where an item that ranks equal
     * to another goes.
     */
    public ItemCache(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    public T getById(long id) {
        try {
            lock.readLock().lock();
            final T entity = items.get(id);
            if (Logger2.enabled) {
                if (entity == null)
                    Logger2.log(LogCategory.ENTITY, "Item with id:%s not found", id);
                else
                    Logger2.log(LogCategory.ENTITY, entity.getClass().getSimpleName() + "get %d", id);
            }
            return entity;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * An index outside 0..size-1 yields null instead of an exception.
     */
    public T getByIndex(int index) {
        try {
            lock.readLock().lock();
            T t = null;
            if (index >= 0 && index < itemList.size()) {
                t = itemList.get(index);
            }
            if (Logger2.enabled) {
                if (t == null)
                    Logger2.log(LogCategory.ENTITY, "Item with index:%s not found", index);
                else
                    Logger2.log(LogCategory.ENTITY, t.getClass().getSimpleName() + "get index:%s", index);
            }
            return t;
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean contains(T entity) {
        try {
            lock.readLock().lock();
            long id = entity.getId2();
            return items.get(id) != null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Callers get a copy they can iterate without the lock; an empty cache gives the shared
     * immutable empty list.
     */
    public List<T> getAll() {
        try {
            lock.readLock().lock();
            if (itemList.isEmpty()) {
                return Collections.emptyList();
            } else {
                return new ArrayList<T>(itemList);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void add(T t) {
        try {
            lock.writeLock().lock();
            checkNotNull(t);
            // Without an Identifier the entity must already have an id; with one but no id,
            // identifier.value() becomes its id before it is keyed.
            final Identifier id = t.getIdentifier();
            if (id == null) {
                if (!t.hasId()) {
                    throw new InvalidParameterException("item must has a valid id, invalid id:" + t.getId2());
                }
            } else {
                if (!t.hasId()) {
                    t.setId2(id.value());
                }
            }
            // The list insert must come before the map put, because findInsertPosition asks
            // contains, which reads the map; an id already in the map gets no second list slot.
            insertSorted(t);
            items.put(t.getId2(), t);

            if (Logger2.enabled)
                Logger2.log(LogCategory.ENTITY, t.getClass().getSimpleName() + "put %d", t.getId2());
        } finally {
            lock.writeLock().unlock();
        }
    }

    protected static void checkNotNull(Entity2 entity) {
        if (entity == null) {
            throw new InvalidParameterException("Null parameter");
        }
    }

    public void clear() {
        try {
            lock.writeLock().lock();
            items.clear();
            itemList.clear();
            indexById.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Remove the given item from this list
     */
    public void remove(T entity) {
        try {
            lock.writeLock().lock();
            checkNotNull(entity);

            // The check is by id, so an entity not cached is ignored, while a different object
            // with a cached id passes.
            if (!contains(entity)) {
                return;
            }
            // removeFromList finds the slot through indexOf, which scans with equals when the
            // cached index no longer holds this object.
            removeFromList(entity);
            items.remove(entity.getId2());
            if (Logger2.enabled)
                Logger2.log(LogCategory.ENTITY, entity.getClass().getSimpleName() + "after remove %d", entity.getId2());
        } finally {
            lock.writeLock().unlock();
        }
    }

    protected void removeFromList(T entity) {
        int index = indexOf(entity);
        if (index >= 0) {
            itemList.remove(index);
        }
        indexById.remove(entity.getId2());
    }

    public int size() {
        try {
            lock.readLock().lock();
            return items.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns -1 for an id already cached. Head and tail checks spare the binary search for items
     * that sort first or last; otherwise a miss encodes -(insertion point) - 1, so -3 becomes 2,
     * and a hit inserts before the equal-ranked item.
     */
    private int findInsertPosition(T item) {
        int insertIndex;
        if (contains(item)) {
            insertIndex = -1;
        } else {
            if (size() > 0) {
                T first = itemList.get(0);
                if (comparator.compare(item, first) < 0) {
                    insertIndex = 0;
                    return insertIndex;
                }
                T last = itemList.get(itemList.size() - 1);
                if (comparator.compare(last, item) < 0) {
                    insertIndex = itemList.size();
                    return insertIndex;
                }
            }
            insertIndex = Collections.binarySearch(itemList, item, comparator);
            if (insertIndex < 0) {
                insertIndex = -insertIndex - 1;
            }
        }
        return insertIndex;
    }

    /**
     * Returns whether the item moved; remove and add re-enter the held write lock, which is
     * reentrant.
     */
    public boolean update(T item) {
        try {
            lock.writeLock().lock();
            if (needsReorder(item)) {
                remove(item);
                add(item);
                return true;
            } else {
                return false;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Compares only the direct neighbours: in [a, b, c], if b now ranks above c, compare(b, c) > 0
     * flags a reorder.
     */
    protected boolean needsReorder(T item) {
        boolean needReorder = false;
        /* check order only when we has the same item object */
        final int index = indexOf(item);
        if (index >= 0) {
            if (index - 1 >= 0) {
                T oldPrev = itemList.get(index - 1);
                if (comparator.compare(oldPrev, item) > 0) {
                    needReorder = true;
                }
            }
            if (!needReorder && index + 1 <= itemList.size() - 1) {
                T oldNext = itemList.get(index + 1);
                if (comparator.compare(item, oldNext) > 0) {
                    needReorder = true;
                }
            }
        }
        return needReorder;
    }

    /**
     * A cached index is used only if it is in range and holds this very object; otherwise
     * ArrayList.indexOf scans with equals, and the result is stored back, or the id dropped when
     * it is absent.
     */
    private int indexOf(T entity) {
        Integer cached = indexById.get(entity.getId2());
        int index;
        if (cached != null && cached >= 0 && cached < itemList.size() && entity == itemList.get(cached)) {
            index = cached;
        } else if (contains(entity)) {
            index = itemList.indexOf(entity);
        } else {
            index = -1;
        }
        if (-1 == index) {
            indexById.remove(entity.getId2());
        } else if (cached == null || cached != index) {
            indexById.put(entity.getId2(), index);
        }
        return index;
    }

    /**
     * A position of -1 (id already present) adds nothing.
     */
    protected void insertSorted(T item) {
        final int position = findInsertPosition(item);
        if (position >= 0) {
            itemList.add(position, item);
            indexById.put(item.getId2(), position);
        }
    }
}
