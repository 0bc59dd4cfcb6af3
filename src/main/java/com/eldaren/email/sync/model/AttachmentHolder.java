/*
 * A Message2 that also lists its Attachment objects and accepts new ones.
 */
package com.eldaren.email.sync.model;

import java.util.List;

public interface AttachmentHolder extends Message2 {
    List<Attachment> getAttachments();
    void addAttachment(Attachment attachment);
}
