/*
 * An abstract mail exception. It passes its tag and message to BaseMailException and keeps an
 * ErrorType value that is fixed at construction.
 */
package com.eldaren.email.send;

import com.eldaren.email.exception.BaseMailException;

public abstract class SendMailError extends BaseMailException {
	public enum ErrorType {
		ERROR_RESPONSE,
		FAIL_RESPONSE,
		CONTENT_ERROR_RESPONSE,
		EXCEED_SIZE_LIMIT,
		SEND_QUOTA_EXCEEDED
	}

	private final ErrorType errorType;

	public SendMailError(String tag, ErrorType errorType, String message) {
		super(tag, message);
		this.errorType = errorType;
	}

	public ErrorType getErrorType() {
		return errorType;
	}
}
