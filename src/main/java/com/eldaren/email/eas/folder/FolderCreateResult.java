/*
 * Holds the sync key and server id read from a FolderCreate response. Setters are package-private,
 * and unset values stay null.
 */
package com.eldaren.email.eas.folder;

public class FolderCreateResult {
    private String syncKey;
    private String serverId;

    public String getSyncKey() {
        return syncKey;
    }

    void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    public String getServerId() {
        return serverId;
    }

    void setServerId(String serverId) {
        this.serverId = serverId;
    }
}
