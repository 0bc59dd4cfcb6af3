package com.eldaren.email.exchange.eas.sync.mail;

import com.eldaren.email.eas.sync.EasResult;
import com.eldaren.email.send.dto.SendContext;

import java.util.ArrayList;
import java.util.List;

/**
 * What one email Sync brought: new messages (Add), server updates (Change), deleted ids (Delete)
 * and ids that left the sync window (SoftDelete). The getters hand out the live lists.
 */
public class SyncResult2 extends EasResult {
    private final List<SendContext> newMessages = new ArrayList<SendContext>();
    private final List<SyncItemChange> updates = new ArrayList<SyncItemChange>();
    private final List<String> deletedIds = new ArrayList<String>();
    private final List<String> removedIds = new ArrayList<String>();

    public List<SendContext> getNewMessages() {
        return newMessages;
    }

    public List<SyncItemChange> getUpdates() {
        return updates;
    }

    public List<String> getDeletedIds() {
        return deletedIds;
    }

    public List<String> getRemovedIds() {
        return removedIds;
    }

    void addNewMessage(SendContext message) {
        newMessages.add(message);
    }

    void addUpdate(SyncItemChange change) {
        updates.add(change);
    }

    void addDeletedId(String serverId) {
        deletedIds.add(serverId);
    }

    void addRemovedId(String serverId) {
        removedIds.add(serverId);
    }
}
