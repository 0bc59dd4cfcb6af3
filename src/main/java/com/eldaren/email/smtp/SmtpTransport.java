/*
 * Drives one SMTP session from connection to QUIT. createConnection opens the socket, reads the
 * server greeting and calls authenticate. That method runs EHLO or HELO, upgrades with STARTTLS
 * when the account asks for it, and logs in with XOAUTH2, AUTH PLAIN or AUTH LOGIN. send then
 * issues MAIL FROM, one RCPT TO per address and DATA through the same SmtpCommands. The flags and
 * size limit from the latest EHLO choose the login mechanism and drive the size check.
 * releaseResources ends the session and drops the connection objects.
 */
package com.eldaren.email.smtp;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.send.AbstractConnection;
import com.eldaren.email.send.AbstractSession;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.send.MessageBody;
import com.eldaren.email.send.SendMailError;
import com.eldaren.email.smtp.error.LoginResult;
import com.eldaren.email.smtp.error.LoginResultException;
import com.eldaren.email.smtp.error.LoginSecurityException;

import java.io.IOException;

public class SmtpTransport extends AbstractSession implements SmtpSender {
    private SmtpConnection smtpConnection;
    private SmtpCommands commands;
    /**
     * Server size limit from the EHLO SIZE line. -1 means none was reported, which turns off the
     * check in send.
     */
    private long maxSize = -1;

    public SmtpTransport(AccountConfig account) {
        super(account);
    }

    public boolean hasCapability(int flag) {
        return (capabilityFlags & flag) != 0;
    }

    private void authenticate() throws CertificateVerifyException, StorageException, RemoteException2, ConfigException, LoginSecurityException, LoginResult, IOException {
        final String host = account.getHost();
        try {
            // If EHLO fails, the code falls back to HELO, which leaves the capability flags and
            // size limit unchanged.
            Capabilities caps = commands.ehlo(host);
            capabilityFlags = caps.getFlags();
            maxSize = caps.getSize();
        } catch (LoginResult result) {
            commands.helo(host);
        }

        boolean ssl = account.isSsl();
        boolean tls = account.isTls();
        // 1: STARTTLS
        boolean tlsCapable = hasCapability(1);
        // When SSL is required and the transport is not already secure, a server without STARTTLS
        // ends the login.
        if (ssl && !smtpConnection.isTransportSecure()) {
            if (!tlsCapable) {
                throw new ConfigException("server do not support starttls(ssl) while user require tls(ssl)");
            }
            commands.startTls();
            // Capabilities are read again after the upgrade because SMTP over TLS requires the
            // client to discard what it learned before STARTTLS. Servers may also advertise
            // different AUTH mechanisms afterwards.
            Capabilities caps = commands.ehlo(host);
            capabilityFlags = caps.getFlags();
            maxSize = caps.getSize();
        } else if (tls && tlsCapable && !smtpConnection.isTransportSecure()) {
            commands.startTls();
            Capabilities caps = commands.ehlo(host);
            capabilityFlags = caps.getFlags();
            maxSize = caps.getSize();
        }

        // 8: XOAUTH2
        if (smtpConnection.isFromDatabase() && hasCapability(8)) {
            smtpConnection.getAccount().refreshTokens(false);
            String accessToken = smtpConnection.getAccount().getAccessToken();
            String refreshToken = smtpConnection.getAccount().getRefreshToken();
            if (!TextUtils2.isEmpty(accessToken) && !TextUtils2.isEmpty(refreshToken)) {
                try {
                    commands.authXoauth2(account.getUsername(), accessToken, refreshToken);
                    return;
                } catch (LoginResult result) {
                    smtpConnection.getAccount().refreshTokens(true);
                    accessToken = smtpConnection.getAccount().getAccessToken();
                    refreshToken = smtpConnection.getAccount().getRefreshToken();
                    if (!TextUtils2.isEmpty(accessToken) && !TextUtils2.isEmpty(refreshToken)) {
                        commands.authXoauth2(account.getUsername(), accessToken, refreshToken);
                        return;
                    }
                }
            }
            throw new StorageException("SMTP OAuth failed");
        }

        // 4: AUTH PLAIN, 2: AUTH LOGIN
        if (hasCapability(4)) {
            commands.authPlain(account.getUsername(), account.getPassword());
        } else if (hasCapability(2)) {
            commands.authLogin(account.getUsername(), account.getPassword());
        } else {
            Logger2.d("MailApp", "SMTP: No valid authentication mechanism found.");
        }
    }

    @Override
    public void send(MessageBody message, RcptCallback callback) throws LoginSecurityException, LoginResultException, IOException {
        checkOpen();
        long limit = getMaxSize();
        // The size is checked locally before MAIL FROM, so an oversized message is never offered
        // to the server.
        if (limit > 0 && message.getSize() > limit) {
            throw new LoginResultException("Mail size exceeds the server limit", SendMailError.ErrorType.EXCEED_SIZE_LIMIT, null);
        }
        EmailAddress from = EmailAddress.parseFirst(message.getSender());
        if (from == null) {
            throw new LoginResultException("From is invalid", SendMailError.ErrorType.CONTENT_ERROR_RESPONSE, null);
        }
        try {
            commands.mailFrom(from.getAddress(), message.getSize());
            // Reply-To addresses are also sent as RCPT TO, ahead of To and Cc. Every RCPT command
            // must succeed before DATA starts.
            notifyRecipients(message.getReplyTo(), callback);
            notifyRecipients(message.getRecipients(), callback);
            notifyRecipients(message.getCcRecipients(), callback);
            commands.data(message, callback);
        } catch (LoginResult result) {
            throw new LoginResultException(result);
        }
    }

    private void notifyRecipients(String addresses, RcptCallback callback) throws LoginSecurityException, LoginResult, IOException {
        EmailAddress[] parsed = EmailAddress.parseAddresses(addresses);
        // A rejected RCPT throws out of the loop, so later addresses are neither sent nor reported
        // to the callback.
        for (EmailAddress address : parsed) {
            String addressText = address.getAddress();
            RcptResult result = commands.rcptTo(addressText);
            if (callback != null) {
                callback.onRecipient(result, addressText);
            }
        }
    }

    @Override
    protected void releaseResources() {
        // QUIT is best effort: any failure is printed and the socket is closed anyway. Afterwards
        // the nulled fields require a new createConnection before send can be used.
        try {
            commands.quit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        smtpConnection.close();
        commands = null;
        smtpConnection = null;
    }

    @Override
    protected AbstractConnection createConnection() throws LoginException, CertificateVerifyException, StorageException, RemoteException2, ConfigException, LoginSecurityException, IOException {
        smtpConnection = new SmtpConnection(account);
        smtpConnection.open();
        commands = new SmtpCommands(smtpConnection);
        // The greeting must be read before EHLO, so that the first command's reply is not mixed up
        // with it.
        smtpConnection.readResponse();
        try {
            authenticate();
        } catch (LoginResult result) {
            // PROTOCOL_DISABLE is reported to callers as INVALID_USER_PASSWORD.
            switch (result.getErrorType()) {
                case INVALID_USER_PASSWORD:
                    throw new LoginException(result.getMessage(), LoginException.LoginFailure.INVALID_USER_PASSWORD, result.getTag(), Protocol.SMTP);
                case PROTOCOL_DISABLE:
                    throw new LoginException(result.getMessage(), LoginException.LoginFailure.INVALID_USER_PASSWORD, result.getTag(), Protocol.SMTP);
                case LOGIN_FAIL_TOO_MANY:
                    throw new LoginException(result.getMessage(), LoginException.LoginFailure.LOGIN_FAIL_TOO_MANY, result.getTag(), Protocol.SMTP);
                default:
                    throw new LoginException(result.getMessage(), LoginException.LoginFailure.UNKNOWN, result.getTag(), Protocol.SMTP);
            }
        }
        return smtpConnection;
    }

    @Override
    public long getMaxSize() {
        return maxSize;
    }

}
