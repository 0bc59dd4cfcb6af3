/*
 * Email failure reporting that provisioning failed, carrying only a message.
 */
package com.eldaren.email.api.exception;

public class ProvisionFailException extends EmailException {

	public ProvisionFailException(String message) {
		super(message);
	}
}
