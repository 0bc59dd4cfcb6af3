/*
 * Marks a message operation whose flag state lives in its meta, and isFlagged reads that state
 * back.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.model.meta.OperationMeta;

public class Operation$FLagOperation extends Operation$NonDeleteOperation {

    public Operation$FLagOperation(Account account, Mailbox mailbox, Message message, OperationMeta optMeta) {
        super(account, mailbox, message, optMeta);
    }

    public boolean isFlagged() {
        // Passes false to firstNonNull as the fallback when the meta has no flagged value.
        return ModelConstants.firstNonNull(meta.getFlagged(), false);
    }
}
