/*
 * Login failure carrying a reason, an error key and the Protocol it happened on. The error key
 * comes from the tag in the first three constructors and from an explicit argument in the fourth,
 * which AccountLoginException uses to copy an existing exception.
 */
package com.eldaren.email.exception;

import com.eldaren.email.d.protocol.Protocol;

public class LoginException extends BaseMailException {
    public enum LoginFailure{
        INVALID_USER_PASSWORD,
        PROTOCOL_DISABLE,
        LOGIN_FAIL_TOO_MANY,
        EXPIRED_AUTHORIZATION,
        UNKNOWN
    }

    /**
     * Only the first constructor overwrites this, so every other constructor leaves the reason
     * UNKNOWN.
     */
    private LoginFailure reason = LoginFailure.UNKNOWN;
    private final String errorKey;
    private final Protocol account;

    public LoginException(String tag, LoginFailure reason, String errorKey, Protocol account) {
        super(tag, errorKey);
        this.reason = reason;
        this.errorKey = tag;
        this.account = account;
    }

    public LoginException(String tag, Protocol account) {
        super(tag);
        this.errorKey = tag;
        this.account = account;
    }

    public LoginException(String tag, Throwable throwable, Protocol account) {
        super(tag, throwable);
        this.errorKey = tag;
        this.account = account;
    }

    public LoginException(String msg, Throwable throwable, String errorKey, Protocol account) {
        super(msg, throwable);
        this.errorKey = errorKey;
        this.account = account;
    }

    public Protocol getAccount() {
        return account;
    }

    public String getErrorKey() {
        return errorKey;
    }

    public LoginFailure getReason() {
        return reason;
    }
}
