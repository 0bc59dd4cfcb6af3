package com.eldaren.email.api.model.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Local contact or group entries waiting to be uploaded in one batch. dirty tells whether the
 * batch carries groups (true) or contacts (false).
 */
public class GoogleContactsLocalChanges {
    private boolean dirty;

    private List<GoogleContactsEntry> entries = new ArrayList<GoogleContactsEntry>();

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void addEntry(GoogleContactsEntry entry) {
        entries.add(entry);
    }

    public List<GoogleContactsEntry> getEntries() {
        return entries;
    }
}
