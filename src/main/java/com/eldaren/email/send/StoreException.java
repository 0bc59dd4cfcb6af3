/*
 * Mail exception taking a detail message; the no-argument constructor passes none of its own.
 */
package com.eldaren.email.send;

import com.eldaren.email.exception.BaseMailException;

public class StoreException extends BaseMailException {
    public StoreException(String detailMessage) {
        super(detailMessage);
    }

    public StoreException() {
        super("");
    }
}
