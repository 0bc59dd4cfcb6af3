/*
 * Serializable snapshot of an EmailSummary. At construction it copies the ids, name, MIME type,
 * inline bytes, content URI and inline flag. The live summary and the Uri are transient, so after
 * deserialization openInputStream rebuilds the Uri from its saved string. getAttachment finds the
 * summary again through MailStore, first by message id and then by attachment id.
 */
package com.eldaren.email.mailutil;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.provider.attachment.AttachmentUris;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class Attachment implements Serializable {
    /**
     * Transient, so null after deserialization until getAttachment restores it.
     */
    private transient EmailSummary attachment;
    private long attachmentId;
    private long messageId;
    private String name;
    private String mimeType;
    private byte[] content;
    /**
     * Transient; contentUriString carries its text across serialization and openInputStream parses
     * it back.
     */
    private transient Uri contentUri;
    private String contentUriString;
    private boolean inline;
    public Attachment(EmailSummary attachment) {
        this.attachment = attachment;
        this.attachmentId = attachment.getId();
        // -1 marks a summary with no owning message; getAttachment then logs and returns null.
        if(attachment.getMessage() != null) messageId = attachment.getMessage().getId();
        else messageId = -1;
        this.name = attachment.getFileName();
        this.mimeType = attachment.getMimeType();
        this.content = attachment.getContentBytes();
        this.contentUri = AttachmentUris.getAttachmentUri(attachment);
        this.contentUriString = contentUri != null ? contentUri.toString() : null;
        this.inline = attachment.isInline();
    }
    public long getAttachmentId(){
        return this.attachmentId;
    }
    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isInline() {
        return this.inline;
    }

    /**
     * Inline bytes win when non-empty; otherwise the content resolver opens the URI; with neither,
     * the result is null. The context is used only on the URI path.
     */
    public InputStream openInputStream(Context context) throws FileNotFoundException {
        // Restores the Uri lost in serialization before deciding the source.
        if (null == contentUri && null != contentUriString) contentUri = Uri.parse(contentUriString);
        if (null != content && content.length > 0) {
            return new ByteArrayInputStream(content);
        }
        else if (null != contentUri) {
            ContentResolver resolver = context.getContentResolver();
            return resolver.openInputStream(contentUri);
        }
        return null;
    }

    public EmailSummary getAttachment() {
        if(attachment == null) {
            if(messageId == -1) Logger2.error(Logger2.LogCategory.ATTACHMENT, "Fail to get attachment, no message id");
            else {
                try {
                    MessageItem message = MailStore.getInstance().getMessage(messageId);
                    // Encrypted messages are searched through getSummaries instead of
                    // getAttachments.
                    Collection<? extends EmailSummary> attachements = message.isEncrypted() ? message.getSummaries()
                            : message.getAttachments();
                    for(EmailSummary attachment : attachements) {
                        if(attachment.getId() == attachmentId) {
                            this.attachment = attachment;
                            break;
                        }
                    }

                    // Here attachment is the field again (the loop variable is out of scope), so
                    // it is still null when no id matched.
                    if(attachment == null) Logger2
                            .error(Logger2.LogCategory.ATTACHMENT,
                               "Fail to get attachment, attachment not found");
                }
                catch (EntityException e) {
                    // A missing message is logged, and the method returns null.
                    Logger2.exception(Logger2.LogCategory.ATTACHMENT, e, "Fail to get attachment, message not found");
                }
            }
        }
        return attachment;
    }
}
