/*
 * Moves a message from its origin mailbox to a target mailbox, keeping the target both as an
 * object and as a key in the operation meta.
 */
package com.eldaren.email.model;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.meta.OperationMeta;

public class Operation$MoveOperation extends Operation$NonDeleteOperation {
    private Mailbox targetMailbox;

    Operation$MoveOperation(Account account, Mailbox mailbox, Mailbox targetMailbox, Message message, OperationMeta meta) {
        super(account, mailbox, message, meta);
        this.targetMailbox = targetMailbox;
        // The target key goes into meta at construction, so targetMailbox must not be null here.
        getMeta().setTargetKey(targetMailbox.getKey());
    }

    /**
     * Shows the origin, the target and the mailbox the message currently reports locally, which
     * need not match either.
     */
    public String toString() {
        String res = super.toString() + " from: ";
        res += getOriginMailbox().getDisplayName();
        res += " to: ";
        res += getTargetMailbox().getDisplayName();
        res += " current:";
        res += message.getLocalMailbox().getDisplayName();
        return res;
    }

    public String getTargetKey() {
        return meta.getTargetKey();
    }

    public Mailbox getTargetMailbox() {
        return targetMailbox;
    }

    /**
     * A null target still replaces the field but leaves the old key in meta and skips
     * saveAndNotify, so getTargetMailbox and getTargetKey then disagree.
     */
    public void setTargetMailbox(Mailbox targetMailbox) {
        this.targetMailbox = targetMailbox;
        if(targetMailbox != null) {
            meta.setTargetKey(targetMailbox.getKey());
            saveAndNotify();
        } else {
            LogUtils.warn(LogUtils.LogCategory.ENTITY, "origin mailbox is null, opt: %s");
        }
    }
}
