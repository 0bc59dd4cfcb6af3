/*
 * Signals data that could not be parsed; only a message is kept, with no cause.
 */
package com.eldaren.email.protocol;

import com.eldaren.email.api.exception.EmailException;

/**
 * Exception related with parsing data
 */
public class ParserException extends EmailException {
    public ParserException(String errorMessage) {
        super(errorMessage);
    }
}
