/*
 * Base POP error carrying only a message; PopParseException and PopServerException extend it.
 */
package com.eldaren.email.pop.error;

import com.eldaren.email.exception.BaseMailException;

public class PopException extends BaseMailException {
    public PopException(String message) {
        super(message);
    }
}
