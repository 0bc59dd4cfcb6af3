/*
 * Builds the POP job for each request the sync layer makes through JobFactory. Mailbox sync maps
 * to PopSyncTask, account operations to OptionSyncTask, the account-level list job to
 * ListSyncTask, message preparation to AccountPrepareJob, user body requests to BodyDownloadTask
 * and attachment requests to MessageFetchTask; sending picks between two send jobs.
 */
package com.eldaren.email.sync.pop;

import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.AccountJob;
import com.eldaren.email.sync.AccountJob2;
import com.eldaren.email.sync.AccountSyncJob;
import com.eldaren.email.sync.AccountPrepareJob;
import com.eldaren.email.sync.AttachmentDownloadJob;
import com.eldaren.email.sync.JobFactory;
import com.eldaren.email.sync.MailboxJob2;
import com.eldaren.email.sync.MessageGroupSyncJob;
import com.eldaren.email.sync.eas.EasTasksUpSyncJob;
import com.eldaren.email.sync.google.GmailSendJob;
import com.eldaren.email.sendtask.SendMessageTask;

import java.util.List;

public class SyncFactory implements JobFactory {
    @Override
    public MailboxJob2 createMailboxJob(Mailbox mailbox) {
        // Delegates to createSyncJob, so both entry points yield a PopSyncTask.
        return createSyncJob(mailbox);
    }

    @Override
    public MessageGroupSyncJob createAccountJobInstance(Account2 account) {
        return new OptionSyncTask(account);
    }

    @Override
    public AccountJob createAccountSyncJob(Account2 account) {
        return new ListSyncTask(account);
    }

    public AccountSyncJob createSyncJob(Mailbox mailbox) {
        return new PopSyncTask(mailbox);
    }

    @Override
    public AccountJob2 createJobForAccount(MailMessage message) {
        return new AccountPrepareJob(message);
    }

    @Override
    public AccountJob2 createUserJob(MailMessage message) {
        return new BodyDownloadTask(message);
    }

    @Override
    public AccountJob2 createSendJob(MailMessage message) {
        // An account reporting canUseCertificate sends through GmailSendJob; a message without an
        // account, or whose account reports false, uses SendMessageTask.
        if (message.getAccount() != null && message.getAccount().canUseCertificate()) {
            return new GmailSendJob(message);
        } else {
            return new SendMessageTask(message);
        }
    }

    @Override
    public AttachmentDownloadJob createAttachmentDownloadJob(Attachment attachment) {
        return new MessageFetchTask(attachment);
    }

    @Override
    public AccountJob createMailboxSyncJob(Account2 account, SearchFilter filter, Container.ContainerCallback callback, Mailbox mailbox) {
        // Returns null, as do the methods below it, so callers get no job of these kinds from this
        // factory.
        return null;
    }

    @Override
    public AccountJob createBatchJob(Account2 account, List<Mailbox> mailboxList) {
        return null;
    }

    @Override
    public AccountJob createRemoteJob(Account2 account, String serverId, String remoteName, int pop3ServerType) {
        return null;
    }

    @Override
    public EasTasksUpSyncJob createMailboxCommand(Mailbox folder) {
        return null;
    }

    @Override
    public MailboxJob2 createMailboxOnlyJob(Mailbox mailbox) {
        return null;
    }

    @Override
    public AccountJob2 createUserJobWithFlags(MailMessage message, int retryCountOrErrCnt) {
        return null;
    }

    @Override
    public MailboxJob2 createMailboxTaskJob(Mailbox mailbox, String serverId, String displayName) {
        return null;
    }
}
