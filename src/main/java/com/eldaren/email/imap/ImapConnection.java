/*
 * Runs one IMAP session over the inherited socket. openAndLogin opens the socket, reads one NOOP
 * response and then negotiates: capabilities, optional STARTTLS, login and NAMESPACE. Each step's
 * capability bits are OR-ed into the shared flags field. After that, sendCommand and sendCommands
 * write tagged lines, and the caller reads the responses through getInputStream. Every written
 * line also goes into a small transcript buffer. The selected folder and its status are kept here,
 * and close clears them.
 */
package com.eldaren.email.imap;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.d.protocol.ConnectionInputStream;
import com.eldaren.email.d.protocol.ConnectionOutputStream;
import com.eldaren.email.imap.command.NoopCommand;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.ImapCommandException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.exception.RetryableException;
import com.eldaren.email.imap.response.ImapResponseParser;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.LogRingBuffer;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.send.AbstractConnection;
import com.eldaren.email.send.AccountConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

public class ImapConnection extends AbstractConnection {

    /**
     * Protocol helper built around this connection; negotiateCapabilities and flush issue their
     * commands through it.
     */
    private ImapProtocol connectionHelper;
    /**
     * Defaults that stay in force unless the NAMESPACE step returns a non-null pair.
     */
    private String namespacePrefix = "";
    private String pathDelimiter = "/";

    private String selectedFolder;
    private final Integer timeout;

    /**
     * Ring buffer of size 16 that records every line written by writeLine and sendCommands.
     */
    private final LogRingBuffer transcript = new LogRingBuffer(16);
    /**
     * Shared tag source: incrementAndGet makes the first tag "1", and each sendCommand or
     * sendCommands call uses exactly one new tag.
     */
    private final AtomicInteger tagCounter = new AtomicInteger(0);

    private ImapModels.ExtendedFolderStatus selectedFolderInfo;

    ImapConnection(AccountConfig account, Integer timeout) {
        super(account, AbstractConnection.ConnectionType.TYPE_IMAP);
        session = ConnectionType.TYPE_IMAP;
        connectionHelper = new ImapProtocol(this);
        this.timeout = timeout;
    }

    public void openAndLogin() throws LoginException, MailException, StorageException, RemoteException2, ConfigException, BadResponseException, NoResponseException, IOException {
        // Returns early when already connected, so a second call neither reconnects nor logs in
        // again.
        if (socket.isConnected()) {
            return;
        }

        try {
            socket.open();

            NoopCommand command = new NoopCommand(this);
            try {
                // The NOOP response is read and dropped before negotiation; close runs in finally
                // so the command is released even if reading throws.
                command.discardResponse();
            } finally {
                command.close();
            }

            negotiateCapabilities();
        } catch (SSLException ex) {
            if (!Logger2.silent) {
                Logger2.error("JadeMail", ex.toString());
            }
            throw new MailException(ex.getMessage(), ex);
        } catch (IOException ex) {
            if (!Logger2.silent) {
                Logger2.error("JadeMail", ex.toString());
            }
            throw ex;
        }
    }

    private void negotiateCapabilities() throws LoginException,
            CertificateVerifyException, StorageException, RemoteException2,
            ConfigException, BadResponseException, NoResponseException,
            IOException {
        Pair2<Integer, String> res = connectionHelper.capability();
        // Plain assignment here, then |= afterwards, so bits from the post-TLS and post-login
        // responses add to the first set and never clear it.
        flags = res.key;

        boolean userSSL = account.isSsl();
        boolean starttls = account.isTls();
        boolean capableTls = hasFlag(4);

        // If the account requires SSL but the transport is not yet secure, STARTTLS is mandatory.
        // Without capability bit 4 the connection fails with ConfigException instead of logging in
        // over plain text. Capabilities are queried again after the upgrade.
        if (userSSL && !isTransportSecure()) {
            if (capableTls) {
                connectionHelper.startTls();
                res = connectionHelper.capability();
                flags |= res.key;
            } else {
                throw new ConfigException("server do not support starttls(ssl)"
                        + " while user require tls(ssl)");
            }
        } else if (starttls && capableTls && !isTransportSecure()) {
            connectionHelper.startTls();
            res = connectionHelper.capability();
            flags |= res.key;
        }

        if (hasFlag(1)) {
            // Lower-cased with Locale.US so the suffix test does not depend on the default locale.
            String host = socket.getHostName().toLowerCase(Locale.US);
            if (!host.toLowerCase(Locale.US).endsWith(".secureserver.net")
                    && !host.endsWith("")) {
                connectionHelper.id(username);
            }
        }

        // Login path: OAuth when the account comes from the database and bit 512 is set, LOGIN
        // only over a secure transport, and authenticate otherwise.
        if (account.isFromDatabase() && hasFlag(512)) {
            res = connectionHelper.loginOAuth(username);
            flags |= res.key;
        } else if (isTransportSecure()) {
            res = connectionHelper.login(username, password);
            flags |= res.key;
        } else {
            res = connectionHelper.authenticate(username, password);
            flags |= res.key;
        }

        if (hasFlag(2)) {
            Pair2<String, String> namespaces = connectionHelper.namespace();
            if (namespaces != null) {
                namespacePrefix = namespaces.key;
                pathDelimiter = namespaces.value;
            }
        }
    }

    /**
     * Clears the selection even when the socket is already closed, so no stale folder survives a
     * close.
     */
    @Override
    public synchronized void close() {
        if (socket.isConnected()) {
            socket.close();
        }
        clearSelectedFolder();
    }

    /**
     * Each call wraps the same socket in a new stream object.
     */
    public InputStream getInputStream() {
        return new ConnectionInputStream(socket);
    }

    public OutputStream getOutputStream() {
        return new ConnectionOutputStream(socket);
    }

    /**
     * Returns the tag so the caller can match the tagged completion line; for example, the third
     * command sent becomes "3 CLOSE".
     */
    public String sendCommand(String command) throws IOException {
        ensureOpen();

        String tag = Integer.toString(tagCounter.incrementAndGet());
        String commandToSend = tag + ' ' + command;
        writeLine(commandToSend);
        return tag;
    }

    public void writeLine(String line) throws IOException {
        if (Logger2.debugEnabled) {
            Logger2.debug("ImapConnection", getShortId() + " >>> " + line);
        }
        socket.writeLine(line, null);
        transcript.add(line);
    }

    /**
     * Only the first element carries the tag. Before each later element is written, the server
     * must send a continuation response, otherwise ImapCommandException is thrown. This matches
     * the multi-line output that ImapCommands.searchCommands produces by splitting on newlines.
     */
    public String sendCommands(String[] commands) throws ImapCommandException, IOException {
        ensureOpen();

        String tag = Integer.toString(tagCounter.incrementAndGet());
        int index = 0;
        int len = commands.length;
        while (len-- > 0) {
            String command = commands[index];
            if (index == 0) {
                command = tag + ' ' + command;
            } else {
                ImapResponseParser parser = new ImapResponseParser(this);
                try {
                    if (parser.readResponse().getType() != ResponseType.CONTINUATION) {
                        throw new ImapCommandException("Expected continuation request");
                    }
                } finally {
                    parser.close();
                }
            }
            if (Logger2.debugEnabled) {
                Logger2.debug("ImapConnection", getShortId() + " >>> " + command);
            }
            socket.writeLine(command, null);
            transcript.add(command);
            index++;
        }
        return tag;
    }

    /**
     * Issues a NOOP through the protocol helper.
     */
    public void flush() throws IOException, RetryableException {
        connectionHelper.noop();
    }


    public String getPathDelimiter() {
        return pathDelimiter;
    }

    public String getNamespacePrefix() {
        return namespacePrefix;
    }

    @Override
    public void startTls() throws CertificateVerifyException,
            ConfigException, IOException {
        super.startTls();
    }

    @Override
    public boolean isOpen() {
        return socket.isConnected() && !isSecure();
    }

    @Override
    protected int getDefaultPort() {
        return 143;
    }

    public void setKeepAlive(boolean on) throws SocketException {
        socket.setKeepAlive(on);
    }

    public boolean isKeepAlive() throws SocketException {
        return socket.isKeepAlive();
    }

    /**
     * Needs both a stored status and its selected flag.
     */
    public boolean isSelected() {
        return selectedFolderInfo != null && selectedFolderInfo.selected;
    }

    public boolean isFolderSelected(String folderName) {
        return isSelected() && selectedFolder.equals(folderName);
    }

    public ImapModels.ExtendedFolderStatus getSelectedFolderInfo() {
        return selectedFolderInfo;
    }

    public void setSelectedFolder(String folderName, ImapModels.ExtendedFolderStatus folderInfo) {
        this.selectedFolder = folderName;
        selectedFolderInfo = folderInfo;
    }

    public void clearSelectedFolder() {
        selectedFolder = null;
        selectedFolderInfo = null;
    }

    /**
     * Boxed, so it may be null.
     */
    public Integer getTimeout() {
        return timeout;
    }
}
