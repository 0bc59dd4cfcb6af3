/*
 * An IOException marking a socket that was not closed, with or without a message.
 */
package com.eldaren.email.protocol;

import java.io.IOException;

public class SokcetNotClosedException extends IOException {
    public SokcetNotClosedException() {
        super();
    }

    public SokcetNotClosedException(String detailMessage) {
        super(detailMessage);
    }
}
