package com.eldaren.email.job;

import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.api.model.IAccount;

/**
 * Carries the account that must sign in again, plus an optional error code.
 */
public class OAuthLoginRequiredException extends EmailException {
    private IAccount account;
    /**
     * Stays -1 when the two-argument constructor is used.
     */
    private int errorCode2 = -1;

    public OAuthLoginRequiredException(String message, IAccount account) {
        super(message);
        this.account = account;
    }

    public OAuthLoginRequiredException(String message, IAccount account, int errorCode2) {
        super(message);
        this.account = account;
        this.errorCode2 = errorCode2;
    }

    public IAccount getAccount() {
        return account;
    }

    public int getErrorCode2() {
        return errorCode2;
    }
}
