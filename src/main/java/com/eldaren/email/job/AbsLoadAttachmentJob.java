/*
 * Passes AttachmentJob's downloadAttachment step to a protocol-specific loadAttachmentContent, and
 * exposes the job's attachment through the ILoadAttachmentJob interface.
 */
package com.eldaren.email.job;

import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.model.Attachment;

import java.io.IOException;

/**
 * Downloads the content of one attachment; the protocol subclass does the transfer.
 */
public abstract class AbsLoadAttachmentJob extends AttachmentJob implements ILoadAttachmentJob {
    public AbsLoadAttachmentJob(Attachment attachment) {
        super(attachment);
    }

    @Override
    public IAttachment getAttachment() {
        // Returns AttachmentJob's getAttachment2 value under the IAttachment type that the
        // interface declares.
        return getAttachment2();
    }

    @Override
    protected boolean downloadAttachment() throws EmailException, IOException {
        // The subclass's boolean result becomes downloadAttachment's result unchanged.
        return loadAttachmentContent();
    }

    protected abstract boolean loadAttachmentContent() throws EmailException, IOException;
}
