/*
 * Maps each JobFactory request to the IMAP-side job for an account, mailbox, message or
 * attachment. Each method only constructs a job object; none of them opens a connection. Some
 * requests get null. Others choose between two jobs: by whether the account is Gmail for contacts
 * mailboxes, and by canUseCertificate for sending.
 */
package com.eldaren.email.sync.imap;

import com.eldaren.email.sync.model.Container;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.sync.AccountJob;
import com.eldaren.email.sync.AccountJob2;
import com.eldaren.email.sync.AccountPrepareJob;
import com.eldaren.email.sync.AttachmentDownloadJob;
import com.eldaren.email.sync.JobFactory;
import com.eldaren.email.sync.MailboxJob2;
import com.eldaren.email.sync.MessageGroupSyncJob;
import com.eldaren.email.sync.eas.EasTasksUpSyncJob;
import com.eldaren.email.sync.google.GmailSendJob;
import com.eldaren.email.sync.google.GoogleContactsSyncJob;
import com.eldaren.email.sendtask.SendMessageTask;

import java.util.List;

public class ImapSyncJobFactory implements JobFactory {
    @Override
    public AccountJob createAccountSyncJob(Account2 account) {
        return new FolderSyncJob(account);
    }

    @Override
    public MailboxJob2 createMailboxJob(Mailbox folder) {
        // Stays null for a contacts folder when the body cache is disabled.
        MailboxJob2 job = null;
        // A contacts folder gets GoogleContactsSyncJob only on a Gmail account; a contacts folder
        // on any other account leaves job null, and that null is returned.
        if (folder.isContacts()) {
            if (folder.getAccount().isGmail()) {
                job = new GoogleContactsSyncJob(folder);
            }
        } else {
            job = new ImapEmailSyncJob(folder);
        }
        return job;
    }

    @Override
    public AttachmentDownloadJob createAttachmentDownloadJob(Attachment attachment) {
        return new ImapCopyAttachmentJob(attachment);
    }

    /**
     * This request and createUserJobWithFlags both return null, so callers get no job for them.
     */
    @Override
    public EasTasksUpSyncJob createMailboxCommand(Mailbox mailbox) {
        return null;
    }

    @Override
    public AccountJob2 createUserJobWithFlags(MailMessage mailMessage, int flags) {
        return null;
    }

    @Override
    public AccountJob createRemoteJob(Account2 account, String serviceId,
            String parentServiceId, int mailboxType) {
        // mailboxType is not used; only the two service ids reach FetchMessageJob.
        return new FetchMessageJob(account, serviceId, parentServiceId);
    }

    @Override
    public AccountJob2 createUserJob(MailMessage mailMessage) {
        return new AccountPrepareJob(mailMessage);
    }

    @Override
    public AccountJob2 createJobForAccount(MailMessage message) {
        return new MessageBodySyncJob(message);
    }

    @Override
    public MessageGroupSyncJob createAccountJobInstance(Account2 account) {
        return new ImapEmailUpSyncJob(account);
    }

    @Override
    public AccountJob createBatchJob(Account2 account, List<Mailbox> arrayList) {
        // The mailbox list is not used: the result is always an IdleJob on the mailbox returned by
        // the account's findInbox.
        return new IdleJob(account.findInbox());
    }

    @Override
    public AccountJob createMailboxSyncJob(Account2 account, SearchFilter filter,
            Container.ContainerCallback callback, Mailbox mailbox) {
        return new ImapSearchJob(account, filter, callback, mailbox);
    }

    @Override
    public MailboxJob2 createMailboxTaskJob(Mailbox mailbox, String messageKey, String data) {
        return new ImapUpdateJob(mailbox, messageKey, data);
    }

    @Override
    public MailboxJob2 createMailboxOnlyJob(Mailbox mailbox) {
        return new CheckFolderJob(mailbox);
    }

    @Override
    public AccountJob2 createSendJob(MailMessage mailMessage) {
        // The null check keeps a message without an account on the SendMessageTask path instead of
        // throwing.
        if(mailMessage.getAccount() != null && mailMessage.getAccount().canUseCertificate()) {
            return new GmailSendJob(mailMessage);
        }
        return new SendMessageTask(mailMessage);
    }
}
