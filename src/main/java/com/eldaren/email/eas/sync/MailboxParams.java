package com.eldaren.email.eas.sync;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.send.dto.MessageOptions;

/**
 * The folder side of a Sync request: the collection's server id and sync key, taken from the
 * mailbox model (see MetaConverter.toMailboxModel for where each field is kept).
 */
public class MailboxParams {
    private final MessageOptions mailbox;

    public MailboxParams(MessageOptions mailbox) {
        this.mailbox = mailbox;
    }

    /**
     * The folder's server id (the CollectionId of the request).
     */
    public String getServerId() {
        return mailbox.getSubjectPrefix();
    }

    public String getCollectionId() {
        return getServerId();
    }

    /**
     * The folder's sync key; "0" when none is stored yet.
     */
    public String getSyncKey() {
        String syncKey = mailbox.getSignatureId();
        return TextUtils2.isEmpty(syncKey) ? "0" : syncKey;
    }

    public boolean isInitialSync() {
        return "0".equals(getSyncKey());
    }

    /**
     * A folder with the initial sync key has no server state yet: local changes cannot be
     * uploaded for it, so up-sync commands leave it out.
     */
    public boolean shouldSkip() {
        return isInitialSync();
    }

    public boolean isCompleted() {
        return shouldSkip();
    }

    public boolean isEmpty() {
        return shouldSkip();
    }

    @Override
    public String toString() {
        return String.format("serverId:%s, syncKey:%s", getServerId(), getSyncKey());
    }
}
