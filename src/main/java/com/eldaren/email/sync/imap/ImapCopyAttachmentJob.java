/*
 * Downloads one attachment's content from an IMAP server, or copies it from an equal attachment
 * already held when the account is Gmail. hasFreeSpace picks the server folder, tries that copy,
 * and otherwise opens the transport. When the attachment has no location yet, it either fetches
 * the whole MIME of the message (when another attachment shares its file name and type) or reads
 * the envelope to learn the location. Finally it fetches the located part as a slice handed to
 * listener. The transport is closed in a finally block, so every return after open also closes it.
 */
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
import com.eldaren.email.codec.TextUtils2;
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
import com.eldaren.email.mailutil.AttachmentFiles;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ImapCopyAttachmentJob extends ProtocolJob {
    public ImapCopyAttachmentJob(final Attachment attachment) {
        super(attachment);
    }

    @Override
    protected boolean hasFreeSpace() throws LoginException, MailException, StorageException, RemoteException2, ConfigException,
            ProtocolException2, ImapException, PopServerException, PopParseException, StoreException,
            LoginSecurityException, IOException {
        // Stays false on cancellation and when no location can be found; it becomes true once a
        // copy, a whole-message fetch or a part fetch has been done.
        boolean result = false;

        Mailbox mailbox2 = getMailbox();

        // Picks the server folder to fetch from. A search mailbox uses the message's search info
        // value, an outbox uses the mailbox found by type 3, and any other mailbox uses its own
        // server name.
        String folderDir;
        if (mailbox2.isSearchMailbox()) {
            folderDir = getMessage().getProtocolSearchInfo();
        } else if (mailbox2.isOutbox()) {
            folderDir = getAccount().findMailboxByType(3).getSubject();
        } else {
            folderDir = mailbox2.getSubject();
        }

        if (getAccount().isGmail()) {
            Attachment attachment2 = getAccount().getStateIfGmail().findDuplicateAttachment(getAttachment());
            // Both a duplicate and a successful copyFrom are needed; if either is missing, the
            // server fetch below still runs.
            if (attachment2 != null && getAttachment().copyFrom(attachment2)) {
                if (Logger2.DEBUG) {
                    Logger2.log(Logger2.LogCategory.IMAP, "%s in %s in %s copy attachment from %s in %s in %s.", getAttachment().getLocationRef(),
                            getAccount().getName(), folderDir, attachment2.getLocationRef(), attachment2.getMailbox().getName(), attachment2
                                    .getFolder().getName());
                }
                result = true;
                return result;
            }
        }

        // A cancelled job returns false without opening the transport.
        if (!isCancelRequested()) {
            final ImapMailStore folder = (ImapFolder) getTransport();

            folder.open();
            try {

            if (getAttachment().getLocationRef() == null) {
                // A one-element list holding the message's server uid, because the fetch calls
                // take a collection.
                List<String> uids = Collections.singletonList(getMessage().getServerId());
                // Attachments that cannot be told apart are all taken from the whole message.
                if(hasDuplicateAttachment()) {
                    fetchAttachments(folder, folderDir, uids);
                    result = true;
                    return result;
                }
                
                // Reads the message's envelope. Each part that AttachmentFiles reports as the same
                // attachment writes its getMimeType value as the location and its getBodyType
                // value as the content id. The unit of work is committed in finally, so it is
                // committed even if a setter throws.
                folder.fetchMessages(folderDir, uids, new ResultCallback.FlagCallback() {
                    @Override
                    public void onResult(SendContext envelope) {
                        // Only the envelope for this message's server id is used; any other
                        // envelope in the reply is ignored.
                        if (envelope.getMessageId().equals(getMessage().getServerId())) {
                            for (MessageDetail attachment : envelope.getAttachments()) {
                                if (AttachmentFiles.isSameAttachment(getAttachment(), attachment)) {
                                    UnitOfWork.begin();
                                    try {
                                        getAttachment().setLocation(attachment.getMimeType());
                                        getAttachment().setContentId(attachment.getBodyType());
                                    } finally {
                                        UnitOfWork.current().commit();
                                    }
                                }

                            }
                        }
                    }
                });

                // No matching part was found, so there is nothing to slice and the result stays
                // false.
                if (getAttachment().getLocationRef() == null) {
                    return result;
                }
            }

            // The slice is described by the message uid and the attachment's encoding, location,
            // mime type, total size and downloaded size; the fetched data goes to listener.
            folder.fetchMessagePart(folderDir, BodyPart.slice(getMessage().getServerId(), getAttachment().getEncoding(), getAttachment()
                    .getLocationRef(), getAttachment().getMimeType(), getAttachment().getSize(), getAttachment().getDownloadedSize()),
                    listener);

            result = true;
            } finally {
                folder.close();
            }
        }
        
        return result;
    }

    /**
     * True when another attachment of the message has the same file name and type.
     */
    private boolean hasDuplicateAttachment() {
        for (Attachment other : getMessage().getAttachmentList()) {
            // The identity check skips the attachment itself, so only a different entry with equal
            // file name and mime type counts.
            if (other != getAttachment()
                    && TextUtils2.contentEquals(other.getFileName(), getAttachment().getFileName())
                    && TextUtils2.contentEquals(other.getMimeType(), getAttachment().getMimeType())) {
                return true;
            }
        }
        return false;
    }

    private void fetchAttachments(ImapMailStore folder, String folderDir, Collection<String> uids) throws ImapException, IOException {
        // The whole MIME of the listed messages is fetched and handed to a new DownloadCallback
        // instead of a single part.
        DownloadCallback downloadCallback = new DownloadCallback();
        
        folder.fetchMime(folderDir, uids, downloadCallback);
    }
}
