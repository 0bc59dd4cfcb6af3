/*
 * Marks an HTTP 449 response, as returned by HttpStatusMapper.
 */
package com.eldaren.email.eas.httpstatus;

public class RetryWithException extends HttpStatusException {

    public RetryWithException(int statusCode, String message, String url) {
        super(statusCode, message, url);
    }
}
