/*
 * Base mail exception for ActiveSync errors, with or without a message.
 */
package com.eldaren.email.eas;

import com.eldaren.email.exception.BaseMailException;

public class EasException extends BaseMailException {

    public EasException(){}
    public EasException(String message) {
        super(message);
    }

}
