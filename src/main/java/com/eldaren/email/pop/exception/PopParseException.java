/*
 * Signals a POP response that could not be parsed, carrying only a message.
 */
package com.eldaren.email.pop.exception;

/**
 * POP解析错误
 */
public class PopParseException extends PopException {
    public PopParseException(final String getMessage) {
        super(getMessage);
    }
}
