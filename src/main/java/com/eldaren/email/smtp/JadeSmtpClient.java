/*
 * Runs one SMTP session over an SmtpConnection. createConnection opens the connection, reads the
 * server greeting and calls authenticate, which sends EHLO (or HELO), upgrades with STARTTLS when
 * needed and logs in with one mechanism. The capability bitmask from the latest EHLO is kept in
 * sessionId and tested with hasCapability, and maxSize keeps the announced SIZE limit. send then
 * issues MAIL FROM, RCPT TO and DATA through cmdOperator. releaseConnection sends QUIT, closes the
 * connection and clears both fields.
 */
package com.eldaren.email.smtp;

import android.text.TextUtils;
import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.protocol.AbsNonExchangeClient;
import com.eldaren.email.protocol.BaseConnection;
import com.eldaren.email.protocol.ConnectionInfo;
import com.eldaren.email.protocol.Rfc822;
import com.eldaren.email.protocol.SendException;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.smtp.exception.SmtpParseException;
import com.eldaren.email.smtp.exception.SmtpResponseException;
import com.eldaren.email.smtp.exception.SmtpSendException;

import java.io.IOException;

public class JadeSmtpClient extends AbsNonExchangeClient implements SmtpClient {

    /**
     * Created in createConnection and set to null in releaseConnection; every command goes through
     * it.
     */
    private SmtpCmdOperator cmdOperator;
    private SmtpConnection connection;
    /**
     * SIZE limit from the latest successful EHLO; -1 means none is known.
     */
    private long maxSize = -1;

    public JadeSmtpClient(ConnectionInfo info) {
        super(info);
    }

    // Capability bits are set in SmtpCmdOperator.parseEhlo:
    // 1 STARTTLS, 2 AUTH LOGIN, 4 AUTH PLAIN, 8 AUTH XOAUTH2, 16 SIZE
    private void authenticate() throws CertificateNotTrustException, OAuthAuthenticateException,
            ServerUnreachableException, StartTlsUnsupportedException, SmtpParseException,
            SmtpResponseException, IOException {
        final String host = info.getUsername();

        // If the server rejects EHLO, HELO is sent instead, and sessionId and maxSize keep their
        // previous values.
        try {
            final EhloResult result = cmdOperator.ehlo(host);
            sessionId = result.getCapabilities();
            maxSize = result.getMaxSize();
        } catch (SmtpResponseException e) {
            cmdOperator.helo(host);
        }

        final boolean requestedTls = info.isSecure();
        final boolean useStartTls = info.isStartTlsEnabled();
        final boolean serverSupportTls = hasCapability(1);

        // When TLS is required and the transport is not yet encrypted, capability bit 1 must be
        // present; otherwise the session fails rather than continuing in plain text.
        if (requestedTls && !connection.isTransportSecure()) {
            if (!serverSupportTls) {
                throw new StartTlsUnsupportedException("server do not support starttls(ssl) while user require tls(ssl)");
            }
            cmdOperator.startTls();
            // after start tls , client should send ehlo again
            EhloResult result = cmdOperator.ehlo(host);
            sessionId = result.getCapabilities();
            maxSize = result.getMaxSize();
        } else if (useStartTls && serverSupportTls && !connection.isTransportSecure()) {
            cmdOperator.startTls();
            // after start tls , client should send ehlo again
            EhloResult result = cmdOperator.ehlo(host);
            sessionId = result.getCapabilities();
            maxSize = result.getMaxSize();
        }

        // OAuth account && capability bit 8
        if (connection.isOAuth() && hasCapability(8)) {
            connection.getOAuthHelper().loadTokens(false);
            String accessToken = connection.getOAuthHelper().getAccessToken();
            String refreshToken = connection.getOAuthHelper().getRefreshToken();
            if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
                throw new OAuthAuthenticateException("SMTP OAuth failed");
            }
            try {
                cmdOperator.authOAuth(info.getHost(), accessToken, refreshToken);
            } catch (SmtpResponseException e) {
                connection.getOAuthHelper().loadTokens(true);
                String accessToken1 = connection.getOAuthHelper().getAccessToken();
                String refreshToken1 = connection.getOAuthHelper().getRefreshToken();
                if (TextUtils.isEmpty(accessToken1) || TextUtils.isEmpty(refreshToken1)) {
                    throw new OAuthAuthenticateException("SMTP OAuth failed");
                }
                cmdOperator.authOAuth(info.getHost(), accessToken1, refreshToken1);
            }
        }

        else if (hasCapability(4)) {
            cmdOperator.authPlain(info.getHost(), info.getDomain());
        } else if (hasCapability(2)) {
            cmdOperator.authLogin(info.getHost(), info.getDomain());
        } else {
            LogUtils.e("JadeMail", "SMTP: No valid authentication mechanism found.");
        }
    }

    @Override
    public void send(Rfc822 rfc822, SendCallback callback) throws SmtpParseException, SmtpSendException, IOException {
        ensureOpen();
        // For example, maxSize 10485760 and a 12000000-byte message throw EXCEED_SIZE_LIMIT before
        // any command is sent; a maxSize of -1 or 0 skips the check.
        final long maxSize = getMaxSize();
        if (maxSize > 0 && rfc822.getSize() > maxSize) {
            throw new SmtpSendException("Mail size exceeds the server limit",
                    SendException.ExceptionType.EXCEED_SIZE_LIMIT, null);
        }
        // Only the first parsed From address becomes the envelope sender.
        final Address from = Address.parseFirstAddress(rfc822.getFrom());
        if (from == null) {
            throw new SmtpSendException("From is invalid",
                    SendException.ExceptionType.CONTENT_ERROR_RESPONSE, null);
        }
        // MAIL FROM comes first, then RCPT TO for To, Cc and Bcc, then DATA. Rejected replies
        // become SmtpSendException; parse and I/O errors pass through.
        try {
            cmdOperator.mailFrom(from.getAddress(), rfc822.getSize());
            sendRecipients(rfc822.getTo(), callback);
            sendRecipients(rfc822.getCc(), callback);
            sendRecipients(rfc822.getBcc(), callback);

            cmdOperator.data(rfc822, callback);
        } catch (SmtpResponseException e) {
            throw new SmtpSendException(e);
        }
    }

    private void sendRecipients(String addresses, SendCallback callback) throws
            SmtpParseException, SmtpResponseException, IOException {
        // One RCPT TO is sent per address. The optional callback gets each result, including the
        // forward address from a 251 reply.
        Address[] recipients = Address.unpackAddresses(addresses);
        for (Address recipient : recipients) {
            String recipEmail = recipient.getAddress();
            RcptResult result = cmdOperator.rcptTo(recipEmail);
            if (callback != null) {
                callback.onRcptResult(result, recipEmail);
            }
        }
    }

    @Override
    protected void releaseConnection() {
        // A failed QUIT is only printed, so the close and clearing below still run.
        try {
            cmdOperator.quit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        connection.close();
        cmdOperator = null;
        connection = null;
    }

    @Override
    protected BaseConnection createConnection() throws AuthenticationException,
            CertificateNotTrustException, OAuthAuthenticateException, ServerUnreachableException,
            StartTlsUnsupportedException, SmtpParseException, IOException {
        connection = new SmtpConnection(info);
        // The greeting must be read before EHLO so that EHLO reads its own reply.
        connection.open();
        cmdOperator = new SmtpCmdOperator(this.connection);
        // SMTP Protocol could send description of the SMTP Server here
        connection.readResponse();
        try {
            authenticate();
        } catch (SmtpResponseException e) {
            // INVALID_USER_PASSWORD and PROTOCOL_DISABLE both map to INVALID_USER_PASSWORD, and
            // any other type maps to UNKNOWN. TLS, OAuth token and I/O exceptions propagate
            // unchanged.
            SmtpResponseException.ExceptionType type = e.getType();
            switch (type) {
                case INVALID_USER_PASSWORD:
                case PROTOCOL_DISABLE:
                    throw new AuthenticationException(e.getMessage(),
                            AuthenticationException.ExceptionType.INVALID_USER_PASSWORD,
                            e.getErrorCode(), ProtocolType.SMTP);
                case LOGIN_FAIL_TOO_MANY:
                    throw new AuthenticationException(e.getMessage(),
                            AuthenticationException.ExceptionType.LOGIN_FAIL_TOO_MANY,
                            e.getErrorCode(), ProtocolType.SMTP);
                default:
                    throw new AuthenticationException(e.getMessage(),
                            AuthenticationException.ExceptionType.UNKNOWN, e.getErrorCode(),
                            ProtocolType.SMTP);
            }
        }
        return connection;
    }

    @Override
    public long getMaxSize() {
        return maxSize;
    }

    /**
     * For example, sessionId 21 (1+4+16) gives true for 4 and false for 8.
     */
    public boolean hasCapability(int value) {
        return (sessionId & value) != 0;
    }
}
