/*
 * Handles a mailbox-level operation with no message, whose local apply and server sync both only
 * remove it from the account.
 */
package com.eldaren.email.model;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.meta.OperationMeta;

public class Operation$DeleteOperation extends Operation {
    Operation$DeleteOperation(Account account, Mailbox mailbox, OperationMeta optMeta) {
        super(account, mailbox, optMeta);
    }

    @Override
    public void applyLocal() {
        try {
            // A failure is logged and not thrown, so the caller cannot tell whether the removal
            // happened.
            account.removeOperation(this);
        } catch (Throwable e) {
            LogUtils.error(Operation.TAG, e.toString());
        }
    }

    @Override
    public void process() {
        try {
            // With no message to retry, the first five calls only count the retry, and the sixth
            // syncs, which removes the operation.
            if (getRetryCount() < 5) {
                incrementRetry();
            } else {
                syncToServer();
            }
        } catch (Throwable e) {
            LogUtils.error(Operation.TAG, e.toString());
        }

    }

    @Override
    public void syncToServer() {
        try {
            account.removeOperation(this);
        } catch (Throwable e) {
            LogUtils.error(Operation.TAG, e.toString());
        }
    }
}
