/*
 * A plain IOException subtype, built with or without a detail message.
 */
package com.eldaren.email.send;

import java.io.IOException;

public class SendIOException extends IOException {

	public SendIOException() {
	}

	public SendIOException(String message) {
		super(message);
	}

}
