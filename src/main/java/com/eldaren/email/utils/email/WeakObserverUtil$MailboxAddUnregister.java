/*
 * Binds an unregister action to one Account: unregister removes the passed observer from its
 * mailbox-add observers. WeakObserverUtil.addMailboxAddObserver builds one per registration, using
 * the account it adds to.
 */
package com.eldaren.email.utils.email;

import com.eldaren.email.model.Account;
import com.eldaren.email.model.WeakEntityAddObserver;
import com.eldaren.email.model.WeakEntityAddObserver$Unregister;

class WeakObserverUtil$MailboxAddUnregister implements WeakEntityAddObserver$Unregister {

    private final Account account;

    WeakObserverUtil$MailboxAddUnregister(Account account) {
        this.account = account;
    }

    @Override
    public void unregister(WeakEntityAddObserver observer) {
        account.removeMailboxAddObserver(observer);
    }
}
