/*
 * Resolves a persist uri to a stored attachment. It loads the message from MailStore and scans
 * that message's attachments for the matching id. The summary it finds backs every getter. getFile
 * maps the summary's content uri to a local file, and getMessage returns copy() rather than the
 * held object.
 */
package com.eldaren.email.provider.attachment;

import android.net.Uri;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.mailutil.AttachmentFiles;

import java.io.File;
import java.util.List;

class PersistedAttachment implements AttachmentInfo {

    static PersistedAttachment fromUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // At least three segments are needed: the type, the message id and the attachment id.
        if (segments == null || segments.size() < 3) {
            return null;
        }

        PersistedAttachment result = null;
        try{
            long messageId = Long.valueOf(segments.get(1));
            long attachmentId = Long.valueOf(segments.get(2));
            // getMessage may throw EntityException, which is caught below together with number
            // parse errors. Any other exception reaches the caller.
            Iterable<? extends EmailSummary> attachSummarys =
                    MailStore.getInstance().getMessage(messageId).getAttachments();
            // Scans in order and stops at the first summary whose id matches. If none matches,
            // result stays null.
            for(EmailSummary summary : attachSummarys){
                if(summary.getId() == attachmentId){
                    result = new PersistedAttachment(summary);
                    break;
                }
            }
        } catch (NumberFormatException | EntityException e){
            Logger2.e(LogCategory.ATTACHMENT, "Fail to find attachment: %s", e.getMessage());
        }

        return result;
    }

    private final EmailSummary message;

    private PersistedAttachment(EmailSummary message){
        this.message = message;
    }

    @Override
    public long getAttachmentId(){
        return this.message.getId();
    }

    @Override
    public long getMessageId(){
        // Reads through the summary's link to its message on each call, rather than storing the
        // id.
        return this.message.getMessage().getId();
    }

    @Override
    public String getFileName() {
        return this.message.getFileName();
    }

    @Override
    public String getMimeType() {
        return this.message.getMimeType();
    }

    @Override
    public File getFile(){
        return AttachmentFiles.getFileForUri(this.message.getContentUri());
    }

    @Override
    public EmailSummary getMessage(){
        return this.message.copy();
    }

}
