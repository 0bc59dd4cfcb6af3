/*
 * Exposes, through getAttachment, the attachment that an attachment-loading job works on.
 */
package com.eldaren.email.job;

import com.eldaren.email.api.model.IAttachment;

public interface ILoadAttachmentJob {
    public IAttachment getAttachment();
}
