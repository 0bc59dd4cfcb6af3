/*
 * Collects what FolderSyncParser reads: the new sync key, a status value, and lists of deleted
 * server ids and of added and updated folders. The lists start empty and are never null. The add
 * methods ignore null entries, so a dropped folder leaves no gap. Getters return the live lists
 * rather than copies, so changes made through them show up here.
 */
package com.eldaren.email.exchange.eas.foldersync;

import java.util.ArrayList;
import java.util.List;

public class FolderSyncResult {
    private List<String> deletedIds;
    private List<Folder> addedFolders;
    private List<Folder> updatedFolders;
    private String syncKey;
    private int status;

    public FolderSyncResult(){
        deletedIds = new ArrayList<>();
        addedFolders = new ArrayList<>();
        updatedFolders = new ArrayList<>();
    }

    public String getSyncKey() {
        return syncKey;
    }

    void setSyncKey(final String syncKey) {
        this.syncKey = syncKey;
    }

    /**
     * status can be set, but this class offers no getter for it.
     */
    public void setStatus(final int status) {
        this.status = status;
    }

    public List<String> getDeletedIds(){
        return this.deletedIds;
    }

    public List<Folder> getAddedFolders() {
        return addedFolders;
    }

    public List<Folder> getUpdatedFolders() {
        return updatedFolders;
    }

    void addDeletedId(final String id){
        if(id!= null){
            deletedIds.add(id);
        }
    }

    public void addAddedFolder(final Folder folder){
        if(folder != null){
            addedFolders.add(folder);
        }
    }

    public void addUpdatedFolder(final Folder folder){
        if(folder != null){
            updatedFolders.add(folder);
        }
    }
}
