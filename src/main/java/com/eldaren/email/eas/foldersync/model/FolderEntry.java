/*
 * Immutable value holding one folder as reported by a folder sync: its server id, parent id,
 * display name and type. The sync parser builds one only when a server id was read. It passes a
 * null parent id when the server sent "0" or no ParentId.
 */
package com.eldaren.email.eas.foldersync.model;

public class FolderEntry {
    private final String serverId;
    private final String parentId;
    private final String displayName;
    private final FolderType type;

    public FolderEntry(String serverId, String parentId, String displayName, FolderType type) {
        this.serverId = serverId;
        this.parentId = parentId;
        this.displayName = displayName;
        this.type = type;
    }

    public String getServerId() {
        return serverId;
    }

    public FolderType getType() {
        return type;
    }

    public String getParentId() {
        return parentId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
