/*
 * Common state for protocol connections: the settings, a connection type, a random id, flag bits,
 * a timestamp, and a Transport created once in the constructor. Subclasses supply the default port
 * and the open and close behaviour. Socket timeout and STARTTLS calls are passed straight to the
 * transport.
 */
package com.eldaren.email.protocol;

import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.api.protocol.Transport;
import com.eldaren.email.oauth.OAuthHelper;
import com.eldaren.email.platform.connection.SocketUtility;

import java.io.IOException;
import java.net.SocketException;
import java.util.UUID;

/**
 * Protocol and transport free base connection class.
 */
public abstract class BaseConnection {
    public enum ConnectionType {
        TYPE_EAS,
        TYPE_IMAP,
        TYPE_POP,
        TYPE_SMTP
    }

    protected final Transport transport;
    protected final ConnectionInfo connectionInfo;
    protected final String host;
    protected final String account;

    /**
     * Random for each instance; getShortId returns its first 8 characters, which are the first hex
     * group of the UUID string.
     */
    protected final String uuid = UUID.randomUUID().toString();
    protected ConnectionType type;

    protected int flags;

    private boolean connected;
    private long timestamp;

    public BaseConnection(ConnectionInfo connectionInfo, ConnectionType type) {
        this.connectionInfo = connectionInfo;
        this.type = type;
        // host is taken from the settings' domain field and account from their host field; getHost
        // and getAccount return them as stored.
        host = this.connectionInfo.getDomain();
        account = this.connectionInfo.getHost();
        // A port of -1 means unset, so it is replaced with the subclass default and written back
        // into the shared ConnectionInfo. getDefaultPort runs inside this constructor, before any
        // subclass fields are initialised, so it must not depend on them.
        if (connectionInfo.port == -1) {
            connectionInfo.port = getDefaultPort();
        }

        // Must come after the port default is applied; it passes the settings' username, port,
        // secure flag and used mark.
        transport = SocketUtility.getInstance().createTransport(connectionInfo.getUsername(),
                connectionInfo.getPort(), connectionInfo.isSecure(), connectionInfo.isUsed());
    }

    protected abstract int getDefaultPort();

    /**
     * True if any of the target bits is set, e.g. flags 0b0101 with target 0b0110 gives true
     * through bit 0b0100.
     */
    public boolean hasFlag(int targetFlags) {
        return (flags & targetFlags) != 0;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public OAuthHelper getOAuthHelper() {
        return connectionInfo.getOAuthHelper();
    }

    public boolean isOAuth() {
        return connectionInfo.isOAuth();
    }

    /**
     * Turns use before open into an IOException for subclass operations.
     */
    protected void checkOpen() throws IOException {
        if (!isOpen()) {
            throw new IOException("Connection not open before use");
        }
    }

    public abstract void close();

    public abstract boolean isOpen();

    public String getAccount() {
        return account;
    }

    public String getHost() {
        return host;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public boolean isTransportSecure() {
        return transport.isSecure();
    }

    public boolean isConnected() {
        return connected;
    }

    public String getShortId() {
        return uuid.substring(0, 8);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long currentTimeMillis) {
        timestamp = currentTimeMillis;
    }

    public void setSoTimeout(final int i) throws SocketException {
        transport.setSoTimeout(i);
    }

    public void restoreSoTimeout() throws SocketException {
        transport.restoreSoTimeout();
    }

    public void startTls() throws CertificateNotTrustException, StartTlsUnsupportedException, IOException {
        transport.startTls();
    }
}
