/*
 * BaseMailException subtype with a message and an optional cause.
 */
package com.eldaren.email.exception;

public class StorageException extends BaseMailException {
    public StorageException(String msg) {
        super(msg);
    }

    public StorageException(String msg, Throwable e) {
        super(msg, e);
    }
}
