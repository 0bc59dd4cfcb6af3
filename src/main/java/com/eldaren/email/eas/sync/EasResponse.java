package com.eldaren.email.eas.sync;

/**
 * The frame of one Sync response for one collection: its id, the new sync key, the status and
 * whether the server holds more changes. A response the client could not read is marked
 * unsuccessful and carries the ids of the request.
 */
public class EasResponse {
    private String collectionId;
    private String serverId;
    private String syncKey;
    private int status;
    private boolean moreAvailable;
    private boolean successful;

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getSyncKey() {
        return syncKey;
    }

    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isMoreAvailable() {
        return moreAvailable;
    }

    public void setMoreAvailable(boolean moreAvailable) {
        this.moreAvailable = moreAvailable;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }
}
