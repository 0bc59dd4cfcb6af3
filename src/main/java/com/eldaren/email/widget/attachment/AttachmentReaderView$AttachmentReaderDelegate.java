package com.eldaren.email.widget.attachment;

import com.eldaren.email.api.model.IAttachment;

import java.util.List;

public interface AttachmentReaderView$AttachmentReaderDelegate{
    /**
     * The attachments used for the bulk save and download items. Must not be null.
     */
    List<? extends IAttachment> getAllAttachments();
}
