/*
 * Collects items of one type into three lists: local changes, remote changes and conflicts.
 */
package com.eldaren.email.job;

import java.util.LinkedList;
import java.util.List;

public class SyncContent<T> {
    private List<T> localChanges = new LinkedList<T>();
    private List<T> remoteChanges = new LinkedList<T>();
    private List<T> conflicts = new LinkedList<T>();

    public void addLocalChange(T o) {
        localChanges.add(o);
    }

    public void addRemoteChange(T o) {
        remoteChanges.add(o);
    }

    public void addConflict(T o) {
        conflicts.add(o);
    }

    /**
     * The getters return the lists themselves, so a caller's edits change this object's contents.
     */
    public List<T> getConflicts() {
        return conflicts;
    }

    public List<T> getLocalChanges() {
        return localChanges;
    }

    public List<T> getRemoteChanges() {
        return remoteChanges;
    }
}
