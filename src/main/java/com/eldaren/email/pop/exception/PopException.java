/*
 * Base for POP protocol errors; it adds no state of its own to EmailException and passes only the
 * message.
 */
package com.eldaren.email.pop.exception;

import com.eldaren.email.api.exception.EmailException;

/**
 * POP协议异常
 */
public class PopException extends EmailException {
    public PopException(String message) {
        super(message);
    }
}
