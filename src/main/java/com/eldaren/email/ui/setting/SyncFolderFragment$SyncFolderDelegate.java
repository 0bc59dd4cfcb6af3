/*
 * Declares two calls: one returns an account, and the other takes two mailbox lists, one to sync
 * and one not to sync.
 */
package com.eldaren.email.ui.setting;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IMailbox;

import java.util.List;

public interface SyncFolderFragment$SyncFolderDelegate {
    void saveSyncFolders(List<IMailbox> toSync, List<IMailbox> notToSync);

    IAccount getAccount();
}
