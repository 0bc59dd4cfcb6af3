/*
 * Unchecked exception that carries an ErrorType with its message, telling a missing sender, a
 * missing source and an undecryptable source apart.
 */
package com.eldaren.email.ui.writer;

public class ComposeException extends IllegalStateException {

    public enum ErrorType {
        CAN_NOT_FIND_SENDER,
        CAN_NOT_FIND_SOURCE,
        CAN_NOT_DECRYPT_SOURCE
    }

    private final ErrorType errorType;

    public ComposeException(ErrorType errorType, String s) {
        super(s);
        this.errorType = errorType;
    }

}
