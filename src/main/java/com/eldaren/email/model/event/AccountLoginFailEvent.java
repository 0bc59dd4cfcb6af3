/*
 * Event of type ACCOUNT_LOGIN_FAIL that carries the affected account to receivers.
 */
package com.eldaren.email.model.event;

import com.eldaren.email.api.model.IAccount;

public class AccountLoginFailEvent extends Event {
    public final IAccount account;

    public AccountLoginFailEvent(IAccount account) {
        super(Type.ACCOUNT_LOGIN_FAIL);
        this.account = account;
    }
}
