package com.eldaren.email.api.exception;

/**
 * Root of the email error hierarchy. The error code is set only by the (message, errorCode)
 * constructor.
 */
public class EmailException extends Exception {

	private String errorCode;

	public EmailException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public EmailException(String detailMessage, String errorCode) {
		super(detailMessage);
		this.errorCode = errorCode;
	}

	public EmailException(String detailMessage) {
		super(detailMessage);
	}

	public EmailException(Throwable throwable) {
		super(throwable);
	}

	public EmailException() {
		super();
	}

	/**
	 * Get the error code given at construction, or null if none was given.
	 */
	public String getErrorCode() {
		return errorCode;
	}
	
}
