/*
 * Account job that, when given a remote-folder callback, reports its final result to it: FAIL
 * passes the error and CANCEL calls onCancel. SUCCESS passes the payload that a subclass set with
 * setPayload, or null if none was set.
 */
package com.eldaren.email.sync;

import com.eldaren.email.sync.model.Folder.RemoteFolder;
import com.eldaren.email.sync.session.SyncState;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.model.Account2;
import com.eldaren.email.eas.EasException;
import com.eldaren.email.eas.EasException2;
import com.eldaren.email.send.StoreException;

import java.io.UnsupportedEncodingException;

public abstract class FetchJob extends AccountJob {
    public final RemoteFolder.RemoteFolderCallback callback;
    private SyncState payload;

    public FetchJob(Account2 account, RemoteFolder.RemoteFolderCallback callback) {
        super(account);
        this.callback = callback;
        if (callback != null) {
            attachCallback();
        }
    }

    private void attachCallback() {
        // The listener removes itself after its first onFinished, so the callback fires at most
        // once, and a null result calls nothing.
        addListener(new TaskListener.EmptyTaskListener() {
            @Override
            public void onFinished(Task task, TaskResult result) {
                super.onFinished(task, result);
                if (result != null) {
                    switch (result.getType()) {
                        case FAIL:
                            callback.onFailure(result.getError());
                            break;
                        case CANCEL:
                            callback.onCancel();
                            break;
                        case SUCCESS:
                            callback.onSuccess(payload);
                    }
                }

                removeListener(this);
            }
        });
    }

    protected void setPayload(SyncState payload) {
        this.payload = payload;
    }
    /**
     * Narrows the exceptions execute may throw to EAS, parse, store and encoding errors.
     */
    @Override
    protected abstract boolean execute() throws EasException, EasException2.EasParseException, StoreException, UnsupportedEncodingException;
}
