/*
 * Email failure reporting a provisioning error, carrying only a message.
 */
package com.eldaren.email.api.exception;

public class ProvisionErrorException extends EmailException {

	public ProvisionErrorException(String message) {
		super(message);
	}
}
