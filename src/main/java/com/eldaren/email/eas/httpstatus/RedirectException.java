/*
 * An HTTP status exception that also carries a redirect location, which HttpStatusMapper fills
 * from the X-MS-Location header.
 */
package com.eldaren.email.eas.httpstatus;

public class RedirectException extends HttpStatusException {
    private final String location;

    public RedirectException(int statusCode, String message, String url, String header) {
        super(statusCode, message, url);
        this.location = header;
    }

    public String getLocation() {
        return location;
    }
}
