/*
 * Queues an append of a message with a sequence number and an attempt count kept in the meta. It
 * retries through the message fewer times than other non-delete operations before syncing to the
 * server.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.meta.OperationMeta;

public class Operation$AppendOperation extends Operation$NonDeleteOperation {
    private long sequence;

    Operation$AppendOperation(Account account, Mailbox mailbox, Message message, OperationMeta optMeta) {
        // A new append starts at sequence 0 with one attempt.
        this(account, mailbox, message, optMeta, 0, 1);
    }

    Operation$AppendOperation(Account account, Mailbox mailbox, Message message, OperationMeta optMeta, long sequence, int attempts) {
        super(account, mailbox, message, optMeta);
        this.sequence = sequence;
        // The attempt count is written into optMeta, so optMeta must not be null.
        optMeta.setAttempts(attempts);
    }

    public long getSequence() {
        return sequence;
    }

    /**
     * Reads the count back from meta and passes 1 to firstNonNull as the fallback.
     */
    public int getAttempts() {
        return ModelConstants.firstNonNull(meta.getAttempts(), 1);
    }

    @Override
    public void process() {
        try {
            // Calls made at retry counts 0 and 1 retry through the message, and from the third
            // call on it syncs; errors are logged, not thrown.
            if (getRetryCount() < 2) {
                incrementRetry();
                message.retryOperator(getOperator());
            } else {
                syncToServer();
            }
        } catch (Throwable e) {
            LogUtils.error(Operation.TAG, e.toString());
        }
    }
}
