/*
 * Exception carrying an HTTP status code and the server's error stream.
 */
package com.eldaren.email.http;

import java.io.InputStream;

public class HttpRequestException extends  Exception{
    public int statusCode;
    public InputStream errorStream;
}
