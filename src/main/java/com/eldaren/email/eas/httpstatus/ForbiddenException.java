/*
 * Marks an HTTP 403 response; HttpStatusMapper creates it, and it adds nothing to
 * HttpStatusException.
 */
package com.eldaren.email.eas.httpstatus;

public class ForbiddenException extends HttpStatusException {

    public ForbiddenException(int statusCode, String message, String url) {
        super(statusCode, message, url);
    }
}
