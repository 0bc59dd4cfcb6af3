/*
 * Collects items into three separate lists for inserted, deleted and updated changes, each kept in
 * the order added, duplicates included. The getters return the live lists, so callers see later
 * additions and can modify the buffer through them.
 */
package com.eldaren.email.sync;

import java.util.LinkedList;
import java.util.List;

public class ChangeBuffer<T> {
    private List<T> inserted;
    private List<T> deleted;
    private List<T> updated;

    public ChangeBuffer() {
        inserted = new LinkedList<T>();
        deleted = new LinkedList<T>();
        updated = new LinkedList<T>();
    }

    public void addInserted(T item) {
        inserted.add(item);
    }

    public void addDeleted(T item) {
        deleted.add(item);
    }

    public void addUpdated(T item) {
        updated.add(item);
    }

    public List<T> getUpdated() {
        return updated;
    }

    public List<T> getInserted() {
        return inserted;
    }

    public List<T> getDeleted() {
        return deleted;
    }
}
