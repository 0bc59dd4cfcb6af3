package com.eldaren.email.api.exception;

import com.eldaren.email.exception.BaseMailException;

/**
 * The server refused the request because it is busy. AccountJob records it as the job's failure.
 */
public class ServerBusyException extends BaseMailException {

    public ServerBusyException(String msg) {
        super(msg);
    }
}
