/*
 * Provides a line-based POP3 transport over the inherited socket: each command is written as one
 * line and its reply is read as one line, and both are logged when debug logging is on.
 * executeCommand adds one rule: an error reply becomes a PopServerException carrying the reply
 * text. getMessageStream exposes the same socket for reading multi-line bodies, and getDefaultPort
 * supplies 110, the standard POP3 port.
 */
package com.eldaren.email.pop;

import com.eldaren.email.d.protocol.ConnectionInputStream;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.AbstractConnection;
import com.eldaren.email.send.AccountConfig;

import java.io.IOException;
import java.io.InputStream;

public class PopConnection extends AbstractConnection {

    PopConnection(AccountConfig account) {
        super(account, ConnectionType.TYPE_POP);
    }

    public PopResponse sendCommand(String command) throws IOException {
        // Checks the connection with ensureOpen, writes the command, then reads exactly one reply
        // line. Any multi-line data that follows must be read by the caller.
        ensureOpen();
        writeLine(command);
        return readResponse();
    }

    private void writeLine(String command) throws IOException {
        socket.writeLine(command, null);
        if (Logger2.debugEnabled) {
            Logger2.debug("PopConnection", getShortId() + " >>> " + command);
        }
    }

    public PopResponse readResponse() throws IOException {
        String response = socket.readLine();
        if (Logger2.debugEnabled) {
            Logger2.debug("PopConnection", getShortId() + " <<< " + response);
        }
        return new PopResponse(response);
    }

    public PopResponse executeCommand(String command) throws PopServerException, IOException {
        PopResponse response = sendCommand(command);
        if (response.isError()) {
            throw new PopServerException(response.toString());
        }
        return response;
    }

    public InputStream getMessageStream() {
        // Each call wraps the same socket in a new stream, so bytes read through it are no longer
        // there for readResponse.
        return new ConnectionInputStream(socket);
    }

    public void ensureConnected() throws CertificateVerifyException, IOException {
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
        return socket.isConnected();
    }

    @Override
    protected int getDefaultPort() {
        return 110;
    }
}
