/*
 * Declares the factory methods through which callers obtain jobs for account sync, mailbox search,
 * remote folders, batches, attachment downloads, mailboxes, user actions, sending and EAS task
 * upload. Each method returns an abstract base such as AccountJob, MailboxJob2, AccountJob2 or
 * AttachmentDownloadJob, or a specific job class. The implementation chooses the concrete
 * subclass.
 */
package com.eldaren.email.sync;

import com.eldaren.email.sync.model.Container;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.sync.eas.EasTasksUpSyncJob;

import java.util.List;

public interface JobFactory {

    AccountJob createAccountSyncJob(Account2 track);
    AccountJob createMailboxSyncJob(Account2 track, SearchFilter search, Container.ContainerCallback cb, Mailbox message);
    AccountJob createRemoteJob(Account2 track, String serverId, String name, int options);
    AccountJob createBatchJob(Account2 track, List<Mailbox> mailboxes);
    AttachmentDownloadJob createAttachmentDownloadJob(Attachment message);
    MailboxJob2 createMailboxJob(Mailbox message);
    MailboxJob2 createMailboxTaskJob(Mailbox mailbox, String name, String docId);
    AccountJob2 createUserJob(MailMessage message);
    AccountJob2 createUserJobWithFlags(MailMessage message, int flags);
    EasTasksUpSyncJob createMailboxCommand(Mailbox mailbox);
    MessageGroupSyncJob createAccountJobInstance(Account2 account);
    AccountJob2 createJobForAccount(MailMessage message);
    MailboxJob2 createMailboxOnlyJob(Mailbox message);
    AccountJob2 createSendJob(MailMessage message);
}
