/*
 * Message-only BaseMailException subtype, with no cause or tag.
 */
package com.eldaren.email.exception;

public class SyncException extends BaseMailException {
    public SyncException(String msg) {
        super(msg);
    }
}
