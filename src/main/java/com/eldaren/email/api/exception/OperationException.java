/*
 * Checked exception outside the EmailException hierarchy that carries only a message.
 */
package com.eldaren.email.api.exception;

public class OperationException extends Exception {

    public OperationException(String detailMessage) {
        super(detailMessage);
    }
}
