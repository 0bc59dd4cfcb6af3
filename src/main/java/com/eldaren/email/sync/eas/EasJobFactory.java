/*
 * Maps each JobFactory request to the EAS job class that handles it. Most methods build one fixed
 * job type from their arguments. createMailboxJob chooses by mailbox kind, and the two
 * message-fetch methods choose by protocol version. For accounts on version "2.5" both
 * message-fetch methods return Eas25FetchMessageJob; other versions get EasFetchMessageJob or
 * BodyFetchJob.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.sync.AccountJob;
import com.eldaren.email.sync.AccountJob2;
import com.eldaren.email.sync.AttachmentDownloadJob;
import com.eldaren.email.sync.JobFactory;
import com.eldaren.email.sync.MailboxJob2;
import com.eldaren.email.sync.MessageGroupSyncJob;

import java.util.List;

public class EasJobFactory implements JobFactory {
    @Override
    public AccountJob createAccountSyncJob(final Account2 account) {
        return new EasFolderSyncJob(account);
    }

    @Override
    public MailboxJob2 createMailboxJob(final Mailbox mailbox) {
        // Checked in the order calendar, contacts, tasks. Contacts get MailboxSyncJob, and a
        // mailbox of none of these kinds gets EmailSyncJob.
        return mailbox.isCalendar() ? new EasCalendarSyncAdapter(mailbox) :
                (mailbox.isContacts() ? new MailboxSyncJob(mailbox) :
                        (mailbox.isTasks() ? new EasTasksSyncJob(mailbox) : new EmailSyncJob(mailbox)));
    }

    @Override
    public AttachmentDownloadJob createAttachmentDownloadJob(final Attachment attachment) {
        // Fully qualified because the imported AttachmentDownloadJob from the sync package is the
        // return type, while the object built is this package's own class of the same name.
        return new com.eldaren.email.sync.eas.AttachmentDownloadJob(attachment);
    }

    @Override
    public AccountJob2 createUserJob(final MailMessage message) {
        Account2 account = message.getAccount();
        // A message with no account yields null, so callers must handle getting no job.
        if (account == null) {
            return null;
        }
        // Only the exact version string "2.5" selects Eas25FetchMessageJob; any other version gets
        // EasFetchMessageJob.
        return TextUtils2.contentEquals("2.5", account.getProtocolVersion()) ?
                new Eas25FetchMessageJob(message) : new EasFetchMessageJob(message);
    }

    @Override
    public AccountJob2 createJobForAccount(final MailMessage message) {
        Account2 account = message.getAccount();
        if (account == null) {
            return null;
        }
        // Same version rule as createUserJob, but other versions get BodyFetchJob instead of
        // EasFetchMessageJob.
        return TextUtils2.contentEquals("2.5", account.getProtocolVersion()) ?
                new Eas25FetchMessageJob(message) : new BodyFetchJob(message);
    }

    @Override
    public MessageGroupSyncJob createAccountJobInstance(final Account2 account) {
        return new UpSyncJob(account);
    }

    @Override
    public AccountJob createBatchJob(final Account2 account, final List<Mailbox> list) {
        return new EasPingJob(account, list);
    }

    @Override
    public AccountJob createMailboxSyncJob(final Account2 account, final SearchFilter filter, final Container.ContainerCallback callback, final Mailbox searchMailbox) {
        // The job's constructor takes the callback before the filter, the reverse of this method's
        // parameter order.
        return new EasSearchJob(account, callback, filter, searchMailbox);
    }

    @Override
    public AccountJob2 createSendJob(final MailMessage mailMessage) {
        return new EasSendJob(mailMessage);
    }

    @Override
    public AccountJob2 createUserJobWithFlags(final MailMessage message, final int flags) {
        return new EasMessageFetchJob(message, flags);
    }

    @Override
    public EasTasksUpSyncJob createMailboxCommand(final Mailbox mailbox) {
        return new EasTasksUpSyncJob(mailbox);
    }

    @Override
    public AccountJob createRemoteJob(final Account2 account, final String type, final String name, final int parentId) {
        return new CreateFolderJob(account, type, name, parentId);
    }

    @Override
    public MailboxJob2 createMailboxTaskJob(final Mailbox mailbox, final String definitionId, final String accountUuid) {
        return new EasSettingsJob(mailbox, definitionId, accountUuid);
    }

    @Override
    public MailboxJob2 createMailboxOnlyJob(final Mailbox mailbox) {
        return new FetchSyncKeyJob(mailbox);
    }


}
