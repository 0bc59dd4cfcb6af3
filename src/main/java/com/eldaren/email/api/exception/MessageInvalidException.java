/*
 * Operation failure without a message that only subclasses or this package can construct.
 */
package com.eldaren.email.api.exception;

public class MessageInvalidException extends OperationException {

    protected MessageInvalidException() {
        super(null);
    }


}
