/*
 * IOException subtype whose only constructor takes both a message and a cause.
 */
package com.eldaren.email.crypto;

import java.io.IOException;

public class CipherIoException extends IOException {
    public CipherIoException(String message, Throwable cause) {
        super(message, cause);
    }
}
