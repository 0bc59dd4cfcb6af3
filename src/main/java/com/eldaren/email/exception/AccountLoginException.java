/*
 * Copies a LoginException's message, error key and protocol, keeps it as the cause, and adds an
 * account name.
 */
package com.eldaren.email.exception;

public class AccountLoginException extends LoginException {
    private String accountName;

    public AccountLoginException(LoginException exception, String account) {
        super(exception.getMessage(), exception, exception.getErrorKey(), exception.getAccount());
        this.accountName = account;
    }

    public String getAccountName() {
        return accountName;
    }
}
