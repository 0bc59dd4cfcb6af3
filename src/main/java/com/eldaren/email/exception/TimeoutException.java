/*
 * EasException subtype built only from an error message; it is not the java.util.concurrent class
 * of the same name.
 */
package com.eldaren.email.exception;

import com.eldaren.email.eas.EasException;

public class TimeoutException extends EasException {
    public TimeoutException(String errorMsg) {
        super(errorMsg);
    }
}
