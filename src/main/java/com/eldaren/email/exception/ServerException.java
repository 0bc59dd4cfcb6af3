/*
 * EasException subtype built only from an error message.
 */
package com.eldaren.email.exception;

import com.eldaren.email.eas.EasException;

public class ServerException extends EasException {
    public ServerException(String errorMsg) {
        super(errorMsg);
    }
}
