/*
 * HttpStatusException subtype for status 451 that also holds the non-empty X-MS-Location header
 * value the factory read, returned by getLocation.
 */
package com.eldaren.email.exchange.eas.httpstatus;

public class RedirectException extends HttpStatusException {
    private final String location;

    public RedirectException(int status, String logMessage, String url, String location) {
        super(status, logMessage, url);
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
