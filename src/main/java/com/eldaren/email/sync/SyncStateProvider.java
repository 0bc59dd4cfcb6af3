/*
 * Exposes the current sync state as a Folder.
 */
package com.eldaren.email.sync;

import com.eldaren.email.sync.model.Folder;

public interface SyncStateProvider {
    Folder getSyncState();
}
