package com.eldaren.email.sync.event;

import com.eldaren.email.sync.model.Folder;

/**
 * Sync progress callbacks; EventListenerAdapter gives no-op defaults for all eight.
 */
public interface SyncListener{
    void onStart();

    void onFolderStart(Folder folder);

    void onFolderEnd(Folder folder);

    void onFolderChanged(Folder folder);

    void onFolderRemoved(Folder folder);

    void onFolderUpdated(Folder folder);

    void onEnd();

    /**
     * The error may carry a non-positive code, for which isError() is false.
     */
    void onError(MailError error);
}
