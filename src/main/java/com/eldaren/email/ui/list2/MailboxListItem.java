/*
 * Wraps a Message2 folder as a tree node, taking its id from getId2 and ordering siblings with
 * MessageStates.comparator.
 */
package com.eldaren.email.ui.list2;

import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.d.sort.MessageStates;

public class MailboxListItem extends TreeAdapter.TreeNode {
    private final Message2 mailbox;

    public MailboxListItem(Message2 mailbox) {
        this.mailbox = mailbox;
    }

    public Message2 getMailbox() {
        return mailbox;
    }

    @Override
    public long getId() {
        return mailbox.getId2();
    }

    public String getDisplayName() {
        return mailbox.getDisplayName();
    }

    @Override
    public int compareTo(TreeAdapter.TreeNode treeNode) {
        return compareMailbox(treeNode);
    }

    public int compareMailbox(TreeAdapter.TreeNode another) {
        if (!(another instanceof MailboxListItem)) {
            throw new IllegalArgumentException("Can only compare to MailboxListItem.");
        }
        // TreeAdapter's sorted inserts place sibling folders in the order MessageStates.comparator
        // gives. Both sides must be MailboxListItem, or the check above throws.
        return MessageStates.comparator.compare(mailbox, ((MailboxListItem)another).mailbox);
    }
}
