/*
 * Wraps an authentication failure to mark that OAuth login is required, copying its message,
 * detail and protocol and keeping it as the cause.
 */
package com.eldaren.email.protocol;

import com.eldaren.email.api.exception.AuthenticationException;

/**
 * 标识需要OAuth登录的异常
 */
public class OAuthNeededException extends AuthenticationException {
    private long accountId;

    public OAuthNeededException(long accountId, AuthenticationException cause) {
        super(cause.getMessage(), cause, cause.getDetail(), cause.getProtocol());
        this.accountId = accountId;
    }

    public OAuthNeededException(AuthenticationException cause) {
        // The account id is -1 when none is known.
        this(-1, cause);
    }

    public long getAccountId() {
        return accountId;
    }
}
