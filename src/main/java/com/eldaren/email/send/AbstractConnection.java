/*
 * Base for a protocol connection to one mail account: the constructor copies the credentials,
 * fills in a default port and creates a transport through TransportProvider from the account's
 * host, port, SSL flag and auth token. Subclasses supply the default port, the open state and
 * close; timeouts and STARTTLS are handed straight to the transport. Each instance gets a random
 * session id with a short form, plus a caller-managed flag set and last-used time.
 */
package com.eldaren.email.send;

import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.platform.net.TransportProvider;
import com.eldaren.email.d.protocol.MailConnection;

import java.io.IOException;
import java.util.UUID;

public abstract class AbstractConnection {
    /**
     * Bit set read with hasFlag; setFlags replaces the whole set at once.
     */
    protected int flags;
    protected final MailConnection socket;
    protected final AccountConfig account;
    protected final String password;
    protected final String username;
    protected final String sessionId = UUID.randomUUID() + "";
    protected ConnectionType session;
    private boolean secure;
    private long lastUsedTime;

    public AbstractConnection(AccountConfig accountConfig, ConnectionType session) {
        this.account = accountConfig;
        this.session = session;
        this.password = account.getPassword();
        this.username = account.getUsername();
        // The AccountConfig default of -1 is replaced by getDefaultPort() and written back to the shared
        // account. getDefaultPort runs from the constructor, before subclass fields are set.
        if (accountConfig.port == -1) {
            accountConfig.port = getDefaultPort();
        }
        // Must follow the port default above, since getPort() is read here; the transport is
        // created before any subclass field is initialised.
        socket = TransportProvider.getInstance().createTransport(account.getHost(), account.getPort(), account.isSsl(), account.getAuthToken());
    }

    public boolean hasFlag(int flag) {
        // True if any bit of the argument is set, e.g. flags 5 gives hasFlag(4) true, hasFlag(2)
        // false and hasFlag(6) true.
        return (flags & flag) != 0;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isFromDatabase() {
        return this.account.isFromDatabase();
    }

    /**
     * Subclasses call this before using the socket; it relies on their isOpen.
     */
    protected void ensureOpen() throws IOException {
        if (!isOpen()){
            throw new IOException("Connection not open before use");
        }
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public AccountConfig getAccount() {
        return account;
    }

    protected abstract int getDefaultPort();

    public abstract void close();

    public abstract boolean isOpen();

    public boolean isTransportSecure() {
        return socket.isSecure();
    }

    public boolean isSecure() {
        return secure;
    }

    public String getShortId() {
        // The first eight characters of the random UUID string, which is its first hex group
        // before the first hyphen.
        return this.sessionId.substring(0, 8);
    }

    public long getLastUsedTime(){
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime){
        this.lastUsedTime = lastUsedTime;
    }

    public void setTimeout(int timeout) throws java.net.SocketException {
        socket.setTimeout(timeout);
    }

    public void restoreTimeout() throws java.net.SocketException {
        socket.restoreTimeout();
    }

    public void startTls() throws CertificateVerifyException, ConfigException, IOException {
        socket.startTls();
    }

    public enum ConnectionType {
        TYPE_EAS,
        TYPE_IMAP,
        TYPE_POP,
        TYPE_SMTP
    }
}
