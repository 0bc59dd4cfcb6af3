/*
 * Contract for a connection to a host that reads and writes bytes and lines, connects, upgrades
 * with startTls, logs in and disconnects, and can adjust its socket timeout. TransportInputStream
 * and TransportOutputStream each wrap one instance, forwarding every stream call to it.
 */
package com.eldaren.email.api.protocol;

import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;

import java.io.IOException;
import java.net.SocketException;

public interface Transport extends Cloneable {
    /**
     * Returns an int so it can back InputStream.read; TransportInputStream passes the value
     * through unchanged.
     */
    int readByte() throws IOException;

    int readBytes(byte[] buf, int offset, int length) throws IOException;

    void writeByte(int b) throws IOException;

    void writeBytes(byte[] b, int off, int len) throws IOException;

    void flushOutput() throws IOException;

    void closeInput() throws IOException;

    void closeOutput() throws IOException;

    String readLine() throws IOException;

    String getHost();

    boolean isSecure();

    boolean isConnected();

    void connect() throws CertificateNotTrustException, IOException;

    void restoreSoTimeout() throws SocketException;

    void setSoTimeout(int timeout) throws SocketException;

    void disconnect();

    void login(String loginName, String password) throws IOException;

    /**
     * Can fail with CertificateNotTrustException, as connect can, or with
     * StartTlsUnsupportedException.
     */
    void startTls() throws CertificateNotTrustException, StartTlsUnsupportedException, IOException;
}
