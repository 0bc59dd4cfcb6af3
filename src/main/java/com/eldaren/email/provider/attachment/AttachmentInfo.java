/*
 * A read-only view of an attachment resolved from a provider uri: its ids, name, type, backing
 * file and a summary model.
 */
package com.eldaren.email.provider.attachment;

import com.eldaren.email.sync.model.EmailSummary;

import java.io.File;

public interface AttachmentInfo {
    long getAttachmentId();

    long getMessageId();

    String getFileName();

    String getMimeType();

    File getFile();

    EmailSummary getMessage();
}
