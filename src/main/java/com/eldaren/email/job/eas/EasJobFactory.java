/*
 * Maps each job kind that the JobFactory interface asks for to its EAS class. Only the mailbox job
 * depends on its argument; every other method always builds one fixed class.
 */
package com.eldaren.email.job.eas;

import com.eldaren.email.api.model.IBaseAccount.SearchCallback;
import com.eldaren.email.api.protocol.SearchParams;
import com.eldaren.email.job.AbsEmailUpSyncJob;
import com.eldaren.email.job.AccountJob;
import com.eldaren.email.job.AttachmentJob;
import com.eldaren.email.job.JobFactory;
import com.eldaren.email.job.MailboxJob;
import com.eldaren.email.job.MessageJob;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;

import java.util.List;

public class EasJobFactory implements JobFactory {
    @Override
    public AccountJob createAccountJob(Account account) {
        return new EasFolderSyncJob(account);
    }

    @Override
    public MailboxJob createMailboxJob(Mailbox mailbox) {
        MailboxJob job;
        // Mailbox types 65, 66 and 67 get the calendar, contact and tasks sync jobs. Every other
        // type, including unknown values, is synced as email.
        switch (mailbox.getType()) {
        case 65:
            job = new EasCalendarSyncJob(mailbox);
            break;
        case 66:
            job = new EasContactSyncJob(mailbox);
            break;
        case 67:
            job = new EasTasksSyncJob(mailbox);
            break;
        default:
            job = new EasEmailSyncJob(mailbox);
        }
        return job;
    }

    @Override
    public AttachmentJob createAttachmentJob(Attachment attachment) {
        return new EasLoadAttachmentJob(attachment);
    }

    @Override
    public MessageJob createMessageJob(Message message) {
        // The general message job picks its own fetch mode. createFetchMessageJob below returns
        // the job that chooses its request from message type and flag.
        return new EasFetchMessageJob(message);
    }

    @Override
    public MessageJob createFetchMessageJob(Message message) {
        return new EasFetchBodyJob(message);
    }

    @Override
    public AbsEmailUpSyncJob createEmailUpSyncJob(Account account) {
        return new EasEmailUpSyncJob(account);
    }

    @Override
    public AccountJob createMailboxListJob(Account account, List<Mailbox> mailboxes) {
        // A mailbox list request is served by a ping job over the given mailboxes.
        return new EasPingJob(account, mailboxes);
    }

    @Override
    public AccountJob createSearchJob(Account account, SearchParams params,
            SearchCallback notifier, Mailbox mailbox) {
        return new EasSearchJob(account, params, notifier, mailbox);
    }

    @Override
    public MessageJob createSendMessageJob(Message message) {
        return new EasSendJob(message);
    }

    @Override
    public MessageJob createMessageJobWithFlag(Message message, int flag) {
        // The flag is passed on as the meeting response type.
        return new EasMeetingResponseJob(message, flag);
    }
}
