/*
 * Pairs an account with an int request code. The one-argument constructor leaves the code at -1,
 * so callers can tell when no code was supplied.
 */
package com.eldaren.email.api.oauth;

import com.eldaren.email.api.model.IAccount;

public class OAuthRequiredInfo {
    private IAccount account;
    private int requestCode = -1;

    public OAuthRequiredInfo(IAccount account) {
        this.account = account;
    }

    public OAuthRequiredInfo(IAccount account, int requestCode) {
        this.account = account;
        this.requestCode = requestCode;
    }

    public IAccount getAccount() {
        return account;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
