/*
 * Exception that records the HTTP status and request URL, and whose toString joins status, URL and
 * the log message.
 */
package com.eldaren.email.exchange.eas.httpstatus;

import com.eldaren.email.eas.EasException;

public class HttpStatusException extends EasException {
    private final int status;
    private final String url;

    public HttpStatusException(int status, String logMessage, String url) {
        super(logMessage);
        this.status = status;
        this.url = url;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "Status:" + status + " URL:" + url + " Message:" + super.getMessage();
    }
}
