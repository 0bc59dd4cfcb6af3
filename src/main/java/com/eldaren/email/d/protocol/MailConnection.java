package com.eldaren.email.d.protocol;

import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.exception.ConfigException;

import java.io.IOException;
import java.net.SocketException;

/**
 * Byte-level link to a mail server. ConnectionInputStream and ConnectionOutputStream wrap it as
 * java.io streams, so their close calls land here.
 */
public interface MailConnection extends Cloneable {
	int read(byte[] buffer, int offset, int length) throws IOException;

    String getHostName();

    void authenticate(String username, String password) throws IOException;

    void setSecure(boolean secure) throws SocketException;

    void setTimeout(int timeout) throws SocketException;

    void write(byte[] data, int offset, int length) throws IOException;

    boolean isOpen();

    void write(int data) throws IOException;

    void connect() throws SocketException;

    void sendRequest() throws CertificateVerifyException, IOException;

    void readResponse() throws CertificateVerifyException, ConfigException, IOException;

	boolean isAuthenticated();

	void reset();

	String readLine() throws IOException;

	int readByte() throws IOException;

	void disconnect() throws IOException;

	void flush() throws IOException;

	void finishWriting() throws IOException;

	boolean isConnected() throws SocketException;
}
