/*
 * Base for operations tied to one message, which hands local apply, retries and the server sync to
 * that message. process retries through the message for the first five calls and then applies the
 * operator. Errors in each step are logged rather than thrown.
 */
package com.eldaren.email.model;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.meta.OperationMeta;

public abstract class Operation$NonDeleteOperation extends Operation {
    protected final Message message;

    protected Operation$NonDeleteOperation(Account account, Mailbox mailbox, Message message, OperationMeta optMeta) {
        super(account, mailbox, optMeta);
        this.message = message;
    }

    @Override
    protected boolean shouldPersist() {
        // The operation is persisted only when the base rules allow it and the message itself is
        // persisted.
        return super.shouldPersist() && message.isPersisted();
    }

    @Override
    public void applyLocal() {
        try {
            message.completeOperation(this);
        } catch (Throwable e) {
            LogUtils.error(Operation.TAG, e.toString());
        }
    }

    @Override
    public void process() {
        try {
            // Retry counts 0 to 4 retry through the message, and the sixth call and later go to
            // syncToServer.
            if (getRetryCount() < 5) {
                incrementRetry();
                message.retryOperator(getOperator());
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
            message.applyOperator(getOperator());
        } catch (Throwable e) {
            LogUtils.error(Operation.TAG, e.toString());
        }
    }

    public Message getMessage() {
        return message;
    }
}
