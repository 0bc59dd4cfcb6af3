/*
 * Mail exception that carries a message about an invalid sync key.
 */
package com.eldaren.email.exchange.eas;

import com.eldaren.email.eas.EasException;

public class InvalidSyncKeyException extends EasException {

    public InvalidSyncKeyException(String message) {
        super(message);
    }
}
