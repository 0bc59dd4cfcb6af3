/*
 * Email failure signalling that provisioning must be enforced, carrying only a message.
 */
package com.eldaren.email.api.exception;

public class ProvisionEnforceRequiredException extends EmailException {

	public ProvisionEnforceRequiredException(String message) {
		super(message);
	}

}
