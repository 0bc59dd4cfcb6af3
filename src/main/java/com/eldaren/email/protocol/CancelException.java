/*
 * Signals a cancelled email operation; the no-argument form uses an empty message.
 */
package com.eldaren.email.protocol;

import com.eldaren.email.api.exception.EmailException;

public class CancelException extends EmailException {
    public CancelException(final String s) {
        super(s);
    }

    public CancelException() {
        super("");
    }

}
