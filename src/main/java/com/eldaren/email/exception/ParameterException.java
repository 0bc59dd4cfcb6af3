/*
 * Message-only BaseMailException subtype, with no cause or tag.
 */
package com.eldaren.email.exception;

public class ParameterException extends BaseMailException {
    public ParameterException(String msg) {
        super(msg);
    }
}
