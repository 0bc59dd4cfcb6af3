/*
 * EasException subtype built only from an error message.
 */
package com.eldaren.email.exception;

import com.eldaren.email.eas.EasException;

public class ConnectionException extends EasException {
    public ConnectionException(String errorMsg) {
        super(errorMsg);
    }
}
