/*
 * A separate AuthFailureException subtype that only passes its message to the parent.
 */
package com.eldaren.email.smtp.error;

public class LoginSecurityException extends AuthFailureException {

	public LoginSecurityException(String message) {
		super(message);
	}
}
