/*
 * Carries the non-2xx status and error stream that SimpleHttpRequest passes to onError.
 */
package com.eldaren.email.http;

import java.io.InputStream;

public class HttpErrorException extends Exception {
    public int statusCode;
    public InputStream errorStream;
}
