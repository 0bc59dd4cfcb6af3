/*
 * Presents a MailConnection as an OutputStream; writes and flush go straight to the connection.
 */
package com.eldaren.email.d.protocol;

import java.io.IOException;
import java.io.OutputStream;

public class ConnectionOutputStream extends OutputStream {

	private MailConnection connection;
	
	public ConnectionOutputStream(MailConnection connection) {
		this.connection = connection;
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		connection.write(oneByte);
	}
	
	@Override
	public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		connection.write(buffer, byteOffset, byteCount);
	}
	
	@Override
	public void flush() throws IOException {
		connection.flush();
	}
	
	@Override
	public void close() throws IOException {
		// Closing calls finishWriting, whereas ConnectionInputStream calls disconnect on close.
		connection.finishWriting();
	}
	
}
