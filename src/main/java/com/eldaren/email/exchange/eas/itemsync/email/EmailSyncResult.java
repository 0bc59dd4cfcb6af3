/*
 * Holds everything one email sync response yields: new messages, hard and soft deleted server ids
 * and property updates, each kept in arrival order. The parser fills the lists through
 * package-private add methods, and callers read them after parse returns.
 */
package com.eldaren.email.exchange.eas.itemsync.email;

import com.eldaren.email.exchange.eas.itemsync.SyncResult;
import com.eldaren.email.protocol.data.EmailBean;

import java.util.ArrayList;
import java.util.List;

public class EmailSyncResult extends SyncResult {
    private List<String> deletedIds = new ArrayList<String>();
    private List<String> softDeletedIds = new ArrayList<String>();
    private List<EmailPropertyUpdate> propertyUpdates = new ArrayList<EmailPropertyUpdate>();
    private List<EmailBean> emails = new ArrayList<EmailBean>();

    /**
     * Each getter returns the live list, so a caller's changes are seen by the result and by later
     * calls.
     */
    public List<EmailPropertyUpdate> getPropertyUpdates() {
        return propertyUpdates;
    }

    public List<EmailBean> getEmails() {
        return emails;
    }

    public List<String> getSoftDeletedIds() {
        return softDeletedIds;
    }

    public List<String> getDeletedIds() {
        return deletedIds;
    }

    /**
     * Package-private so only classes in this package can append to the lists.
     */
    void addEmail(EmailBean email) {
        emails.add(email);
    }

    void addDeletedId(String serverId) {
        deletedIds.add(serverId);
    }

    void addSoftDeletedId(String serverId) {
        softDeletedIds.add(serverId);
    }

    void addPropertyUpdate(EmailPropertyUpdate email) {
        propertyUpdates.add(email);
    }
}
