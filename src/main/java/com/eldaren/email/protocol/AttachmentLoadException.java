/*
 * Reports that attachments could not be loaded and carries their ids; the two factories choose the
 * singular or plural message.
 */
package com.eldaren.email.protocol;

import com.eldaren.email.api.exception.EmailException;

/**
 * 附件未能加载
 */
public class AttachmentLoadException extends EmailException {
    private final Long[] ids;

    private AttachmentLoadException(final String errorMessage, final Long[] ids) {
        super(errorMessage);
        this.ids = ids;
    }

    public static AttachmentLoadException forAttachment(long id) {
        return new AttachmentLoadException("Attachment not loaded ", new Long[]{id});
    }

    public static AttachmentLoadException forAttachments(Long[] ids) {
        return new AttachmentLoadException("Attachments not loaded ", ids);
    }

    public Long[] getIds() {
        // A null array given to forAttachments comes back as an empty array, so callers never see
        // null.
        return ids != null ? ids : new Long[0];
    }
}
