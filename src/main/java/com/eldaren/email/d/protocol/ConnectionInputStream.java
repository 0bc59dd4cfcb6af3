/*
 * Presents a MailConnection as an InputStream, sending each read straight to the connection.
 */
package com.eldaren.email.d.protocol;

import java.io.IOException;
import java.io.InputStream;

public class ConnectionInputStream extends InputStream {

	private MailConnection connection;
	
	public ConnectionInputStream(MailConnection connection) {
		this.connection = connection;
	}
	
	@Override
	public int read() throws IOException {
		return connection.readByte();
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		return connection.read(buffer, byteOffset, byteCount);
	}
	
	@Override
	public void close() throws IOException {
		// Closing the stream disconnects the whole connection, not just this reader.
		connection.disconnect();
	}
}
