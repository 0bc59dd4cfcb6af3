/*
 * Holds the outcome of a contacts Sync response, which ContactParser fills as it reads. It keeps
 * deleted server ids, added and changed ContactEntry objects and whether a Categories element was
 * seen.
 */
package com.eldaren.email.eas.sync.contact;

import com.eldaren.email.contact.gdata.ContactEntry;
import com.eldaren.email.eas.sync.EasResult;

import java.util.ArrayList;
import java.util.List;

public class ContactSyncResult extends EasResult {
    private List<String> deletedIds = new ArrayList<String>();
    private final List<ContactEntry> addedContacts = new ArrayList<>();
    private final List<ContactEntry> changedContacts = new ArrayList<>();
    private boolean categoriesSeen;

    /**
     * The getters return the live lists, so callers see and can change the stored entries
     * directly.
     */
    public List<String> getDeletedIds() {
        return deletedIds;
    }

    public List<ContactEntry> getAddedContacts() {
        return addedContacts;
    }

    public List<ContactEntry> getChangedContacts() {
        return changedContacts;
    }

    public boolean isCategoriesSeen() {
        return categoriesSeen;
    }

    /**
     * Once ContactParser sets this to true, it stays true for the rest of the response, since the
     * parser never resets it.
     */
    public void setCategoriesSeen(boolean categoriesSeen) {
        this.categoriesSeen = categoriesSeen;
    }

    /**
     * Appends in arrival order; duplicate ids are kept as separate entries.
     */
    public void addDeletedId(String server) {
        deletedIds.add(server);
    }

    public void addAddedContact(ContactEntry entry) {
        addedContacts.add(entry);
    }

    public void addChangedContact(ContactEntry entry) {
        changedContacts.add(entry);
    }
}
