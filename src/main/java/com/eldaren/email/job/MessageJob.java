/*
 * Narrows a mailbox job to one message: execute reaches performMessageWork through
 * performMailboxWork, and the description adds the subject. shouldExecute decides from account
 * state, job priority and device conditions whether the job may run.
 */
package com.eldaren.email.job;

import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.api.job.Job;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.utils.model.AccountUtil;

import java.io.IOException;

public abstract class MessageJob extends MailboxJob {
    private final Message message;

    public MessageJob(Message message) {
        super(message.getLocalMailbox());
        this.message = message;
    }

    /**
     * Reads the message's local mailbox on every call, so the result can differ from the mailbox
     * passed to the superclass constructor if the message's value changes.
     */
    @Override
    public Mailbox getMailbox(){
        return message.getLocalMailbox();
    }

    @Override
    protected boolean performMailboxWork() throws EmailException, IOException {
        return performMessageWork();
    }

    public Message getMessage() {
        return message;
    }

    @Override
    public boolean shouldExecute() {
        // An enforcing account or a nonzero provision status blocks the job at any priority.
        if(getAccount().isEnforcing() || getAccount().getProvisionStatus() != 0) {
            return false;
        }

        // UI priority or higher skips every check below.
        if (getPriority().getValue() >= Job.Priority.UI.getValue()) {
            return true;
        }

        // All of these must hold; a throttled account with sync enabled gives false even on an
        // available network.
        return  (!getAccount().isSyncEnabled() || !AccountUtil.isThrottled(getAccount())) && Configurations.getInstance().isNetworkAvailable() && (Configurations.getInstance().isRoaming() || Configurations.getInstance().getPreferences().isBackgroundSyncAllowed()) && getAccount().getHostAuthInfo().getSyncSettings().isAllowed();
    }

    @Override
    protected String getDescription() {
        return super.getDescription() + " : " + message.getSubject2();
    }

    protected abstract boolean performMessageWork() throws EmailException, IOException;
}
