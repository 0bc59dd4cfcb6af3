/*
 * Base tree adapter for drawer lists whose rows are either account headers or mailboxes. It
 * reports two view types, one per ItemType ordinal, so ListView recycles account rows and mailbox
 * rows separately. addAccount() adds one account root and its mailboxes through the inherited tree
 * methods.
 */
package com.eldaren.email.ui.list.drawer;

import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.ui.list2.AccountListItem;
import com.eldaren.email.ui.list2.FolderTreeAdapter;
import com.eldaren.email.ui.list2.TreeAdapter.TreeNode;

abstract class DrawerItemAdapter extends FolderTreeAdapter {
    private enum ItemType {
        Account,
        Mailbox
    }

    @Override
    public int getItemViewType(int position) {
        TreeNode item = getItemAt(position);
        return item instanceof AccountListItem ? ItemType.Account.ordinal() : ItemType.Mailbox.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Only expanded nodes are clickable, which is why areAllItemsEnabled() reports false.
        return getItemAt(position).isExpanded();
    }

    void addAccount(Folder account, boolean expand) {
        AccountListItem accountItem = new AccountListItem(account);
        addRoot(accountItem, expand);
        for (Message2 mailbox : account.getMessages()) {
            syncTree(mailbox, accountItem, this);
        }
    }
}
