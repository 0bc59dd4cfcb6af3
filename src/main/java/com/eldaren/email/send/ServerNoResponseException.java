package com.eldaren.email.send;

import java.io.IOException;

/**
 * The server took the connection but sent nothing back in time; the message names host and port.
 */
public class ServerNoResponseException extends IOException {

	public ServerNoResponseException(String host, int port) {
		super("No response from server " + host + ":" + port);
	}

}
