/*
 * Event of type ACCOUNT_DELETED that carries the deleted account to receivers.
 */
package com.eldaren.email.model.event;

import com.eldaren.email.api.model.IAccount;

public class AccountDeletedEvent extends Event {
    public final IAccount account;

    public AccountDeletedEvent(IAccount account) {
        super(Type.ACCOUNT_DELETED);
        this.account = account;
    }
}
