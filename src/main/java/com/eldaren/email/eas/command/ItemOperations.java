package com.eldaren.email.eas.command;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What the server answered to an up-sync (a Sync request carrying local changes): one
 * ItemOperationResponse per collection, keyed by the collection id (the mailbox server id).
 */
public class ItemOperations {
    /** The answer to a request whose response had no body: no collection reported anything. */
    public static final ItemOperations EMPTY = new ItemOperations(Collections.<String, ItemOperationResponse>emptyMap());

    private final Map<String, ItemOperationResponse> responses;

    public ItemOperations() {
        this(new HashMap<String, ItemOperationResponse>());
    }

    private ItemOperations(Map<String, ItemOperationResponse> responses) {
        this.responses = responses;
    }

    public Map<String, ItemOperationResponse> getResponses() {
        return responses;
    }

    public void addResponse(String collectionId, ItemOperationResponse response) {
        responses.put(collectionId, response);
    }

    /**
     * The answer for one collection: its status and new sync key, the result of every Add keyed
     * by the client id, and the status of every Change and Delete the server reported, keyed by
     * the server id. Items the server does not report succeeded.
     */
    public static class ItemOperationResponse {
        private ItemStatus status = ItemStatus.SUCCESS;
        private String syncKey;
        private final Map<String, ItemOperationResult> results = new HashMap<String, ItemOperationResult>();
        private final Map<String, ItemStatus> changeStatuses = new HashMap<String, ItemStatus>();
        private final Map<String, ItemStatus> deleteStatuses = new HashMap<String, ItemStatus>();

        public ItemStatus getStatus() {
            return status;
        }

        public void setStatus(ItemStatus status) {
            this.status = status;
        }

        public String getSyncKey() {
            return syncKey;
        }

        public void setSyncKey(String syncKey) {
            this.syncKey = syncKey;
        }

        public Map<String, ItemOperationResult> getResults() {
            return results;
        }

        public Map<String, ItemStatus> getChangeStatuses() {
            return changeStatuses;
        }

        public Map<String, ItemStatus> getDeleteStatuses() {
            return deleteStatuses;
        }
    }

    /**
     * The result of one Add: its status and, on success, the server id the item got.
     */
    public static class ItemOperationResult {
        private final ItemStatus status;
        private final String serverId;

        public ItemOperationResult(ItemStatus status, String serverId) {
            this.status = status;
            this.serverId = serverId;
        }

        public ItemStatus getStatus() {
            return status;
        }

        public String getServerId() {
            return serverId;
        }
    }
}
