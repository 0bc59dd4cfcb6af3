/*
 * Mail exception listing the ids of attachments that were not loaded, built through forId for one
 * id or forIds for several.
 */
package com.eldaren.email.send;

import com.eldaren.email.exception.BaseMailException;

public class AttachmentNotLoadedException extends BaseMailException {
    private final Long[] ids;
    private AttachmentNotLoadedException(String detailMessage, Long[] ids) {
        super(detailMessage);
        this.ids = ids;
    }

    public static AttachmentNotLoadedException forId(long id) {
        return new AttachmentNotLoadedException("Attachment not loaded ", new Long[]{id});
    }

    public static AttachmentNotLoadedException forIds(Long[] ids) {
        return new AttachmentNotLoadedException("Attachments not loaded ", ids);
    }

    public Long[] getIds() {
        // A null array from forIds is reported as an empty one, so callers can loop without a null
        // check.
        return ids == null ? new Long[0]: ids;
    }
}
