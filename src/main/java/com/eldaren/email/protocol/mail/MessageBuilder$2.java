/*
 * Counting callback that saveAttachment uses when no attachment progress listener is set; it only
 * records the running byte count as the attachment's size limit.
 */
package com.eldaren.email.protocol.mail;

import com.eldaren.email.protocol.data.AttachmentData;
import com.eldaren.email.utils.io.CountingInputStream;

class MessageBuilder$2 implements CountingInputStream.CountingCallback {
    final MessageBuilder builder;
    final AttachmentData attachmentData;

    MessageBuilder$2(final  MessageBuilder mb, final  AttachmentData attachmentData) {
        builder = mb;
        this.attachmentData = attachmentData;
    }

    @Override
    public void onCount(long bytesCopied) {
        attachmentData.setSizeLimit(bytesCopied);
    }
}
