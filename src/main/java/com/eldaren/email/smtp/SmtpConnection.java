/*
 * Wraps the inherited socket in a line-based SMTP exchange. sendRequest makes sure the connection
 * is open, writes one command line and reads the full reply. execute adds a check of the reply
 * code against the accepted codes. Each reply is built line by line by SmtpResponse until its
 * final line arrives. getOutputStream gives the DATA phase raw access to the socket, so the
 * message body is written outside this line exchange.
 */
package com.eldaren.email.smtp;

import com.eldaren.email.d.protocol.ConnectionOutputStream;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.send.AbstractConnection;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.smtp.error.LoginChecker;
import com.eldaren.email.smtp.error.LoginResult;
import com.eldaren.email.smtp.error.LoginSecurityException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@code SmtpConnection} object represents a connection to a remote SMTP server. With this connection,
 * you can read and send {@code SmtpCommand}.
 */
public class SmtpConnection extends AbstractConnection {
    SmtpConnection(AccountConfig accountConfig) {
        super(accountConfig, ConnectionType.TYPE_SMTP);
    }

    public void open() throws CertificateVerifyException, IOException {
        if (!socket.isConnected()) {
            socket.open();
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    @Override
    public boolean isOpen() {
        return socket.isConnected() && !isSecure();
    }

    public SmtpResponse execute(String request, int... expect) throws LoginSecurityException, LoginResult, IOException {
        return execute(request, SmtpCommands.SmtpCommand.UNKNOWN, expect);
    }

    /**
     * Returns the reply when its code equals any of the expected codes. Otherwise LoginChecker
     * builds the exception from the host, the reply and the command, so with no expected codes
     * every reply throws. The command value only affects how that failure is classified.
     */
    public SmtpResponse execute(String request, SmtpCommands.SmtpCommand command, int... expect) throws LoginSecurityException, LoginResult, IOException {
        SmtpResponse response = sendRequest(request);
        for (int i : expect) {
            if (i == response.getCode()) {
                return response;
            }
        }
        throw LoginChecker.fromResponse(account.getHost(), response, command);
    }

    public SmtpResponse sendRequest(String request) throws LoginSecurityException, IOException {
        ensureOpen();
        writeLine(request);
        return readResponse();
    }

    void writeLine(String line) throws IOException {
        socket.writeLine(line, null);
        if (Logger2.DEBUG) {
            // requests may carry credentials, so only the command word is logged
            int space = line.indexOf(' ');
            // A line with no space, such as a bare Base64 credential or DATA, is logged only as
            // ***.
            Logger2.trace("SmtpConnection", getShortId() + " >>> " + (space > 0 ? line.substring(0, space) : "***"));
        }
    }

    public SmtpResponse readResponse() throws LoginSecurityException, IOException {
        String line;
        SmtpResponse response = new SmtpResponse();
        do {
            line = socket.readLine();
            if (Logger2.DEBUG) {
                Logger2.trace("SmtpConnection", getShortId() + " <<< " + line);
            }
        } while (!response.parseLine(line));
        return response;
    }

    public OutputStream getOutputStream() {
        return new ConnectionOutputStream(socket);
    }

    @Override
    protected int getDefaultPort() {
        return 25;
    }
}
