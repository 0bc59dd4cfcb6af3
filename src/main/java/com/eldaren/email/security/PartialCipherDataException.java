/*
 * IOException with a cause, thrown by PartialCipherInputStream when legacy block data overruns its
 * read buffer.
 */
package com.eldaren.email.security;

import java.io.IOException;

public class PartialCipherDataException extends IOException {
    public PartialCipherDataException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
