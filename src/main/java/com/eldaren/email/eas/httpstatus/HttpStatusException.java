/*
 * Carries an HTTP status code and the request URL alongside the message. toString() joins all
 * three, for example as "Status:500 URL:... Message:...".
 */
package com.eldaren.email.eas.httpstatus;

import com.eldaren.email.eas.EasException;

public class HttpStatusException extends EasException {

    private final int statusCode;
    private final String url;

    public HttpStatusException(int statusCode, String message, String url) {
        super(message);
        this.statusCode = statusCode;
        this.url = url;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "Status:" + statusCode + " URL:" + url + " Message:" + super.getMessage();
    }
}
