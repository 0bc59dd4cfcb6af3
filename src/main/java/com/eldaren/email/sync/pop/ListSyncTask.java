/*
 * Applies folder changes for the account through a FolderSyncAdapter, handing it a new empty
 * ChangeBuffer, and returns true whenever no exception is thrown.
 */
package com.eldaren.email.sync.pop;

import com.eldaren.email.model.Account2;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.sync.AccountJob;
import com.eldaren.email.sync.ChangeBuffer;
import com.eldaren.email.sync.FolderSyncAdapter;

public class ListSyncTask extends AccountJob {
    public ListSyncTask(Account2 account) {
        super(account);
    }

    @Override
    protected boolean execute() {
        FolderSyncAdapter folderSyncAdapter = new FolderSyncAdapter(getAccount());
        folderSyncAdapter.applyFolderChanges(new ChangeBuffer<MessageOptions>());
        return true;
    }
}
