/*
 * Collects returned entries into three lists that start empty and only grow through the add
 * methods. The getters hand out the live lists, so a change made through them shows up in this
 * result. The timestamp stays 0 and moreAvailable false until set.
 */
package com.eldaren.email.api.model.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries that a download or a batch upload returned, split by what happened to them, with the
 * feed's timestamp and whether more pages remain.
 */
public class GoogleContactsSyncResult {
    /**
     * Created with the object, so a getter never returns null, even when nothing was added.
     */
    private List<GoogleContactsEntry> added = new ArrayList<GoogleContactsEntry>();

    private List<GoogleContactsEntry> updated = new ArrayList<GoogleContactsEntry>();

    private List<GoogleContactsEntry> deleted = new ArrayList<GoogleContactsEntry>();

    private boolean moreAvailable;

    private long timestamp;

    public List<GoogleContactsEntry> getAdded() {
        return added;
    }

    public void addAdded(GoogleContactsEntry entry) {
        added.add(entry);
    }

    public List<GoogleContactsEntry> getUpdated() {
        return updated;
    }

    public void addUpdated(GoogleContactsEntry entry) {
        updated.add(entry);
    }

    public List<GoogleContactsEntry> getDeleted() {
        return deleted;
    }

    public void addDeleted(GoogleContactsEntry entry) {
        deleted.add(entry);
    }

    public boolean isMoreAvailable() {
        return moreAvailable;
    }

    public void setMoreAvailable(boolean moreAvailable) {
        this.moreAvailable = moreAvailable;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
