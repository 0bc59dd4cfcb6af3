/*
 * Carries the non-2xx status and error stream that FormHttpRequest passes to onError.
 */
package com.eldaren.email.form;

import java.io.InputStream;

public class HttpResponseException extends Exception {
	public int statusCode;
	public InputStream errorStream;
}
