/*
 * Binds an unregister action to one mailbox: unregister removes the passed observer from its
 * message-add observers. WeakObserverUtil.addMessageAddObserver builds one per registration, using
 * the mailbox it adds to.
 */
package com.eldaren.email.utils.email;

import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.model.WeakEntityAddObserver;
import com.eldaren.email.model.WeakEntityAddObserver$Unregister;

class WeakObserverUtil$MessageAddUnregister implements WeakEntityAddObserver$Unregister {

    private final IMailbox mailbox;

    WeakObserverUtil$MessageAddUnregister(IMailbox mailbox) {
        this.mailbox = mailbox;
    }

    @Override
    public void unregister(WeakEntityAddObserver observer) {
        mailbox.removeMessageAddObserver(observer);
    }

}
