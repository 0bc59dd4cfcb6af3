/*
 * Collects what a contacts sync parse found: server ids of deleted contacts, changed and added
 * contacts, and a more-available flag, alongside the inherited sync state. The getters return the
 * live lists, so callers see and can alter the stored data. The add methods append in parse order
 * and keep duplicates.
 */
package com.eldaren.email.exchange.eas.itemsync.contacts;

import com.eldaren.email.api.model.contact.EasContact;
import com.eldaren.email.exchange.eas.itemsync.SyncResult;

import java.util.ArrayList;
import java.util.List;

public class ContactSyncResult extends SyncResult {
    private List<String> deletedIds = new ArrayList<>();
    private final List<EasContact> changedContacts = new ArrayList<>();
    private final List<EasContact> addedContacts = new ArrayList<>();
    private boolean moreAvailable;

    public List<String> getDeletedIds() {
        return deletedIds;
    }

    public List<EasContact> getChangedContacts() {
        return changedContacts;
    }

    public List<EasContact> getAddedContacts() {
        return addedContacts;
    }

    public boolean isMoreAvailable() {
        return moreAvailable;
    }

    public void setMoreAvailable(boolean moreAvailable) {
        this.moreAvailable = moreAvailable;
    }

    public void addDeletedId(String deleteId) {
        this.deletedIds.add(deleteId);
    }

    public void addChangedContact(EasContact contact) {
        this.changedContacts.add(contact);
    }

    public void addAddedContact(EasContact contact) {
        this.addedContacts.add(contact);
    }
}
