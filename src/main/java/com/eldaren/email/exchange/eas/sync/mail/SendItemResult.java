package com.eldaren.email.exchange.eas.sync.mail;

import com.eldaren.email.eas.command.ItemStatus;

/**
 * The answer to SendItemCommand: the status of the Add (or of its collection), the server id and
 * conversation id the message got, and the folder's new sync key.
 */
public class SendItemResult {
    private ItemStatus status = ItemStatus.SUCCESS;
    private String serverId;
    private String conversationId;
    private String syncKey;

    public ItemStatus getStatus() {
        return status;
    }

    void setStatus(ItemStatus status) {
        this.status = status;
    }

    public String getServerId() {
        return serverId;
    }

    void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getConversationId() {
        return conversationId;
    }

    void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getSyncKey() {
        return syncKey;
    }

    void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }
}
