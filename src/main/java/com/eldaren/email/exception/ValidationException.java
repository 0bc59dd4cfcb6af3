/*
 * Message-only BaseMailException subtype, with no cause or tag.
 */
package com.eldaren.email.exception;

public class ValidationException extends BaseMailException {
    public ValidationException(String msg) {
        super(msg);
    }
}
