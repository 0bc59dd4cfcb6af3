package com.eldaren.email.sync.imap;

import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.imap.BodyPart;
import com.eldaren.email.imap.ImapFolder;
import com.eldaren.email.imap.ImapMailStore;
import com.eldaren.email.imap.ResultCallback;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.UnitOfWork;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.sync.ProtocolJob;
import com.eldaren.email.sync.DownloadCallback;
import com.eldaren.email.mailutil.AttachmentFiles;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Fetches one attachment's data over IMAP, or reuses a matching copy from the account's attachment
 * index.
 */
public class ImapCopyAttachmentJob extends ProtocolJob {
    public ImapCopyAttachmentJob(final Attachment attachment) {
        super(attachment);
    }

    /**
     * Returns true when the attachment was found in the index or fetched. Returns false when
     * cancelled, or when its remote id is still missing after the message fetch.
     */
    @Override
    protected boolean hasFreeSpace() throws LoginException, MailException, StorageException, RemoteException2, ConfigException,
            ProtocolException2, ImapException, PopServerException, PopParseException, StoreException,
            LoginSecurityException, IOException {
        boolean result = false;

        Mailbox mailbox2 = getMailbox();

        // Picks the server folder to fetch from. A search mailbox uses the account's getAccount()
        // value, an outbox uses the mailbox found by type 3, and any other mailbox uses its own
        // server name.
        String folderDir;
        if (mailbox2.isSearchMailbox()) {
            folderDir = getAccount().getAccount();
        } else if (mailbox2.isOutbox()) {
            folderDir = getAccount2().findMailboxByType(3).getServerName();
        } else {
            folderDir = mailbox2.getSubject();
        }

        // A match in the attachment index ends the job here, before the transport is opened.
        if (getAccount2().isAttachmentCacheEnabled()) {
            Attachment attachment2 = getAccount2().getAttachmentIndex().find(getAttachment());
            if (attachment2 != null && getAttachment().matchesAttachment(attachment2)) {
                if (Logger2.DEBUG) {
                    Logger2.log(Logger2.LogCategory.IMAP, "%s in %s in %s copy attachment from %s in %s in %s.", getAttachment().getRemoteId(),
                            getAccount().getName(), folderDir, attachment2.getRemoteId(), attachment2.getMailbox().getName(), attachment2
                                    .getFolder().getServerName());
                }
                result = true;
                return result;
            }
        }

        // A cancelled job connects to nothing and returns false.
        if (!isCancelRequested()) {
            final ImapMailStore folder = (ImapFolder) getTransport();

            folder.open();

            // Without a remote id the part cannot be addressed. The message is fetched first to
            // fill in the attachment's fields.
            if (getAttachment().getRemoteId() == null) {
                List<String> uids = Collections.singletonList(getAccount().getDisplayName2());
                if(getAccount().isEmailDomain(getAttachment())) {
                    fetchAttachments(folder, folderDir, uids);
                    result = true;
                    return result;
                }
                
                folder.fetchMessages(folderDir, uids, new ResultCallback.FlagCallback() {
                    @Override
                    public void onResult(SendContext envelope) {
                        // Only the envelope whose message id equals the uid that was requested is
                        // used.
                        if (envelope.getMessageId().equals(getAccount().getDisplayName2())) {
                            for (MessageDetail attachment : envelope.getAttachments()) {
                                if (AttachmentFiles.isSameAttachment(getAttachment(), attachment)) {
                                    // The commit runs in finally, so it happens even when a setter
                                    // throws.
                                    UnitOfWork.begin();
                                    try {
                                        getAttachment().setFileName(attachment.getMimeType());
                                        getAttachment().setContentId(attachment.getBodyPreview());
                                    } finally {
                                        UnitOfWork.current().commit();
                                    }
                                }

                            }
                        }
                    }
                });

                // The part fetch below needs the remote id, so a missing one returns false here.
                if (getAttachment().getRemoteId() == null) {
                    return result;
                }
            }

            folder.fetchMessagePart(folderDir, BodyPart.slice(getAccount().getDisplayName2(), getAttachment().getEncoding(), getAttachment()
                    .getRemoteId(), getAttachment().getContentType(), getAttachment().getSize(), getAttachment().getOffset()),
                    attachmentDownloadCallback);

            folder.close();
            // Only reached when the part fetch returned without throwing.
            result = true;
        }
        
        return result;
    }

    private void fetchAttachments(ImapMailStore folder, String folderDir, Collection<String> uids) throws ImapException, IOException {
        DownloadCallback downloadCallback = new DownloadCallback();
        
        folder.fetchMime(folderDir, uids, downloadCallback);
    }
}
