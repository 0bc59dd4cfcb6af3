/*
 * Exception carrying the account that needs an OAuth login, with an optional request code.
 */
package com.eldaren.email.job;

import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.api.model.IAccount;

public class OAuthLoginRequiredException extends EmailException {
    private IAccount account;
    /**
     * Stays -1 unless the three-argument constructor supplies a code.
     */
    private int requestCode = -1;

    public OAuthLoginRequiredException(String message, IAccount account) {
        super(message);
        this.account = account;
    }

    public OAuthLoginRequiredException(String message, IAccount account, int requestCode) {
        super(message);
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
