package com.eldaren.email.sync.model;

/**
 * All callbacks are empty, so a subclass overrides only the events it needs.
 */
public abstract class StoreListener {
    public void onFolderAdded(Folder folder) {

    }

    public void onFolderRemoved(Folder folder) {

    }
    
    public void onTagAdded(Tag tag) {
    
    }
}
