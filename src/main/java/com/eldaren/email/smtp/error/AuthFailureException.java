/*
 * Carries a mail authentication failure message up to BaseMailException's constructor.
 */
package com.eldaren.email.smtp.error;

import com.eldaren.email.exception.BaseMailException;

public class AuthFailureException extends BaseMailException {
	public AuthFailureException(String message) {
		super(message);
	}
}
