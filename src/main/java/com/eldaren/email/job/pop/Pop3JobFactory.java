/*
 * Chooses the concrete job class for each kind of work on a POP3 account, covering folder and
 * mailbox sync, body and attachment download, upload of pending operations and sending over SMTP.
 * Callers ask through the JobFactory methods and get a ready job object back. Mailbox and message
 * requests map to POP-specific jobs, except the generic message job, which is the shared
 * NonEasFetchMessageJob. Mailbox-list, search and flagged-message requests return null, so callers
 * get no job for them.
 */
package com.eldaren.email.job.pop;

import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.protocol.SearchParams;
import com.eldaren.email.job.AbsEmailSyncJob;
import com.eldaren.email.job.AbsEmailUpSyncJob;
import com.eldaren.email.job.AccountJob;
import com.eldaren.email.job.AttachmentJob;
import com.eldaren.email.job.JobFactory;
import com.eldaren.email.job.MailboxJob;
import com.eldaren.email.job.MessageJob;
import com.eldaren.email.job.NonEasFetchMessageJob;
import com.eldaren.email.job.smtp.SmtpSendJob;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;

import java.util.List;

public class Pop3JobFactory implements JobFactory{
  @Override
  public MailboxJob createMailboxJob(Mailbox mailbox){
    // Routes through createEmailSyncJob, so both methods yield the same PopEmailSyncJob for a
    // mailbox.
    return createEmailSyncJob(mailbox);
  }

  @Override
  public AccountJob createAccountJob(Account account){
    return new PopFolderSyncJob(account);
  }

  public AbsEmailSyncJob createEmailSyncJob(Mailbox mailbox){
    return new PopEmailSyncJob(mailbox);
  }

  @Override
  public AttachmentJob createAttachmentJob(Attachment attachment){
    return new PopLoadAttachmentJob(attachment);
  }

  @Override
  public MessageJob createMessageJob(Message message){
    return new NonEasFetchMessageJob(message);
  }

  @Override
  public MessageJob createFetchMessageJob(Message message){
    // Unlike createMessageJob, this gives the POP-specific body download.
    return new PopFetchBodyJob(message);
  }

  @Override
  public AbsEmailUpSyncJob createEmailUpSyncJob(Account account) {
    return new PopEmailUpSyncJob(account);
  }

  @Override
  public AccountJob createMailboxListJob(Account account, List<Mailbox> mailboxList){
    return null;
  }

  @Override
  public AccountJob createSearchJob(Account account, SearchParams searchParams, IBaseAccount.SearchCallback callback, Mailbox mailbox){
    return null;
  }

  @Override
  public MessageJob createSendMessageJob(Message message){
    // Sending always goes over SMTP, whatever the incoming protocol.
    return new SmtpSendJob(message);
  }

  @Override
  public MessageJob createMessageJobWithFlag(Message message, int flag){
    return null;
  }

}
