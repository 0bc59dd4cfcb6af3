package com.eldaren.email.send;

import java.io.IOException;

/**
 * The proxy server in front of the mail server could not be reached.
 */
public class ProxyConnectException extends IOException {

	public ProxyConnectException(String message) {
		super(message);
	}

}
