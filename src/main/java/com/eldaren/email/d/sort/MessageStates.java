package com.eldaren.email.d.sort;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;

import java.util.Comparator;

public class MessageStates {
    /**
     * Orders by mailbox type rank, then by sort key within the same rank. The inbox comes first and
     * deleted items last.
     */
    public static Comparator<Message2> comparator = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByRank((Message2) lhs, (Message2) rhs);
        }

        public int compareByRank(Message2 lhs, Message2 rhs) {
            // Ranks stay within 0 to 11, so the subtraction cannot overflow.
            int result = rank(lhs) - rank(rhs);
            return (result == 0) ? lhs.getSummary().compareTo(rhs.getSummary()) : result;
        }

        // The first matching type wins. A mailbox of none of the listed types ranks 10, between
        // spam and deleted items.
        private int rank(Message2 message) {
            return message.isInbox() ? 0
                    : message.isDrafts() ? 1
                            : message.isOutbox() ? 2
                                    : message.isSent() ? 3
                                            : message.isTrash() ? 4
                                                    : message.isSpam() ? 5
                                                            : message.isDeletedItems() ? 11
                                                                    : 10;
        }
    };

    /**
     * False for null, for anything not held in a Folder, and for anything in a dirty folder.
     */
    public static boolean isSyncPending(Account3 mailbox) {
        if (mailbox == null)
            return false;
        Container container = mailbox.getContainer();
        if (container == null || !(container instanceof Folder)
                || ((Folder) container).isDirty())
            return false;
        return mailbox.isInbox() || mailbox.isSent() || mailbox.isTrash()
                || mailbox.isArchive();
    }

    /**
     * True only for inbox, trash or archive; a spam mailbox gives false.
     */
    public static boolean isFinished(Account3 mailbox) {
        return (mailbox != null)
                && (mailbox.isInbox() || mailbox.isTrash() || mailbox.isArchive());
    }

    public static boolean isAwaitingReply(Account3 mailbox) {
        boolean result = false;
        // Ids of -2 and below always give false.
        if (mailbox != null && mailbox.getId2() > -2L) {
            result = mailbox.isSent() && mailbox.getContainer() instanceof Folder
                    && ((Folder) mailbox.getContainer()).isDirty();
        }
        return result;
    }

    public static boolean isCompleted(Account3 mailbox) {
        return (mailbox != null) && mailbox.isSpam();
    }

    /**
     * The VIP mark tells who sent a message, so it is left out where the user is the sender:
     * drafts, outbox and sent.
     */
    public static boolean isVipVisible(Account3 mailbox) {
        return mailbox != null && !mailbox.isDrafts() && !mailbox.isOutbox() && !mailbox.isSent();
    }

    /**
     * Check if a message should be editable
     */
    public static boolean isEditable(Account3 mailbox) {
        // Drafts, spam, search and parent-type mailboxes are all excluded.
        return mailbox != null && !mailbox.isDrafts() && !mailbox.isSpam()
                && !mailbox.isSearchMailbox() && !mailbox.isOutboxType();
    }

    /**
     * Uses the same conditions as isEditable.
     */
    public static boolean isDeletable(Account3 mailbox) {
        return mailbox != null && !mailbox.isDrafts() && !mailbox.isSpam()
                && !mailbox.isSearchMailbox() && !mailbox.isOutboxType();
    }

    public static boolean shouldDisplay(Account3 mailbox) {
        if (mailbox == null) {
            return false;
        }
        // A mailbox with an empty server id is hidden when its folder is a system or selectable
        // folder.
        if (mailbox instanceof Message2) {
            Container folder = mailbox.getContainer();
            if ((folder instanceof Folder
                    && (((Folder) folder).isSystem() || ((Folder) folder).isSelectable()) && TextUtils2
                        .isEmpty(((Message2) mailbox).getSubject()))) {
                return false;
            }
        }
        // Id -2 is always shown; any other negative id is hidden.
        if (mailbox.getId2() == -2L) {
            return true;
        } else if (mailbox.getId2() < 0L) {
            return false;
        } else if (mailbox.getId2() == -1L) {
            return false;
        } else if (mailbox.getContainer() instanceof Folder
                && ((Folder) mailbox.getContainer()).isDirty()) {
            return mailbox.isInbox();
        } else {
            return mailbox.isInbox() || mailbox.isArchive() || mailbox.isDrafts()
                    || mailbox.isOutbox() || mailbox.isSent() || mailbox.isTrash() || mailbox.isSpam();
        }
    }
}
