/*
 * Flattens accounts and their mailbox trees into ordered TransferMenuItem lists for menus, in
 * depth-first pre-order, so each parent comes before its descendants. The recursive builders pass
 * each item they create down as the parent of its children's items. Each builder applies its own
 * inclusion rule: enabled mailboxes for the full menu, special or hidden mailboxes for move
 * targets, and removable mailboxes with their ancestors for the all-mailbox list.
 */
package com.eldaren.email.ui.list;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.utils.MailboxUtils;
import com.eldaren.email.ui.list.drawer.TransferMenuItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ListDataWrapper {
  public static List<TransferMenuItem> getMenuItems() {
    List<? extends IAccount> accounts = UnitedAccount.getInstance().getAccountList();
    return buildMenuItems(accounts);
  }

  public static List<TransferMenuItem> buildMenuItems(List<? extends IAccount> accounts) {
    ArrayList<TransferMenuItem> menuItems = new ArrayList<>();
    // The united entry and its mash-up mailboxes appear only with two or more accounts, and the
    // mash-up mailboxes only when there are two or more of them.
    if (accounts.size() > 1) {
      TransferMenuItem unitedMailbox = new TransferMenuItem(UnitedAccount.getInstance());
      menuItems.add(unitedMailbox);
      if (UnitedAccount.getInstance().getMashUpMailboxes().size() > 1) {
        for (IBaseMailbox mailbox : UnitedAccount.getInstance().getMashUpMailboxes()) {
          menuItems.add(new TransferMenuItem(unitedMailbox, mailbox));
        }
      }
    }
    for (IAccount account : accounts) {
      List<TransferMenuItem> accountItems = buildAccountItems(account);
      menuItems.addAll(accountItems);
    }
    return menuItems;
  }

  public static List<TransferMenuItem> buildAccountItems(IAccount account) {
    List<TransferMenuItem> menuItems = new ArrayList<>();
    TransferMenuItem accountItem = new TransferMenuItem(account);
    menuItems.add(accountItem);
    for (IMailbox mailbox : toMailboxList(account.getAllMailboxes())) {
      List<TransferMenuItem> mailboxItems = buildMailboxItems(accountItem, mailbox);
      menuItems.addAll(mailboxItems);
    }
    return menuItems;
  }

  private static List<TransferMenuItem> buildMailboxItems(TransferMenuItem parent, IMailbox mailbox) {
    List<TransferMenuItem> menuItems = new ArrayList<>();
    TransferMenuItem mailboxItem = new TransferMenuItem(parent, mailbox);
    // A disabled mailbox gets no entry, but its children are still visited and keep it as their
    // parent item.
    if (mailboxItem.hasEnabledMailbox()) {
      menuItems.add(mailboxItem);
    }
    for (IMailbox child : toMailboxList(mailbox.getChildren())) {
      List<TransferMenuItem> childItems = buildMailboxItems(mailboxItem, child);
      menuItems.addAll(childItems);
    }
    return menuItems;
  }

  public static List<TransferMenuItem> getMoveTargets(IAccount account, IMailbox sourceMailbox) {
    List<TransferMenuItem> menuItems = new ArrayList<>();
    for (IMailbox mailbox : toMailboxList(account.getAllMailboxes())) {
      menuItems.addAll(buildMailboxItems(null, mailbox));
    }
    // Keeps items whose mailbox is special or hidden; the source mailbox is dropped unless hidden,
    // in which case it stays but disabled. For source id 5: hidden item 5 stays disabled, special
    // item 7 stays, ordinary item 9 is removed.
    for (Iterator<TransferMenuItem> iterator = menuItems.iterator(); iterator.hasNext(); ) {
      TransferMenuItem item = iterator.next();
      if (item.getItemId() == sourceMailbox.getMailboxId()) {
        if (item.isMailboxHidden()) {
          item.setEnabled(false);
        } else {
          iterator.remove();
        }
      } else if (!item.isSpecialMailbox() && !item.isMailboxHidden()) {
        iterator.remove();
      }
    }
    return menuItems;
  }

  public static List<TransferMenuItem> buildAllMailboxItems(IAccount account) {
    List<TransferMenuItem> menuItems = new ArrayList<>();
    for (IMailbox mailbox : toMailboxList(account.getAllMailboxes())) {
      menuItems.addAll(buildVisibleMailboxItems(null, mailbox));
    }
    return menuItems;
  }

  private static List<TransferMenuItem> buildVisibleMailboxItems(TransferMenuItem parent, IMailbox mailbox) {
    List<TransferMenuItem> menuItems = new ArrayList<>();
    // A mailbox is listed if it is removable or has a removable descendant; otherwise its whole
    // subtree is skipped, since nothing in it qualifies.
    if (!mailbox.isRemovable() && !hasVisibleChild(mailbox)) {
      return menuItems;
    }
    TransferMenuItem mailboxItem;
    // Top-level items use the parentless constructor.
    if (parent != null) {
      mailboxItem = new TransferMenuItem(parent, mailbox);
    } else {
      mailboxItem = new TransferMenuItem(mailbox);
    }
    menuItems.add(mailboxItem);
    for (IMailbox child : toMailboxList(mailbox.getChildren())) {
      List<TransferMenuItem> childItems = buildVisibleMailboxItems(mailboxItem, child);
      menuItems.addAll(childItems);
    }
    return menuItems;
  }

  private static boolean hasVisibleChild(IMailbox mailbox) {
    // Depth-first search that returns at the first removable descendant at any depth.
    for (IMailbox child : mailbox.getChildren()) {
      if (child.isRemovable() || hasVisibleChild(child)) {
        return true;
      }
    }
    return false;
  }

  private static List<IMailbox> toMailboxList(Collection<? extends IMailbox> mailboxes) {
    return MailboxUtils.toList(mailboxes);
  }
}
