/*
 * Immutable value for one folder from a FolderSync response, with all four fields set once in the
 * constructor. FolderSyncParser builds one only when a server id is present and the type is a user
 * type; parentId and displayName may still be null.
 */
package com.eldaren.email.exchange.eas.foldersync;

public class Folder {
    private final String serverId;
    private final FolderType type;
    private final String parentId;
    private final String displayName;

    public Folder(final String serverId, final String parentId, final String displayName, final FolderType type) {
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
