package com.eldaren.email.api.exception;

import com.eldaren.email.exception.BaseMailException;

/**
 * The server rejected the account's credentials. AccountJob reports it as an invalid user or
 * password.
 */
public class AuthenticationFailedException extends BaseMailException {

    public AuthenticationFailedException(String msg) {
        super(msg);
    }
}
