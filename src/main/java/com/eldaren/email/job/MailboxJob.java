/*
 * Narrows an account job to one mailbox: the account comes from the mailbox, execute hands off to
 * performMailboxWork, and the description adds the mailbox name and server id.
 */
package com.eldaren.email.job;

import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.model.Mailbox;

import java.io.IOException;

public abstract class MailboxJob extends AccountJob {
    private final Mailbox mailbox;

    public MailboxJob(Mailbox mailbox) {
        // The mailbox must not be null, since its account is read before anything else is stored.
        super(mailbox.getAccount2());
        this.mailbox = mailbox;
    }

    public Mailbox getMailbox() {
        return mailbox;
    }

    @Override
    protected boolean execute() throws Exception {
        return performMailboxWork();
    }

    @Override
    protected String getDescription() {
        return super.getDescription() + " : " + getMailbox().getName() + " : " + getMailbox().getServerId();
    }

    protected abstract boolean performMailboxWork() throws Exception;
}
