/*
 * Lists what a mail server connection must offer: opening, switching to TLS with startTls, line
 * and byte reads and writes, timeout and keep-alive control, and closing or disconnecting.
 * ConnectionInputStream and ConnectionOutputStream build on readByte, read, write, flush,
 * finishWriting and disconnect.
 */
package com.eldaren.email.d.protocol;

import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.exception.ConfigException;

import java.io.IOException;
import java.net.SocketException;

public interface MailConnection extends Cloneable {
	int read(byte[] buffer, int offset, int length) throws IOException;

    String getHostName();

    void writeLine(String line, String sensitiveReplacement) throws IOException;

    void setKeepAlive(boolean keepAlive) throws SocketException;

    void setTimeout(int timeout) throws SocketException;

    void write(byte[] data, int offset, int length) throws IOException;

    boolean isSecure();

    void write(int data) throws IOException;

    void restoreTimeout() throws SocketException;

    /**
     * open and startTls declare CertificateVerifyException next to IOException, so callers must
     * handle a certificate check failure as a separate case.
     */
    void open() throws CertificateVerifyException, IOException;

    void startTls() throws CertificateVerifyException, ConfigException, IOException;

	boolean isConnected();

	void close();

	String readLine() throws IOException;

	int readByte() throws IOException;

	void disconnect() throws IOException;

	void flush() throws IOException;

	void finishWriting() throws IOException;

	boolean isKeepAlive() throws SocketException;
}
