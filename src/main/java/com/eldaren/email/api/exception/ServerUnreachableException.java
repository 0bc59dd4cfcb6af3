/*
 * Email failure for a server that could not be reached, carrying only a message.
 */
package com.eldaren.email.api.exception;

public class ServerUnreachableException extends EmailException {

    public ServerUnreachableException(String detailMessage) {
        super(detailMessage);
    }
}
