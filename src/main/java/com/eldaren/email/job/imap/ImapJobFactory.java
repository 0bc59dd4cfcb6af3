/*
 * Maps each job request for an IMAP account to a concrete job class: folder list sync, per-mailbox
 * email sync, attachment download, body fetch, upload sync, search and sending. Some requests get
 * jobs shared with other non-EAS protocols or SMTP, and createMailboxListJob returns an
 * ImapIdleJob on the account's inbox. createMailboxJob and createMessageJobWithFlag can return
 * null, so callers must check the result.
 */
package com.eldaren.email.job.imap;

import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.protocol.SearchParams;
import com.eldaren.email.job.AbsEmailUpSyncJob;
import com.eldaren.email.job.AccountJob;
import com.eldaren.email.job.AttachmentJob;
import com.eldaren.email.job.JobFactory;
import com.eldaren.email.job.MailboxJob;
import com.eldaren.email.job.MessageJob;
import com.eldaren.email.job.NonEasFetchMessageJob;
import com.eldaren.email.job.google.GoogleContactsSyncJob;
import com.eldaren.email.job.smtp.SmtpSendJob;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;

import java.util.List;

public class ImapJobFactory implements JobFactory {
    public ImapJobFactory() {
    }

    @Override
    public AccountJob createAccountJob(Account account) {
        return new ImapFolderSyncJob(account);
    }

    @Override
    public MailboxJob createMailboxJob(Mailbox mailbox) {
        // Mailbox type 66 gets a GoogleContactsSyncJob only when its account has push enabled,
        // otherwise null. Every other type gets ImapEmailSyncJob.
        MailboxJob mailboxJob = switch (mailbox.getType()) {
            case 66 -> {
                if (mailbox.getAccount2().isPushEnabled()){
                    yield new GoogleContactsSyncJob(mailbox);
                }else{
                    yield null;
                }
            }
            default -> new ImapEmailSyncJob(mailbox);
        };
        return mailboxJob;
    }

    @Override
    public AttachmentJob createAttachmentJob(Attachment attachment) {
        return new ImapLoadAttachmentJob(attachment);
    }

    @Override
    public MessageJob createMessageJob(Message message) {
        // Returns the shared non-EAS message job, while createFetchMessageJob below returns the
        // IMAP body fetch.
        return new NonEasFetchMessageJob(message);
    }
    
    @Override
    public MessageJob createFetchMessageJob(Message message) {
    	return new ImapFetchBodyJob(message);
    }

    @Override
    public AbsEmailUpSyncJob createEmailUpSyncJob(Account account) {
        return new ImapEmailUpSyncJob(account);
    }

    @Override
    public AccountJob createMailboxListJob(Account account, List<Mailbox> mailboxes) {
        return new ImapIdleJob(account.getInboxMailbox());
    }

    @Override
    public AccountJob createSearchJob(Account account,
                                     SearchParams params, IBaseAccount.SearchCallback callback, Mailbox mailbox) {
        return new ImapSearchJob(account, params, callback, mailbox);
    }

    @Override
    public MessageJob createSendMessageJob(Message message) {
        // Sending uses an SMTP job even for IMAP accounts.
        return new SmtpSendJob(message);
    }

	@Override
	public MessageJob createMessageJobWithFlag(Message message, int flag) {
		return null;
	}
}
