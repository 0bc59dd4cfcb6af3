/*
 * HttpStatusException subtype that HttpStatusExceptionFactory returns for status 449; it adds no
 * state.
 */
package com.eldaren.email.exchange.eas.httpstatus;

public class ProvisionException extends HttpStatusException {

    public ProvisionException(int status, String logMessage, String url) {
        super(status, logMessage, url);
    }
}
