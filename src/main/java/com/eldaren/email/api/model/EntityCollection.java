/*
 * Keeps a list and an id map in step under one read-write lock. put, remove and clear take the
 * write lock and change both structures together, so readers holding the read lock never see them
 * disagree. With a comparator, put inserts by binary search and keeps the list sorted; without
 * one, new entities go to the end. Lookups by id use the map, while getAll and size use the list.
 */
package com.eldaren.email.api.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Entities kept once per id, in the order of the comparator when one is given (else in insertion
 * order). Subclasses read itemList and itemsById under lock's read lock.
 */
public class EntityCollection<T extends IId> {
    /**
     * One lock covers both structures, and subclasses must take it as well when they touch them.
     */
    protected final ReadWriteLock lock = new ReentrantReadWriteLock();
    protected final List<T> itemList = new ArrayList<T>();
    protected final Map<Long, T> itemsById = new HashMap<Long, T>();
    private final Comparator<? super T> comparator;

    public EntityCollection() {
        this(null);
    }

    public EntityCollection(Comparator<? super T> comparator) {
        this.comparator = comparator;
    }

    /**
     * Adds the entity, replacing one with the same id.
     */
    public void put(T entity) {
        try {
            lock.writeLock().lock();
            // Putting into the map first returns any entity already stored under this id, so the
            // list can drop it before the new one goes in.
            T old = itemsById.put(entity.getId(), entity);
            if (old != null) {
                itemList.remove(old);
            }
            if (comparator == null) {
                itemList.add(entity);
            } else {
                // This search is valid only because every insert goes through it and keeps the
                // list sorted. If no element compares equal, binarySearch returns minus the
                // insertion point minus one: in [id 1, id 3], an entity sorting between them gives
                // -2, and -(-2) - 1 = 1 places it between the two. If one compares equal, its
                // index is used and the new entity goes just before it.
                int index = Collections.binarySearch(itemList, entity, comparator);
                itemList.add(index < 0 ? -index - 1 : index, entity);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void add(T entity) {
        put(entity);
    }

    public boolean remove(T entity) {
        try {
            lock.writeLock().lock();
            T old = itemsById.remove(entity.getId());
            // Returns false when no entity has this id; the && skips the list search in that case.
            return old != null && itemList.remove(old);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean contains(T entity) {
        try {
            lock.readLock().lock();
            // A null entity counts as absent instead of throwing.
            return entity != null && itemsById.containsKey(entity.getId());
        } finally {
            lock.readLock().unlock();
        }
    }

    public T getById(long id) {
        try {
            lock.readLock().lock();
            // Null when no entity has this id.
            return itemsById.get(id);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * A copy in collection order, so callers may iterate while the collection changes.
     */
    public Collection<T> getAll() {
        try {
            lock.readLock().lock();
            return new ArrayList<T>(itemList);
        } finally {
            lock.readLock().unlock();
        }
    }

    public int size() {
        try {
            lock.readLock().lock();
            // Equals the map's size, because put and remove change both together.
            return itemList.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    public void clear() {
        try {
            lock.writeLock().lock();
            itemList.clear();
            itemsById.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }
}
