package com.eldaren.email.exchange.eas;

public class InvalidSyncKeyException extends EasException {

    public InvalidSyncKeyException(String message) {
        super(message);
    }
}
