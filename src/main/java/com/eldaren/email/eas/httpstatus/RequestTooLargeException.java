/*
 * Marks an HTTP 413 response; HttpStatusMapper creates it with the status, message and URL.
 */
package com.eldaren.email.eas.httpstatus;

public class RequestTooLargeException extends HttpStatusException {
    public RequestTooLargeException(int statusCode, String message, String url) {
        super(statusCode, message, url);
    }
}
