/*
 * Base for clients of protocols other than Exchange, built around one BaseConnection guarded by an
 * open flag. open first checks credentials: an OAuth helper with a login name, or else the stored
 * password. It then obtains a connection from the subclass's createConnection and marks the client
 * open. close and disconnect undo this only while open; close goes through the subclass's
 * releaseConnection, and disconnect closes the connection directly. open, close and disconnect are
 * synchronized on the client, so these state changes do not interleave.
 */
package com.eldaren.email.protocol;

import android.text.TextUtils;
import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.CertificationException;
import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.imap.exception.ImapCmdBadException;
import com.eldaren.email.imap.exception.ImapCmdFailException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.oauth.OAuthHelper;
import com.eldaren.email.pop.exception.PopCmdFailException;
import com.eldaren.email.pop.exception.PopParseException;
import com.eldaren.email.smtp.exception.SmtpParseException;

import java.io.IOException;

public abstract class AbsNonExchangeClient implements NonExchangeClient {
    protected ConnectionInfo info;
    protected String username;
    /**
     * Private, so subclasses cannot reach it; it is set only by open and is null whenever open is
     * false.
     */
    private BaseConnection connection;

    /**
     * Makes a second open a no-op and makes close and disconnect do nothing before open.
     */
    private boolean open = false;
    /**
     * No code in this class assigns it, so getSessionId reports "0" unless a subclass sets it.
     */
    protected int sessionId;

    protected AbsNonExchangeClient(final String userName, ConnectionInfo connectionInfo) {
        info = connectionInfo;
        this.username = userName;
    }

    protected AbsNonExchangeClient(ConnectionInfo connectionInfo) {
        // Leaves username null for clients built without one.
        this(null, connectionInfo);
    }

    /**
     * Lets subclass operations fail fast with an unchecked exception that names the concrete
     * class, e.g. a subclass named X yields "X not open before use".
     */
    protected void ensureOpen() {
        if (!open) {
            String simpleName = this.getClass().getSimpleName();
            throw new RuntimeException(simpleName + " not open before use");
        }
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public synchronized void open() throws AuthenticationException, CertificationException,
            OAuthAuthenticateException, ServerUnreachableException, StartTlsUnsupportedException,
            UserPasswordException, ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException,
            ImapParseException, PopCmdFailException, PopParseException, SmtpParseException, IOException {
        if (!isOpen()) {
            if (info.isOAuth()) {
                OAuthHelper helper = info.getOAuthHelper();
                if (helper == null || TextUtils.isEmpty(helper.getLoginName())) {
                    throw new OAuthAuthenticateException("refresh token is null");
                }
            } else {
                // Without OAuth, an empty password (ConnectionInfo keeps it in domain) fails here
                // before any connection attempt.
                if (TextUtils.isEmpty(info.getDomain())) {
                    throw new UserPasswordException("empty password");
                }
            }
            // The flag is set only after createConnection returns, so if it throws, the client
            // stays closed and open can be called again.
            connection = createConnection();
            open = true;
        }
    }

    protected abstract void releaseConnection();

    @Override
    public synchronized void close() {
        if (isOpen()) {
            // Teardown is left to the subclass; the field is then cleared so the next open creates
            // a fresh connection.
            releaseConnection();
            connection = null;
            open = false;
        }
    }

    @Override
    public synchronized void disconnect() {
        if (isOpen()) {
            // Closes the connection itself, skipping the subclass's releaseConnection step.
            connection.close();
            connection = null;
            open = false;
        }
    }

    @Override
    public String[] verify() throws AuthenticationException, CertificationException,
            OAuthAuthenticateException, ServerUnreachableException, StartTlsUnsupportedException,
            UserPasswordException, ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException,
            ImapParseException, PopCmdFailException, PopParseException, SmtpParseException, IOException {
        // A full open and then close, so any credential or connection failure surfaces as the
        // exception from open. If the client was already open, open does nothing and this call
        // still closes it. The second element of the result is always empty.
        open();
        close();
        return new String[]{getSessionId(), ""};
    }

    public String getSessionId() {
        return Integer.toString(sessionId);
    }

    /**
     * Called only from open, after the credential checks pass; it must return a usable connection
     * or throw.
     */
    protected abstract BaseConnection createConnection() throws AuthenticationException, CertificationException,
            OAuthAuthenticateException, ServerUnreachableException, StartTlsUnsupportedException,
            ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapParseException, PopCmdFailException,
            PopParseException, SmtpParseException, IOException;
}
