package com.eldaren.email.sync.model;

/**
 * Account3 plus folder membership and FolderListenerAdapter registration, each with a matching add
 * and remove.
 */
public interface ItemListener extends Account3 {
    void addFolder(Folder folder);
    void addFolderListener(FolderListenerAdapter listener);
    void removeFolderListener(FolderListenerAdapter listener);
    void removeFolder(Folder folder);
}
