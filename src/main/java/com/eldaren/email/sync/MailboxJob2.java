/*
 * Binds an account job to one mailbox: the constructor passes the mailbox's account up to
 * AccountJob, execute hands off to doMailboxWork, and the job name gains the mailbox subject and
 * display name.
 */
package com.eldaren.email.sync;

import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.model.Mailbox;

import java.io.IOException;

public abstract class MailboxJob2 extends AccountJob {

    private final Mailbox mailbox;

    /**
     * The mailbox is dereferenced here, so it must not be null.
     */
    public MailboxJob2(Mailbox mailbox) {
        super(mailbox.getAccount());
        this.mailbox = mailbox;
    }

    public Mailbox getMailbox() {
        return mailbox;
    }

    @Override
    protected boolean execute() throws BaseMailException, IOException {
        return doMailboxWork();
    }

    protected abstract boolean doMailboxWork() throws BaseMailException, IOException;

    @Override
    protected String getJobName() {
        return super.getJobName() + " : " + getMailbox().getSubject() + " : " + getMailbox().getDisplayName();
    }
}
