/*
 * Declares the factory that builds account, search, mailbox-list, mailbox, message, attachment,
 * fetch, send and up-sync jobs. Callers pass the model object the job acts on, plus search
 * parameters and a callback, a mailbox list or message flags where that kind of job needs them.
 */
package com.eldaren.email.job;

import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.protocol.SearchParams;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;

import java.util.List;

public interface JobFactory {
    AccountJob createAccountJob(Account account);
    AccountJob createSearchJob(Account accountImpl, SearchParams searchParams, IBaseAccount.SearchCallback callback, Mailbox mailbox);
    AccountJob createMailboxListJob(Account accountImpl, List<Mailbox> emptyList);
    AttachmentJob createAttachmentJob(Attachment attachment);
    MailboxJob createMailboxJob(Mailbox mailbox);
    MessageJob createMessageJob(Message message);
    MessageJob createMessageJobWithFlag(Message original, int messageFlags);
    AbsEmailUpSyncJob createEmailUpSyncJob(Account account);
    MessageJob createFetchMessageJob(Message msg);
    MessageJob createSendMessageJob(Message msg);
}
