/*
 * Attachment progress callback: each count from CountingInputStream is stored as the attachment's
 * size limit and passed on, with the estimated size, to the builder's AttachmentProgressCallBack.
 */
package com.eldaren.email.protocol.mail;

import com.eldaren.email.protocol.data.AttachmentData;
import com.eldaren.email.utils.io.CountingInputStream;

class MessageBuilder$1 implements CountingInputStream.CountingCallback {
    final MessageBuilder builder;
    final AttachmentData attachmentData;
    final long estimateSize;

    MessageBuilder$1(final MessageBuilder mb, final AttachmentData attachmentData,final long estimateSize) {
        builder = mb;
        this.attachmentData = attachmentData;
        this.estimateSize = estimateSize;
    }

    @Override
    public void onCount(long bytesCopied) {
        // The cast holds because saveAttachment creates this callback only after checking the type
        // of progressCallback.
        attachmentData.setSizeLimit(bytesCopied);
        ((AttachmentProgressCallBack) builder.progressCallback).onAttachmentProgress(
                attachmentData, estimateSize, bytesCopied);
    }
}
