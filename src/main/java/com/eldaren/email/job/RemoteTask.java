package com.eldaren.email.job;

import com.eldaren.email.model.Account2;
import com.eldaren.email.send.Session;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.sync.AccountJob;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.session.SyncState;

/**
 * A one-off request to the account's server (such as the out-of-office settings) whose outcome
 * goes to a RemoteFolderCallback: the state the request produced on success, the error otherwise.
 */
public abstract class RemoteTask extends AccountJob {
    private final Folder.RemoteFolder.RemoteFolderCallback callback;
    private SyncState result;

    public RemoteTask(Account2 account, Folder.RemoteFolder.RemoteFolderCallback callback) {
        super(account);
        this.callback = callback;
    }

    protected Session getClient() throws StoreException {
        return getTransport();
    }

    protected void setResult(SyncState result) {
        this.result = result;
    }

    @Override
    protected void onFinished(TaskResult taskResult) {
        if (callback != null) {
            if (taskResult.isSuccess()) {
                callback.onSuccess(result);
            } else {
                callback.onFailure(taskResult.getError());
            }
        }
        super.onFinished(taskResult);
    }
}
