/*
 * Accumulates the outcome of one folder sync: the new sync key, the server ids of deleted folders,
 * and the folders added or updated. Each list keeps the order in which entries were added. The
 * getters return the live lists rather than copies, so a caller that modifies them changes the
 * result itself.
 */
package com.eldaren.email.eas.foldersync.model;

import java.util.ArrayList;
import java.util.List;

public class FolderSyncResult {
    private String syncKey;
    private List<String> deletedFolderIds = new ArrayList<String>();
    private List<FolderEntry> addedFolders = new ArrayList<FolderEntry>();
    private List<FolderEntry> updatedFolders = new ArrayList<FolderEntry>();

    /**
     * Set by the parser from the Changes Count value and never read within this class.
     */
    private int status;

    public String getSyncKey() {
        return syncKey;
    }

    /**
     * Package-private, so code outside this package cannot change the key.
     */
    void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<String> getDeletedFolderIds() {
        return deletedFolderIds;
    }

    public List<FolderEntry> getAddedFolders() {
        return addedFolders;
    }

    public List<FolderEntry> getUpdatedFolders() {
        return updatedFolders;
    }

    /**
     * Null ids are dropped, and the two folder-adding methods below drop nulls the same way, so
     * none of the lists ever holds null.
     */
    void addDeletedFolderId(String deletedFolderId) {
        if (deletedFolderId != null) {
            deletedFolderIds.add(deletedFolderId);
        }
    }

    public void addAddedFolder(FolderEntry addedFolder) {
        if (addedFolder != null) {
            addedFolders.add(addedFolder);
        }
    }

    public void addUpdatedFolder(FolderEntry updatedFolder) {
        if (updatedFolder != null) {
            updatedFolders.add(updatedFolder);
        }
    }

}
