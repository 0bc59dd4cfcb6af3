/*
 * Signals a failed POP3 command, passing only the message up through PopException.
 */
package com.eldaren.email.pop.exception;

/**
 * POP3指令出错
 */
public class PopCmdFailException extends PopException {
    public PopCmdFailException(final String message) {
        super(message);
    }
}
