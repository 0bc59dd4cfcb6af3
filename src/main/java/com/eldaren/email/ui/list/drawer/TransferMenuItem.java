/*
 * Wraps either an account or a mailbox as one entry of the drawer and move-target trees, copying
 * its title and id at construction. Account items have no parent and depth 0. Mailbox items built
 * with a parent take the parent's depth plus one. model holds the same object as whichever of
 * account or mailbox is set, and callers check isMailbox before casting it. Equality compares the
 * wrapped account and mailbox by reference.
 */
package com.eldaren.email.ui.list.drawer;

import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.utils.MailboxUtils;

public class TransferMenuItem {

    private long itemId;
    private String title;
    private IBaseMailbox mailbox;
    private IBaseAccount account;
    private Object model;
    /**
     * Combined with the move-target check in isSelectable; setEnabled(false) can exclude an
     * otherwise valid target.
     */
    private boolean enabled = true;
    private int depth = 0;

    private TransferMenuItem parent = null;

    @Override
    public String toString() {
        return mailbox != null ? " MailBox: " + mailbox.getFolderPath() :
                (account != null ? " Account: " + account.getDescription() : " uninitialized TransferMenuItem");
    }

    public TransferMenuItem(IBaseAccount account) {
        title = account.getDescription();
        itemId = account.getAccountId();
        this.account = account;
        model = account;
        mailbox  = null;
    }

    public TransferMenuItem(TransferMenuItem parent, IBaseMailbox mailbox) {
        this(mailbox);
        this.parent = parent;
        // A parent at depth 1 gives depth 2; a null parent gives depth 0.
        this.depth = parent == null ? 0 : parent.getDepth() + 1;
    }

    /**
     * Used alone, this leaves parent null and depth 0.
     */
    public TransferMenuItem(IBaseMailbox mailbox) {
        title = mailbox.getFolderPath();
        itemId = mailbox.getMailboxId();
        enabled = true;
        this.mailbox = mailbox;
        account = null;
        model = mailbox;
    }

    public TransferMenuItem getParent() {
        return parent;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isUnitedAccount(){
        // Matches the united account by its id value, not by identity with the singleton.
        return account != null && account.getAccountId().longValue() == UnitedAccount.SEQUENCE_BASE;
    }

    public long getItemId() {

        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isMailbox() {
        return mailbox != null;
    }


    public boolean isAccount() {
        return account != null;
    }

    public IBaseMailbox getMailbox() {
        return mailbox;
    }

    public IBaseAccount getAccount() {
        return account;
    }

    public Object getModel() {
        return model;
    }

    public boolean isSpecialMailbox(){
        // Returns MailboxUtils.isValidMoveTarget for mailbox items; account items always give
        // false.
        return isMailbox() ? MailboxUtils.isValidMoveTarget((IMailbox) model) : false;
    }

    public boolean isMailboxHidden() {
        // True when the mailbox has children; account items give false.
        return isMailbox() ? ((IMailbox) model).hasChildren() : false;
    }

    public boolean hasEnabledMailbox(){
        // The model is cast without an isMailbox check, so this works only on mailbox items.
        IMailbox mailbox = (IMailbox) model;
        boolean result = mailbox.isSyncEnabled();

        if( !result ){
            // Only direct children are checked. E.g. a mailbox with sync off but one child with
            // sync on yields true, provided the mailbox itself is synced.
            for(IMailbox sub : mailbox.getChildren()){
                if(sub.isSyncEnabled()){
                    result = true;
                    break;
                }
            }
        }

        return result && mailbox.isSynced();
    }

    public boolean isSelectable(){
        return enabled && isSpecialMailbox();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if(o == null){
            return result;
        }

        if(this == o){
            result = true;
        } else if (! (o instanceof TransferMenuItem)){
            result = false;
        } else {
            TransferMenuItem item = (TransferMenuItem) o;

            // Compared by reference; parent, depth, title and enabled are ignored, so two items
            // built from the same mailbox object under different parents are equal.
            if (item.mailbox == mailbox && item.account == account) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int code = 0;
        code = isAccount() ? account.hashCode() : 0;
        // The mailbox hash takes precedence over the account's, and 0 is returned when neither is
        // set.
        code = isMailbox() ? mailbox.hashCode() : code;
        return code;
    }
}
