/*
 * Manages the open and close lifecycle of a mail session on top of a connection that subclasses
 * create. open checks that the account has the credential its login needs, then calls
 * createConnection and marks the session open; close and disconnect both return it to closed,
 * close through the subclass's releaseResources and disconnect by closing the connection itself.
 * open, close and disconnect are synchronized and do nothing when already in the target state, so
 * repeating a call has no effect.
 */
package com.eldaren.email.send;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.smtp.error.LoginSecurityException;

import java.io.IOException;

public abstract class AbstractSession implements Openable {
    protected AccountConfig account;
    protected int capabilityFlags;
    protected String name;
    private AbstractConnection connection;
    private boolean opened = false;

    protected AbstractSession(String name, AccountConfig account) {
        this.account = account;
        this.name = name;
    }

    protected AbstractSession(AccountConfig account) {
        this(null, account);
    }

    /**
     * Subclass methods call this first; it throws an unchecked RuntimeException naming the
     * concrete class rather than a checked error.
     */
    protected void checkOpen() {
        if (!opened) {
            String clazz = getClass().getSimpleName();
            throw new RuntimeException(clazz + " not open before use");
        }
    }

    public boolean isOpen() {
        return opened;
    }

    @Override
    public synchronized void open()
            throws LoginException, MailException, StorageException, RemoteException2,
            ConfigException, ProtocolException2, BadResponseException, NoResponseException,
            PopServerException, PopParseException,
            LoginSecurityException, IOException {
        if (!isOpen()) {
            // Token accounts are checked for a client secret and password accounts for a password;
            // a failed check throws before any connection is created.
            if(this.account.isFromDatabase()) {
                if(TextUtils2.isEmpty(this.account.getClientSecret())) {
                    throw new StorageException("refresh token is null");
                }
            } else {
                if (TextUtils2.isEmpty(account.getPassword())) {
                    throw new ProtocolException2("empty password");
                }
            }
            // If createConnection throws, opened stays false and the next open call tries again.
            connection = createConnection();
            opened = true;
        }
    }

    @Override
    public synchronized void close() {
        if (isOpen()) {
            releaseResources();
            // The connection reference is dropped without calling its close here; releasing it is
            // left to releaseResources.
            connection = null;
            opened = false;
        }
    }

    @Override
    public synchronized void disconnect() {
        if (isOpen()) {
            // Unlike close, this closes the connection directly and does not call
            // releaseResources.
            connection.close();
            connection = null;
            opened = false;
        }
    }

    @Override
    public String[] getStatus()
            throws LoginException, MailException, StorageException, RemoteException2, ConfigException, ProtocolException2, BadResponseException,
            NoResponseException, PopServerException, PopParseException, LoginSecurityException,
            IOException {
        // Opens and then closes, which also closes a session that was already open. capabilityFlags is never
        // assigned in this class, so it reads "0" unless a subclass sets it.
        open();
        close();
        return new String[]{capabilityFlagsString(), ""};
    }

    private String capabilityFlagsString() {
        return Integer.toString(capabilityFlags);
    }

    /**
     * Called by close while the session is still marked open, before the connection reference is
     * cleared.
     */
    protected abstract void releaseResources();

    /**
     * Called by open once the credential check passes; whatever it throws propagates out of open.
     */
    protected abstract AbstractConnection createConnection()
            throws LoginException, MailException, StorageException,
            RemoteException2, ConfigException, BadResponseException, NoResponseException,
            PopServerException, PopParseException, LoginSecurityException, IOException;
}
