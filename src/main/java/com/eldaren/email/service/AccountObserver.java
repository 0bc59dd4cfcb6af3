/*
 * Per-account observer that, when constructed, attaches a NewMessageObserver to the account's
 * inbox, a JobResultObserver to the account's jobs, and itself to the account. New mailboxes get
 * the message observer only while empty, and removed mailboxes lose it only if still empty. The
 * account and attachment callbacks are empty or forward to empty handlers.
 */
package com.eldaren.email.service;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMailbox;

import java.util.Collection;

class AccountObserver extends com.eldaren.email.api.model.AccountObserver {
    final IAccount account;

    private final AccountObserver$JobResultObserver jobResultObserver = new AccountObserver$JobResultObserver(this);
    /**
     * Created with a null mailbox; the same instance is attached to the inbox and to every mailbox
     * added later.
     */
    private final AccountObserver$NewMessageObserver newMessageObserver = new AccountObserver$NewMessageObserver(this, null);


    AccountObserver(IAccount account) {
        super(account);
        this.account = account;

        // Field initializers run before this line, so both observers exist when they are
        // registered.
        registerObservers();
    }

    private synchronized void registerObservers() {
        IMailbox inBox = (IMailbox) account.getInbox();
        // An account without an inbox gets no message observer here.
        if(inBox != null) {
            inBox.addObserver(newMessageObserver);
        }
        account.addJobObserver(jobResultObserver);
        account.addObserver(this);
    }

    @Override
    public void onAccountChanged(IAccount account) {
    }

    @Override
    public void onEntityChanged(IEntityBase entity) {
        onAccountRemoved((IAccount)entity);
    }

    @Override
    public void onAccountRemoved(IAccount account) {

    }

    @Override
    public void onEntityRemoved(IEntityBase entity) {
        onAccountChanged((IAccount)entity);
    }

    @Override
    public void onMailboxAdded(IMailbox newMailbox) {
        // A mailbox that already holds messages when added, for example a total count of 5, gets
        // no observer.
        if(newMailbox.getTotalCount() == 0) {
            newMailbox.addObserver(newMessageObserver);
        }
    }

    @Override
    public void onMailboxesAdded(Collection<IMailbox> mailboxes) {
        for(IMailbox mailbox : mailboxes) {
            onMailboxAdded(mailbox);
        }
    }

    @Override
    public void onMailboxRemoved(IMailbox mailbox) {
        if(mailbox.getTotalCount() == 0) {
            mailbox.removeObserver(newMessageObserver);
        }
    }

    @Override
    public void onAttachmentChanged(IAttachment attachment) {

    }

    @Override
    public void onAttachmentRemoved(IAttachment attachment) {

    }
}
