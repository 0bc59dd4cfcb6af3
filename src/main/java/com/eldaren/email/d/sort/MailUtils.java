/*
 * Static helpers over MessageItem: an importance-to-mask mapping, timestamp comparators with an
 * ascending sort, checks on parts, headers and reconcile state, and send-state tests.
 * isReadyToSend and isNotPendingSend both rely on isPending, which reads the message's task state.
 */
package com.eldaren.email.d.sort;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.TaskHolder;
import com.eldaren.email.sync.model.TaskState2;
import com.eldaren.email.mailutil.MailHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MailUtils {

    /**
     * Importance 1, 2 and 3 give 128, 512 and 256; any other value, including 0 or negatives,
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
     * A raw Comparator: compare casts both arguments to Long, so elements of another type throw
     * ClassCastException.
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
         * Unboxing a null Long throws NullPointerException. With ascending true, 5 against 3 gives
         * 1, so 5 sorts after 3; with ascending false it gives -1; equal values give 0.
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

    /**
     * Orders MessageItems by getTimestamp alone, so messages with equal timestamps compare as 0.
     */
    public static class MessageComparator implements Comparator {
        private final TimestampComparator timestampComparator;

        MessageComparator(boolean ascending) {
            timestampComparator = new TimestampComparator(ascending);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareMessages((MessageItem) lhs,
                    (MessageItem) rhs);
        }

        public int compareMessages(MessageItem lhs, MessageItem rhs) {
            return timestampComparator.compareTimestamps(lhs.getTimestamp(), rhs.getTimestamp());
        }
    }

    public static MessageComparator descending = new MessageComparator(false);
    public static MessageComparator ascending = new MessageComparator(true);

    /**
     * Sorts the list in place, oldest first; Collections.sort is stable, so equal timestamps keep
     * their order.
     */
    public static void sortAscending(List<MessageItem> group) {
        Collections.sort(group, ascending);
    }

    public static boolean hasAttachments(MessageItem message) {
        return MailHelper.countValidRecipients(message) > 0;
    }
    
    /**
     * Counts the S/MIME content's attachments for an S/MIME message, otherwise the message's own.
     */
    public static boolean hasBodySize(MessageItem message) {
        return MailHelper.countValidAddresses(message.isSmime()
                ? message.getSummaries()
                : message.getAttachments()) > 0;
    }

    /**
     * Returns the first part that is an IAttachment with isVoiceMessage true, skipping other part
     * types. A null list, an empty list or no match gives null.
     */
    public static EmailSummary findFirstActive(List<? extends EmailSummary> parts) {
        if (parts != null) {
            for (EmailSummary part : parts) {
                if (part instanceof IAttachment && ((IAttachment) part).isVoiceMessage()) {
                    return part;
                }
            }
        }
        return null;
    }
    
    /**
     * Any non-null List-Subscribe header counts, whatever its value.
     */
    public static boolean isSubscribable(MessageItem message) {
        return message.getHeader("List-Subscribe") != null;
    }
    
    public static boolean isUnsubscribable(MessageItem message) {
        return message.getHeader("List-Unsubscribe") != null;
    }
    
    /**
     * Null gives false. Otherwise any one of these is enough: a dirty folder, a non-empty subject,
     * a non-empty display email ref, or a partial message.
     */
    public static boolean needsReconcile(MessageItem message) {
        return message != null && (message.getFolder().isDirty()
                || !TextUtils2.isEmpty(message.getSubject())
                || !TextUtils2.isEmpty(message.getDisplayEmailRef())
                || message.isPartial());
    }
    
    /**
     * Example: an outbox message that is composed, with no send error but with a RUNNING task,
     * gives false through isPending.
     */
    public static boolean isReadyToSend(MessageItem message) {
        return (message != null) && (message.getMailbox() != null)
                && message.getMailbox().isOutbox()
                && message.isComposed()
                && !message.hasSendError()
                && !isPending(message);
    }

    /**
     * With a non-null message and mailbox, messages outside the outbox always pass, and outbox
     * messages pass only with no pending, running or cancelling task. A null message or mailbox
     * gives false.
     */
    public static boolean isNotPendingSend(MessageItem message) {
        return (message != null) && (message.getMailbox() != null)
                && (!message.getMailbox().isOutbox() || !isPending(message));
    }

    /**
     * PENDING, RUNNING and CANCELLING count as pending; a null task or any other state does not.
     */
    private static boolean isPending(MessageItem message) {
        boolean result = false;
        if (message != null) {
            TaskHolder status = message.getTask();
            if (status != null) {
                final TaskState2 state = status.getStatus();
                result = state == TaskState2.PENDING
                        || state == TaskState2.RUNNING
                        || state == TaskState2.CANCELLING;
            }
        }
        return result;
    }
}
