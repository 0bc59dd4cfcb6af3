/*
 * Static helpers for messages. Two shared UID-keyed comparators, one of which backs sortByTime. A
 * category-to-flag mapping. Two scans over a message's attachments that use
 * AttachmentUtils.isPreviewable.
 */
package com.eldaren.email.utils;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.utils.model.AttachmentUtils;

import java.util.Collections;
import java.util.List;

public class MessageUtils {

    /**
     * descending=true puts larger getUid() values first. The comparator holds only a final flag,
     * so one instance serves every call.
     */
    private static MessageUtils$MessageTimeComparator newestFirstComparator =
            new MessageUtils$MessageTimeComparator(true);

    /**
     * The ascending counterpart: the smaller getUid() value comes first.
     */
    public static MessageUtils$MessageTimeComparator oldestFirstComparator =
            new MessageUtils$MessageTimeComparator(false);

    public static int getAttachmentFlag(int category) {
        int flag;
        // Category 1 maps to 128, 2 to 512 and 3 to 256, so the flag order does not follow the
        // category order. Any other category gives 0.
        switch (category) {
            case 1:
                flag = 128;
                break;
            case 2:
                flag = 512;
                break;
            case 3:
                flag = 256;
                break;
            default:
                flag = 0;
                break;
        }
        return flag;
    }

    public static void sortByTime(List<IMessage> messages) {
        // Sorts in place, so the list must be modifiable. Collections.sort is stable, so messages
        // with equal keys keep their relative order.
        Collections.sort(messages, newestFirstComparator);
    }

    public static int countDisplayableAttachments(IMessage message) {
        int attachmentsCount = 0;
        for (IAttachment attachment : message.getAttachments()) {
            // Counts only previewable attachments that are not corrupt and are neither downloaded
            // nor downloading.
            if (!attachment.isCorrupt()
                    && !attachment.isDownloaded()
                    && !attachment.isDownloading()
                    && AttachmentUtils.isPreviewable(attachment)) {
                attachmentsCount++;
            }
        }
        return attachmentsCount;
    }

    public static IAttachment findFirstPreviewableAttachment(IMessage message) {
        IAttachment firstPreviewableAttachment = null;
        // Holds the message's monitor while iterating, so other code locking the same message
        // can't interleave. Returns null when nothing qualifies, and doesn't exclude corrupt or
        // downloaded attachments.
        synchronized (message) {
            for (IAttachment attachment : message.getAttachments()) {
                if (!attachment.isDownloading() && AttachmentUtils.isPreviewable(attachment)) {
                    firstPreviewableAttachment = attachment;
                    break;
                }
            }
        }
        return firstPreviewableAttachment;
    }
}
