package com.eldaren.email.eas;

import com.eldaren.email.api.exception.EmailException;

public class EasException extends EmailException {

    public EasException(){}
    public EasException(String message) {
        super(message);
    }

}
