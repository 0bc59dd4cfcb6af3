package com.eldaren.email.job;

import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.model.Account;

import java.io.IOException;

/**
 * Sends the account's pending local changes (flags, moves, deletes) to the server.
 */
public abstract class AbsEmailUpSyncJob extends AccountJob {
    public AbsEmailUpSyncJob(Account account) {
        super(account);
    }

    @Override
    protected boolean execute() throws Exception {
        doUpSync();
        return !isCancelled();
    }

    protected abstract void doUpSync() throws Exception;
}
