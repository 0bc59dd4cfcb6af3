/*
 * Callback with a single action, execute, that may throw EmailException.
 */
package com.eldaren.email.protocol.mime;

import com.eldaren.email.api.exception.EmailException;

public interface RfcCallback {
    void execute() throws EmailException;
}
