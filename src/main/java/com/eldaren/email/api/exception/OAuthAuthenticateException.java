/*
 * Email failure raised for OAuth authentication, with a message and optionally the underlying
 * cause.
 */
package com.eldaren.email.api.exception;

public class OAuthAuthenticateException extends EmailException {

	public OAuthAuthenticateException(String message) {
		super(message);
	}

	public OAuthAuthenticateException(String detailMessage, Throwable e) {
		super(detailMessage, e);
	}

}
