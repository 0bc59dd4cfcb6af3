package com.eldaren.email.d.sort;

import com.eldaren.email.common.StringUtils;
import com.eldaren.email.core.model.Message;
import com.eldaren.email.core.model.Part;
import com.eldaren.email.core.model.SyncState;
import com.eldaren.email.core.model.SyncStatus;
import com.eldaren.email.mailutil.MailHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MailUtils {

    /**
     * Importance 1, 2 and 3 map to 128, 512 and 256. Any other value, including 0 and negatives,
     * gives 0.
     */
    public static int toFlagMask(int importance) {
        int flags;
        switch (importance) {
            case 1:
                flags = 128;
                break;
            case 2:
                flags = 512;
                break;
            case 3:
                flags = 256;
                break;
            default:
                flags = 0;
                break;
        }
        return flags;
    }

    /**
     * Orders Long timestamps; the flag only flips the sign for unequal values.
     */
    public static class TimestampComparator implements Comparator {
        private final boolean ascending;

        TimestampComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTimestamps((Long) lhs, (Long) rhs);
        }

        /**
         * Both values are unboxed, so a null timestamp throws NullPointerException. With ascending
         * true, 5 against 3 gives 1. With false it gives -1, so later timestamps sort first.
         */
        public int compareTimestamps(Long lhs, Long rhs) {
            if (lhs > rhs) {
                return ascending ? 1 : -1;
            } else if (lhs < rhs) {
                return !ascending ? 1 : -1;
            }
            return 0;
        }
    }

    public static class MessageComparator implements Comparator {
        private final TimestampComparator timestampComparator;

        MessageComparator(boolean ascending) {
            timestampComparator = new TimestampComparator(ascending);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareMessages((Message) lhs,
                    (Message) rhs);
        }

        public int compareMessages(Message lhs, Message rhs) {
            return timestampComparator.compareTimestamps(lhs.getTimestamp(), rhs.getTimestamp());
        }
    }

    /**
     * Shared instances; each holds only a final flag, so one instance serves every sort.
     */
    public static MessageComparator descending = new MessageComparator(false);
    private static MessageComparator ascending = new MessageComparator(true);

    /**
     * Sorts the list in place, earliest timestamp first.
     */
    public static void sortAscending(List<Message> group) {
        Collections.sort(group, ascending);
    }

    /**
     * True when MailHelper.countValidRecipients reports at least one.
     */
    public static boolean hasAttachments(Message message) {
        return MailHelper.countValidRecipients(message) > 0;
    }
    
    /**
     * Reads the alternative body when the message asks for it, otherwise the main body.
     */
    public static boolean hasBodySize(Message message) {
        return MailHelper.extractAngleBrackets(message.useAlternativeBody()
                ? message.getAlternativeBody()
                : message.getBody()) > 0;
    }

    /**
     * Returns the first active part in list order. Gives null for a null list or when no part is
     * active.
     */
    public static Part findFirstActive(List<? extends Part> parts) {
        if (parts != null) {
            for (Part part : parts) {
                if (part.isActive()) {
                    return part;
                }
            }
        }
        return null;
    }
    
    /**
     * Only checks that the header value is non-null; its content is not inspected.
     */
    public static boolean isSubscribable(Message message) {
        return message.getHeaderValue("List-Subscribe") != null;
    }
    
    public static boolean isUnsubscribable(Message message) {
        return message.getHeaderValue("List-Unsubscribe") != null;
    }
    
    /**
     * Any one condition is enough: dirty folder, non-empty subject or sender, or an incomplete
     * message.
     */
    public static boolean needsReconcile(Message message) {
        return message != null && (message.getFolder().isDirty()
                || !StringUtils.isEmpty(message.getSubject())
                || !StringUtils.isEmpty(message.getSenderAddress())
                || message.isIncomplete());
    }
    
    /**
     * All must hold: outbox mailbox, composed, no send error, and no sync in PENDING, RUNNING or
     * CANCELLING.
     */
    public static boolean isReadyToSend(Message message) {
        return (message != null) && (message.getMailbox() != null)
                && message.getMailbox().isOutbox()
                && message.isComposed()
                && !message.hasSendError()
                && !isPending(message);
    }

    /**
     * Outside the outbox this is true whatever the sync state. Inside it, only with no active
     * sync. A null message or mailbox gives false.
     */
    public static boolean isNotPendingSend(Message message) {
        return (message != null) && (message.getMailbox() != null)
                && (!message.getMailbox().isOutbox() || !isPending(message));
    }

    /**
     * A null message or null sync status counts as not pending.
     */
    private static boolean isPending(Message message) {
        boolean result = false;
        if (message != null) {
            SyncStatus status = message.getSyncStatus();
            if (status != null) {
                final SyncState state = status.getState();
                result = state == SyncState.PENDING
                        || state == SyncState.RUNNING
                        || state == SyncState.CANCELLING;
            }
        }
        return result;
    }
}
