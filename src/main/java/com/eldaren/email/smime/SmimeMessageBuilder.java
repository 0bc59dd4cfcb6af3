/*
 * MessageBuilder variant that SmimeStreamParser uses to parse the content found inside signed or
 * decrypted S/MIME data. Every attachment it creates is tagged with flag 2048 on top of any flags
 * it already has. getContentAttachment scans the bean's attachments and returns the one that
 * carries this tag.
 */
package com.eldaren.email.smime;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.FlagChecker;
import com.eldaren.email.protocol.data.AttachmentData;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.protocol.mail.HeaderFieldContainer;
import com.eldaren.email.protocol.mail.MessageBuilder;
import com.eldaren.email.utils.email.ProgressCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SmimeMessageBuilder extends MessageBuilder {
    public SmimeMessageBuilder(EmailBean bean, ProgressCallback callback) {
        super(bean, callback);
    }

    @Override
    protected AttachmentData createAttachment(String attId, String name, short size, String type,
                              String disposition, long contentId, HeaderFieldContainer headerField) {
        // A null flag value counts as 0, so the result is 2048; existing flags of 1 become 1 |
        // 2048 = 2049.
        AttachmentData att = super.createAttachment(attId, name, size, type, disposition, contentId, headerField);
        // flag 2048 tags every attachment built by this builder
        att.setFlags(Integer.valueOf(FlagChecker.valueOrDefault(att.getFlags(), Integer.valueOf(0)).intValue() | 2048));
        return att;
    }

    @Override
    protected AttachmentData getContentAttachment() {
        List<AttachmentData> atts = new ArrayList();
        Iterator attIterator = this.emailBean.getAttachments().iterator();

        while (attIterator.hasNext()) {
            AttachmentData att = (AttachmentData) attIterator.next();
            if (FlagChecker.hasFlag(FlagChecker.valueOrDefault(att.getFlags(), Integer.valueOf(0)), 2048)) {
                atts.add(att);
            }
        }

        // exactly one tagged attachment is expected
        AttachmentData attachment = null;
        // Returns null both when no attachment is tagged and when two or more are; only a count of
        // exactly one yields an attachment.
        if (atts.size() != 1) {
            LogUtils.w(this.TAG, "opaque or encrypted message,multiple attachments");
        } else {
            attachment = (AttachmentData) atts.get(0);
        }

        return attachment;
    }
}
