/*
 * Signals a stale folder list, wrapping the underlying cause.
 */
package com.eldaren.email.protocol;

import com.eldaren.email.api.exception.EmailException;

public class StaleFolderListException extends EmailException {

    public StaleFolderListException(final Throwable cause) {
        super(cause);
    }
}
