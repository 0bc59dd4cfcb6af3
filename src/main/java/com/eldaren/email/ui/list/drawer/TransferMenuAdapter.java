/*
 * Tree adapter for the mailbox picker in the end drawer. setAccount() rebuilds the tree for one
 * account, fully expanded, and remembers the current mailbox, which matches() then rejects.
 * getView() picks an account or mailbox row by node type. Every row is bound with activation, the
 * expand arrow and unread badges turned off.
 */
package com.eldaren.email.ui.list.drawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.d.sort.MessageStates;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.ui.list2.AccountListItem;
import com.eldaren.email.ui.list2.MailboxListItem;
import com.eldaren.email.ui.list2.TreeAdapter.TreeNode;

class TransferMenuAdapter extends DrawerItemAdapter {
    private Message2 selectedMailbox;
    private Context context;

    TransferMenuAdapter(Context context) {
        this.context = context;
    }

    @Override
    public boolean matches(Message2 mailbox) {
        // Rejects the current mailbox by reference, and any mailbox that
        // MessageStates.isFinished() does not accept.
        return mailbox != selectedMailbox && MessageStates.isFinished(mailbox);
    }

    public void setAccount(Folder account, Account3 folder) {
        clear();
        // -2 marks a folder that is not a real mailbox of the account
        if (folder != null && folder.getId2().longValue() != -2L) {
            // A real folder must be a Message2 here because of the cast; otherwise the account's
            // inbox counts as current.
            selectedMailbox = (Message2) folder;
        } else {
            selectedMailbox = account.getInbox();
        }
        addAccount(account, true);
        notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TreeNode item = getItemAt(position);
        return item instanceof AccountListItem ? bindAccountView(convertView, (AccountListItem) item)
                : bindMailboxView(convertView, (MailboxListItem) item);
    }

    private View bindAccountView(View convertView, AccountListItem item) {
        AccountItemView view;
        // A recycled view is reused only when it has the right class, because getView picks the
        // row type itself.
        if (convertView instanceof AccountItemView) {
            view = (AccountItemView) convertView;
        } else {
            view = new AccountItemView(context);
        }
        view.bind(item, false, false, false);
        view.setBottomDividerVisible(true, true);
        view.setShowTopDivider(false);
        return view;
    }

    private View bindMailboxView(View convertView, MailboxListItem item) {
        MailboxItemView view;
        if (convertView instanceof MailboxItemView) {
            view = (MailboxItemView) convertView;
        } else {
            view = new MailboxItemView(context);
        }
        view.bind(item, false, false);
        return view;
    }
}
