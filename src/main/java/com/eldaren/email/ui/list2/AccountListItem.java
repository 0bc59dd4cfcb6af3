/*
 * Wraps an account Container as a root-level tree node. Its id is the account's id, and its
 * ordering puts the default account first, then sorts the rest by their Folder total count.
 */
package com.eldaren.email.ui.list2;

import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;

public class AccountListItem extends TreeAdapter.TreeNode {
    private final Container account;

    public AccountListItem(Container account) {
        this.account = account;
    }

    public Container getAccount() {
        return account;
    }

    @Override
    public long getId() {
        return account.getId();
    }

    public String getDisplayName() {
        return account.getName();
    }

    /**
     * An account whose id equals MailStore.INVALID_ID counts as the default, and compareAccount
     * sorts it ahead of every other account.
     */
    public boolean isDefault() {
        return account.getId() == MailStore.INVALID_ID;
    }

    @Override
    public int compareTo(TreeAdapter.TreeNode treeNode) {
        return compareAccount(treeNode);
    }

    public int compareAccount(TreeAdapter.TreeNode another) {
        // Nodes of other types are rejected, so any list sorted with this comparator must hold
        // only account items.
        if (!(another instanceof AccountListItem)) {
            throw new IllegalArgumentException("Can only compare to AccountListItem.");
        }
        AccountListItem accountItem = (AccountListItem) another;
        if (isDefault()) {
            return -1;
        } else if (accountItem.isDefault()) {
            return 1;
        } else {
            // Sorts ascending by total count: 3 items against 10 gives -7, so the smaller count
            // comes first. Both accounts are cast to Folder, so each must be one or a
            // ClassCastException follows.
            return ((Folder)account).getTotalCount() - ((Folder)accountItem.account).getTotalCount();
        }
    }
}
