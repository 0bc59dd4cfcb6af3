/*
 * Downloads an attachment's bytes over IMAP, doing all of the work inside hasEnoughStorage. It
 * opens the client and picks the server folder from the mailbox type. When the attachment has no
 * display name, it first looks the attachment up by fetching the owning message by subject. With a
 * display name present, it fetches the byte range described by the attachment's fields and reports
 * progress through the inherited progressCallback. The client is closed before each return, but
 * not when an exception escapes.
 */
package com.eldaren.email.job.imap;

import android.text.TextUtils;
import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.CertificationException;
import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.imap.CommandCallback;
import com.eldaren.email.imap.FetchPartParams;
import com.eldaren.email.imap.ImapClient;
import com.eldaren.email.imap.JadeImapClient;
import com.eldaren.email.imap.exception.ImapCmdBadException;
import com.eldaren.email.imap.exception.ImapCmdFailException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapFolderNotExistException;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.job.AbsNonEasLoadAttachmentJob;
import com.eldaren.email.job.AbsNonEasLoadAttachmentJob$AttachmentAndEmailBeanCallBack;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.pop.exception.PopCmdFailException;
import com.eldaren.email.pop.exception.PopParseException;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.protocol.data.AttachmentData;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.smtp.exception.SmtpParseException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ImapLoadAttachmentJob extends AbsNonEasLoadAttachmentJob {

    public ImapLoadAttachmentJob(Attachment attachment) {
        super(attachment);
    }

    @Override
    protected boolean hasEnoughStorage() throws AuthenticationException, CertificationException,
                                                OAuthAuthenticateException,
                                                ServerUnreachableException, StartTlsUnsupportedException,
                                                UserPasswordException, ImapCmdBadException,
                                                ImapCmdFailException, ImapConnectionClosedException,
                                                ImapFolderNotExistException, ImapParseException,
                                                PopCmdFailException, PopParseException,
                                                CancelException, SmtpParseException, IOException {
        final ImapClient imapClient = (JadeImapClient) getClient();
        imapClient.open();
        // Cancellation is checked once, right after open; the later fetches run without another
        // check.
        if (isCancelled()) {
            imapClient.close();
            return false;
        }

        final Mailbox mailbox = getMailbox();
        final String serverId;
        // Type 8 takes the folder from the message's to value, type 4 uses the server id of the
        // account's type 3 mailbox, and every other type uses its own server id.
        if (mailbox.getType() == 8) {
            serverId = getMessage().getTo();
        } else if (mailbox.getType() == 4) {
            serverId = getAccount().findMailboxByType(3).getServerId();
        } else {
            serverId = mailbox.getServerId();
        }
        // A null display name means the part to fetch is not yet known, so it has to be looked up
        // on the server first.
        if (getAttachment2().getDisplayName() == null) {
            List<String> subjects = Collections.singletonList(getMessage().getSubject2());
            // For a duplicate attachment, every email matching the subject goes to
            // AttachmentAndEmailBeanCallBack, and the job returns true without the single range
            // fetch below.
            if(getMessage().hasDuplicateAttachment(getAttachment2())){
                fetchAttachments(imapClient, serverId, subjects);
                imapClient.close();
                return true;
            }else{
                imapClient.fetchEmails(serverId, subjects, new CommandCallback.FetchEmailCallback() {
                    @Override
                    public void onResult(EmailBean result) {
                        // Matches the email by subject, then matches the attachment by name
                        // against the mime type and by content id against the thumbnail path. It
                        // stores the matching part's path as the server key.
                        if (result.getSubject().equals(getMessage().getSubject2())) {
                            for (AttachmentData attachmentData : result.getAttachments()) {
                                if (TextUtils.equals(attachmentData.getName(),
                                                     getAttachment2().getMimeType()) &&
                                        TextUtils.equals(attachmentData.getContentId(),
                                                         getAttachment2().getThumbnailPath())) {
                                    getAttachment2().setServerKey(attachmentData.getPath());
                                }
                            }
                        }
                    }
                });
                // If the display name is still null after the lookup, the job returns false and no
                // range fetch is made.
                if(getAttachment2().getDisplayName() == null){
                    imapClient.close();
                    return false;
                }
            }
        }

        // The range comes from the owner message's subject plus the attachment's file name,
        // display name, server id, size and last-modified value.
        imapClient.fetchPart(serverId,
                             FetchPartParams.ofRange(getAttachment2().getOwnerMessage()
                                                                      .getSubject2(),
                                                     getAttachment2().getFileName(),
                                                     getAttachment2().getDisplayName(),
                                                     getAttachment2().getServerId(),
                                                     getAttachment2().getSize(),
                                                     getAttachment2().getLastModified()),
                             progressCallback);
        imapClient.close();
        return true;
    }

    private void fetchAttachments(ImapClient client, String serverId, Collection<String> subjects) throws
                                                                                                    ImapConnectionClosedException,
                                                                                                    ImapFolderNotExistException,
                                                                                                    ImapParseException,
                                                                                                    IOException{
        // The callback is built with this job so it can update it from each fetched email.
        client.fetchEmails(serverId, subjects, new AbsNonEasLoadAttachmentJob$AttachmentAndEmailBeanCallBack(this));
    }

}
