/*
 * Collects contact entries into three separate lists for insertion, update and deletion. The add
 * methods fill them and the getters hand out the live lists, so changes made through a getter show
 * up here.
 */
package com.eldaren.email.contact.gdata;

import java.util.ArrayList;
import java.util.List;

public class BatchOperations {

    private List<ContactEntry> insertions;
    private List<ContactEntry> updates;
    private List<ContactEntry> deletions;

    public BatchOperations() {
        insertions = new ArrayList<ContactEntry>();
        updates = new ArrayList<ContactEntry>();
        deletions = new ArrayList<ContactEntry>();
    }

    public void addInsertion(ContactEntry contact) {
        insertions.add(contact);
    }

    public void addUpdate(ContactEntry contact) {
        updates.add(contact);
    }

    public void addDeletion(ContactEntry contact) {
        deletions.add(contact);
    }

    public List<ContactEntry> getDeletions() {
        return deletions;
    }

    public List<ContactEntry> getUpdates() {
        return updates;
    }

    public List<ContactEntry> getInsertions() {
        return insertions;
    }

    /**
     * True when at least one of the three lists holds an entry.
     */
    public boolean hasOperations() {
        return !insertions.isEmpty() || !updates.isEmpty() || !deletions.isEmpty();
    }
}
