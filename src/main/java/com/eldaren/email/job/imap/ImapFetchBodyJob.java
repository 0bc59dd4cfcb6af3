/*
 * Downloads a message body over IMAP and stores the plain text or HTML on the message's resolved
 * Body. performMessageWork picks the server folder and opens the client. For message type 1 it
 * runs fetchBodyInChunks first, then runs fetchBodyPart when priority or settings allow, and
 * closes the client in a finally block. Both fetch methods read the same Body, call fetchPart with
 * plain-text or HTML parameters, and end by setting message flags: 2 after a capped chunk, 3 when
 * the whole part was requested.
 */
package com.eldaren.email.job.imap;

import android.text.TextUtils;
import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.CertificationException;
import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.imap.FetchPartParams;
import com.eldaren.email.imap.ImapClient;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.job.MessageJob;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.Body;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.pop.exception.PopCmdFailException;
import com.eldaren.email.pop.exception.PopParseException;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.smtp.exception.SmtpParseException;
import com.eldaren.email.utils.email.ProgressCallback;

import java.io.IOException;

public class ImapFetchBodyJob extends MessageJob {

    /**
     * Forwards fetchPart progress to the job's own onProgress. Only fetchBodyPart passes it; the
     * chunked first pass passes null, so a partial preview reports no progress.
     */
    private ProgressCallback progressCallback = new ProgressCallback() {
        @Override
        public void onProgress(long value, long max) {
            ImapFetchBodyJob.this.onProgress(value, max);
        }
    };

    public ImapFetchBodyJob(Message message) {
        super(message);
    }

    @Override
    public boolean canRunNow() {
        // UI-priority or higher jobs may run even without a network. Other jobs need a network and
        // the account host's capabilities enabled.
        if (getPriority().getValue() >= Job.Priority.UI.getValue()) {
            return true;
        }

        if (!Configurations.getInstance().isNetworkAvailable()) {
            return false;
        }

        return getAccount().getHostAuthInfo().getCapabilities().isEnabled();
    }

    @Override
    protected boolean performMessageWork() throws AuthenticationException,
                                                  CertificationException, OAuthAuthenticateException,
                                                  ServerUnreachableException, StartTlsUnsupportedException,
                                                  UserPasswordException, ImapException,
                                                  PopCmdFailException, PopParseException,
                                                  CancelException, SmtpParseException, IOException {
        final Message message = getMessage();
        // The message type picks the path: 0 only logs and returns false, 1 and 2 fetch from the
        // server, and any other value returns true without network work.
        final int type = message.getMessageType();
        boolean success = false;
        switch (type) {
            case 0:
                LogUtils.e("JadeMail", "%s: Message's flagLoad is FLAG_LOADED_UNLOADED. ",
                           ImapFetchBodyJob.class.getSimpleName());
                break;
            case 1:
            case 2:
                final Mailbox mailbox = getMailbox();
                final String serverId;
                // For mailbox type 8 the folder passed to fetchPart is the message's to value
                // instead of the mailbox's server id; ImapLoadAttachmentJob uses the same rule.
                if (mailbox.getType() == 8){
                    serverId = message.getTo();
                } else {
                    serverId = mailbox.getServerId();
                }
                ImapClient imapClient = (ImapClient)getClient();
                // open is called outside the try, so if it throws, this method does not call
                // close.
                imapClient.open();
                try {
                // Only type 1 gets the capped first pass; type 2 goes straight to the full fetch.
                // For type 1 at UI priority or above, the full fetch then overwrites the chunk
                // just stored.
                if (type == 1) {
                    fetchBodyInChunks(imapClient, serverId, message);
                }
                // Deleted messages get no full fetch. Below UI priority, the full fetch runs only
                // when isFetchDisallowed is false and the mailbox is not type 8.
                if (!message.isDeleted2()) {
                    if (getPriority().getValue() >= Job.Priority.UI.getValue()) {
                        fetchBodyPart(imapClient, serverId, message);
                    } else if (!isFetchDisallowed() && mailbox.getType() != 8) {
                        fetchBodyPart(imapClient, serverId, message);
                    }
                }
                } finally {
                    imapClient.close();
                }
                // fall through
            default:
                // Cases 1 and 2 fall through to here once close has run, so any server fetch that
                // did not throw counts as success.
                success = true;
                break;
        }

        return success;
    }

    private void fetchBodyPart(final ImapClient client, final String filterTag, final Message message) throws ImapException {
        // The body is read through getMessage() while the message parameter is written;
        // performMessageWork passes getMessage(), so both are the same object. A length of 0L
        // requests the whole part.
        final Body body = getMessage().resolveBody();
        if (body == null) {
            return;
        }
        // A content id selects the HTML path; otherwise a file name selects plain text. A body
        // with neither stores no content but still gets the status and flags below.
        if(!TextUtils.isEmpty(body.getContentId())){
            String fetchHtml = client.fetchPart(filterTag, FetchPartParams.ofHtml(message.getSubject2(), 
                    		message.resolveBody().getContentId(), message.resolveBody().getLocation(), 
                    		message.resolveBody().getPath(), 0L),
                    progressCallback);
            // An empty HTML result is accepted only when getTotalSize is 0; otherwise the
            // exception escapes performMessageWork after its finally closes the client. The text
            // path checks getDisplaySize instead.
            if(TextUtils.isEmpty(fetchHtml) && body.getTotalSize()!=0){
            	throw new ImapException("fetch body fail, body size %d, fetched html is empty");
            }
            message.resolveBody().setContent(fetchHtml);
        }else if(!TextUtils.isEmpty(body.getFileName())){
            String fetchText = client.fetchPart(filterTag, FetchPartParams.ofPlainText(message.getSubject2(),
                    																	message.resolveBody().getFileName(),
                                                                                        message.resolveBody().getHeader(),
                                                                                        message.resolveBody().getSubject(),
                                                                                        0L), 
                    progressCallback);
            if(TextUtils.isEmpty(fetchText) && body.getDisplaySize()!=0){
            	throw new ImapException("fetch body fail, body size %d, fetched text is empty");
            }
            message.resolveBody().setRawContent(fetchText);
        }
        // Set after either branch and also when neither ran. Flags 3 is the same value
        // fetchBodyInChunks uses when it requested the whole part.
        message.setStatus(1048576);
        message.setFlags(3);
    }

    //mobile: html up to 30k, or text 1k when a large html has a text part, or text 1k if large
    //non-mobile: text 1k if present, else html up to 30k
    private void fetchBodyInChunks(final ImapClient client, final String filterTag, final Message message) throws ImapException {
        Body body = message.resolveBody();
        if (body == null) {
            return;
        }
        boolean fetchPlain = false;
        boolean fetchHtml = false;
        int chunkSize = 0;
        if (!TextUtils.isEmpty(body.getContentId())) {
            fetchHtml = true;
        }
        if(!TextUtils.isEmpty(body.getFileName())){
            fetchPlain = true;
        }
        // Three states: true fetches the text part, false fetches HTML, and null fetches nothing
        // and leaves the flags untouched. Null happens when the body has neither a content id nor
        // a file name.
        Boolean fetchText = null;
        if (Configurations.getInstance().isMobileConnected()) {
            if (fetchHtml) {
                // Mobile example: HTML with total size 50000 is capped at 30720, but if a text
                // part exists, 1024 bytes of text are fetched instead. HTML of 20000 bytes is
                // fetched whole with chunkSize 0.
                if (body.getTotalSize() > 30720) {
                    chunkSize = 30720;
                    if(fetchPlain){
                        chunkSize = 1024;
                        fetchText = true;
                    }else{
                        fetchText = false;
                    }
                } else {
                    fetchText = false;
                }
            } else if (fetchPlain) {
                chunkSize = 1024;
                fetchText = true;

                // On mobile, text with a display size of 30720 or less is fetched whole; larger
                // text is capped at 1024 bytes.
                if (body.getDisplaySize() <= 30720) {
                    chunkSize = 0;
                }
            }
        } else {//wifi network
            // Off mobile, the text part wins whenever a file name exists and is capped at 1024
            // bytes even when it is small. HTML is used only when there is no text part.
            if (fetchPlain) {
                chunkSize = 1024;
                fetchText = true;
            } else if (fetchHtml) {
                chunkSize = 0;
                fetchText = false;
                if (body.getTotalSize() > 30720) {
                    chunkSize = 30720;
                }
            }
        }

        if (fetchText != null) {
            String fetchBody = null;
            if (fetchText) {
                fetchBody = client.fetchPart(filterTag, FetchPartParams.ofPlainText(message.getSubject2(),
                		message.resolveBody().getFileName(), message.resolveBody().getHeader(), 
                		message.resolveBody().getSubject(), chunkSize), 
				                		(ProgressCallback) null);
                if (TextUtils.isEmpty(fetchBody) && body.getDisplaySize() != 0) {
                    throw new ImapException("fetch body fail, body size %d, fetched text is empty");
                }
                message.resolveBody().setRawContent(fetchBody);
            } else {
                fetchBody = client.fetchPart(filterTag, FetchPartParams.ofHtml(message.getSubject2(),
                        																	message.resolveBody().getContentId(),
                                                                                            message.resolveBody().getLocation(),
                                                                                            message.resolveBody().getPath(), chunkSize), 
                        (ProgressCallback) null);
                if (TextUtils.isEmpty(fetchBody) && body.getTotalSize() != 0) {
                    throw new ImapException("fetch body fail, body size %d, fetched html is empty");
                }
                message.resolveBody().setContent(fetchBody);
            }
            // chunkSize 0 means the whole part was requested, so flags become 3; any cap gives 2.
            // Example: off mobile with a text part, chunkSize 1024 gives flags 2.
            message.setFlags(chunkSize == 0 ? 3 : 2);
        }
    }

    private boolean isFetchDisallowed(){
        // True only when not roaming and the preferences disallow sync. While roaming this returns
        // false, so this check never blocks the background full fetch then.
        return !Configurations.getInstance().isRoaming() &&
                !Configurations.getInstance().getPreferences().isSyncAllowed();
    }
}
