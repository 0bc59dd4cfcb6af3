/*
 * An Account3 that also takes folder added and removed events and registers FolderListenerAdapter
 * listeners.
 */
package com.eldaren.email.sync.model;

public interface ItemListener extends Account3 {
    void onFolderAdded(Folder folder);
    void addListener(FolderListenerAdapter listener);
    void removeListener(FolderListenerAdapter listener);
    void onFolderRemoved(Folder folder);
}
