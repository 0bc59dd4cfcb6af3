/*
 * Carries the mail protocol byte stream over a TCP socket, either with TLS from the start or
 * upgraded later through startTls. The object is created unconnected. open resolves the host,
 * tries each address until one connects, and sets up the buffered streams that readLine, read,
 * write and flush then share. startTls replaces the socket and both streams with TLS ones over the
 * same connection. Certificate and hostname failures become CertificateVerifyException, built from
 * SecurityFacade trust events. close resets the fields, so the object then reports itself as not
 * connected.
 */
package com.eldaren.email.platform.net;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.d.protocol.MailConnection;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.security.CertHostnameVerifier;
import com.eldaren.email.platform.security.DefaultSSLSocketFactory;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.encoding.AttachmentDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Abstraction of the transport layer and other socket details.
 */
public class SocketTransport implements MailConnection {
    /**
     * These are buffered wrappers around the current socket's streams; startTls replaces them
     * along with the socket, and close sets them to null.
     */
    private InputStream input;
    private OutputStream output;
    /**
     * Holds either a plain Socket or an SSLSocket; isSecure is worked out from its type.
     */
    private Socket socket;
    private String host;
    private int port;
    /**
     * Records whether TLS was requested from the moment of connecting; startTls can still make the
     * socket secure when this flag is false.
     */
    private boolean secure;
    /**
     * The protocol name passed to DefaultSSLSocketFactory.getSocketFactoryForHost in both TLS
     * paths.
     */
    private String protocol;

    /**
     * Only stores the settings; no network work happens until open is called.
     */
    protected SocketTransport(String host, int port, boolean secure, String protocol) {
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.protocol = protocol;
    }

    @Override
    public String getHostName() {
        return host;
    }

    public int getPort() {
        return port;
    }

    private boolean isSecureRequested() {
        return secure;
    }

    @Override
    public boolean isSecure() {
        // Reads the live socket, so this becomes true after connectSsl or a successful startTls,
        // unlike the requested flag.
        return socket instanceof SSLSocket;
    }

    /**
     * Connects to the first reachable address of the host.
     * 
     * @throws com.eldaren.email.exception.CertificateVerifyException The server
     *         certificate could not be verified.
     * @throws java.io.IOException No address of the host could be connected
     */
    @Override
    public void open() throws CertificateVerifyException, IOException {
        if (Logger2.DEBUG) {
            Logger2.debug("EmailTransport", "*** open transport %s:%d ***", getHostName(), getPort());
        }
        // Throws UnknownHostException before any attempt is made when the name cannot be resolved.
        InetAddress[] addresses = InetAddress.getAllByName(getHostName());

        for (InetAddress address : addresses) {
            try {
                SocketAddress socketAddress = new InetSocketAddress(address, getPort());

                if (isSecureRequested()) {
                    connectSsl(socketAddress);
                } else {
                    connectPlain(socketAddress);
                }

                // The 30 s timeout used while connecting rises to 60 s only once the streams
                // exist; 60 s is the same value that restoreTimeout returns to.
                input = new UnknownLengthBufferedInputStream(socket.getInputStream(), 1024);
                output = new BufferedOutputStream(socket.getOutputStream(), 512);
                socket.setSoTimeout(60000);
                // Stops at the first address that connects fully, so the remaining addresses are
                // never tried.
                break;
            } catch (IOException ioe) {
                // Try the next address of the host
                Logger2.warn("EmailTransport", "Catch IOException while opening transport:" + ioe.toString());
                // A failed attempt can leave a half-open socket behind. It is closed, and all
                // three fields are reset so that the next attempt, and the final check, start
                // clean.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                socket = null;
                input = null;
                output = null;
            }
        }
        // Reached with socket null when every address failed. For example, if two addresses both
        // refuse, each catch sets socket to null and one IOException naming host and port is
        // thrown. Exceptions that are not IOExceptions are not caught above and leave open at
        // once.
        if (socket == null || !socket.isConnected()) {
            throw new IOException(String.format("Fail to open transport for %s:%d", getHostName(),
                    getPort()));
        }
    }

    /**
     * Connects an unconnected SSL socket, then forces the handshake and hostname check, so trust
     * failures show up here rather than on the first read.
     */
    private void connectSsl(SocketAddress socketAddress) throws CertificateVerifyException,
            IOException {
        SSLSocketFactory sslSocketFactory = DefaultSSLSocketFactory.getInstance()
                .getSocketFactoryForHost(protocol);
        socket = sslSocketFactory.createSocket();
        socket.connect(socketAddress, 30000);
        // This read timeout also bounds the handshake that verifyHandshake starts next.
        socket.setSoTimeout(30000);
        try {
	    verifyHandshake((SSLSocket) socket);
        } catch (SSLException e) {
            // Protocol-level SSL errors are only logged and then rethrown below.
            if (e.getCause() instanceof SSLProtocolException) {
                Logger2.error("EmailTransport", "SSLProtocolException: %s, %s", 
                    socketAddress.toString(), e.getCause().toString());
            } else {
                // Example: a hostname mismatch throws SSLPeerUnverifiedException from
                // verifyHandshake. If trust events are recorded, it becomes a
                // CertificateVerifyException carrying result.value as the server chain. With no
                // trust events, the SSLException itself is rethrown.
                Pair2 result = SecurityFacade.getInstance().getTrustEvents();
                if (result != null && (e instanceof SSLPeerUnverifiedException
                    || result.key == SecurityFacade.TrustStatus.NOT_TRUSTED)) {
                    throw new CertificateVerifyException(getHostName(), (X509Certificate[]) result.value, e);
                }
            }
            if (Logger2.DEBUG) {
                Logger2.warn("EmailTransport",
                    "SSL/TLS fail , "
                    + "Catch SSLException while opening transport:" + e.toString());
            }
            // SSLException is an IOException, so open treats this as a failed address and moves on
            // to the next one.
            throw e;
        }
    }

    private void connectPlain(SocketAddress socketAddress) throws IOException {
        socket = new Socket();
        // Plain TCP with the same 30 s connect timeout and read timeout as the TLS path, until
        // open raises the read timeout.
        socket.connect(socketAddress, 30000);
        socket.setSoTimeout(30000);
    }

    @Override
    public void startTls() throws CertificateVerifyException, ConfigException, IOException {
        // Layer TLS over the already connected socket
        try {
            // Requires a socket already connected by open. createSocket wraps it with autoClose
            // true, so closing the TLS socket also closes the plain socket beneath it.
            SSLSocketFactory sslSocketFactory = DefaultSSLSocketFactory.getInstance()
                    .getSocketFactoryForHost(protocol);

            socket = sslSocketFactory.createSocket(socket, getHostName(), getPort(), true);
            verifyHandshake((SSLSocket) socket);
            socket.setSoTimeout(60000);
            // New buffered streams replace the plain ones, so later reads and writes go through
            // TLS.
            input = new UnknownLengthBufferedInputStream(socket.getInputStream(), 1024);
            output = new BufferedOutputStream(socket.getOutputStream(), 512);
        } catch (SSLException e) {
            // Uses the same certificate mapping as connectSsl. Any other SSLException becomes a
            // ConfigException, while IOExceptions that are not SSL errors propagate unchanged.
            Pair2 result = SecurityFacade.getInstance().getTrustEvents();
            if (result != null && (e instanceof SSLPeerUnverifiedException
                   || result.key == SecurityFacade.TrustStatus.NOT_TRUSTED)) {
                throw new CertificateVerifyException(getHostName(), (X509Certificate[]) result.value, e);
            }
            if (Logger2.DEBUG) {
                Logger2.warn("EmailTransport", "command startTls fail" + e.toString());
            }
            throw new ConfigException("SSLException detected while reOpening TLS:" + e.getMessage(), e);
        }
    }

    private void verifyHandshake(SSLSocket sslSocket) throws IOException {
        // Makes the handshake run now instead of lazily on the first I/O. A null session or a
        // failed CertHostnameVerifier check throws an SSLException subtype, which both callers
        // then sort into certificate or other errors.
        sslSocket.startHandshake();
        SSLSession session = sslSocket.getSession();
        if (session == null) {
            throw new SSLException("Cannot verify SSL socket without session");
        }
        if (!CertHostnameVerifier.getInstance().verify(getHostName(), session)) {
            throw new SSLPeerUnverifiedException("Cannot verify hostname: " + getHostName());
        }

    }

    @Override
    public void setTimeout(int socketTimeout) throws SocketException {
        // Applies to whichever socket is current, including the TLS socket after startTls.
        socket.setSoTimeout(socketTimeout);
    }

    /**
     * @return Whether the streams and the socket are open.
     */
    @Override
    public boolean isConnected() {
        return input != null && output != null && socket != null && socket.isConnected()
                && !socket.isClosed();
    }

    /**
     * Closes the streams and the socket.
     */
    @Override
    public void close() {
        // Each close has its own try, so a failure, or a null field causing a
        // NullPointerException, does not stop the later closes. Setting the fields to null
        // afterwards makes isConnected false and makes the read methods throw "not open".
        try {
            input.close();
        } catch (Exception e) {
            // ignore
        }
        try {
            output.close();
        } catch (Exception e) {
            // ignore
        }
        try {
            socket.close();
        } catch (Exception e) {
            // ignore
        }
        input = null;
        output = null;
        socket = null;
    }

    @Override
    public void writeLine(String line, String sensitiveReplacement) throws IOException {
        OutputStream os = output;
        // Encodes with the platform default charset, appends CRLF, and flushes so the whole line
        // reaches the server at once.
        os.write(line.getBytes());
        os.write('\r');
        os.write('\n');
        os.flush();
    }

    @Override
    public String readLine() throws IOException {
        if (input == null) {
            throw new IOException("EmailTransport not open.");
        }

        // Collects raw bytes until LF. Every CR is dropped wherever it appears, and the LF is not
        // kept: "+OK\r\n" gives "+OK", and "a\rb\n" gives "ab". Reaching end of stream before an
        // LF throws, and the partial line is discarded.
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        int data;
        while (true) {
            data = input.read();

            switch (data) {
                case -1:
                    throw new IOException("End of stream reached while trying to read line.");
                case '\r':
                    continue;
                case '\n':
                    // Decoding the collected bytes into text is left to
                    // AttachmentDecoder.readText.
                    return AttachmentDecoder.readText(
                            new ByteArrayInputStream(outBuffer.toByteArray()), null);
                default:
                    outBuffer.write(data);
            }
        }
    }

    @Override
    public int readByte() throws IOException {
        if (input == null) {
            throw new IOException("EmailTransport not open.");
        }

        // Returns -1 at end of stream, unless this input stream has been closed, in which case
        // UnknownLengthBufferedInputStream throws instead.
        return input.read();
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        if (input == null) {
            throw new IOException("EmailTransport not open.");
        }

        return input.read(data, offset, length);

    }

    @Override
    public void disconnect() throws IOException {
        // Closes only the input stream. The socket and output stay open, and the input field is
        // not set to null.
        if (input != null) {
            input.close();
        }

    }

    @Override
    public void write(int data) throws IOException {
        // Writes go through a 512-byte buffer, so data may not leave until flush, writeLine or
        // finishWriting is called.
        output.write(data);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        output.write(data, offset, length);

    }

    @Override
    public void flush() throws IOException {
        output.flush();
    }

    @Override
    public void finishWriting() throws IOException {
        // Closing the buffered stream flushes it and closes the socket's output stream, and for a
        // Socket that also closes the socket itself.
        output.close();
    }

    @Override
    public void restoreTimeout() throws SocketException {
        // 60 s matches the read timeout that open and startTls set.
        setTimeout(60000);
    }

    @Override
    public boolean isKeepAlive() throws SocketException {
        // Acts on the current socket, so open must have succeeded first.
        return socket.getKeepAlive();
    }

    @Override
    public void setKeepAlive(boolean keepAlive) throws SocketException {
        socket.setKeepAlive(keepAlive);
    }

    /**
     * A buffered input stream that reports end of stream as an IOException once close has been
     * called on it; before that, -1 passes through unchanged.
     */
    private static class UnknownLengthBufferedInputStream extends BufferedInputStream {

        private boolean closed = false;

        UnknownLengthBufferedInputStream(InputStream in, int size) {
            super(in, size);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b == -1) {
                throwIfClosed();
            }

            return b;
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int length) throws IOException {
            int count = super.read(buffer, byteOffset, length);
            if (count == -1) {
                throwIfClosed();
            }

            return count;
        }

        @Override
        public void close() throws IOException {
            // The flag is set before closing, so any later end-of-stream result is reported as an
            // error.
            closed = true;
            super.close();
        }

        private void throwIfClosed() throws IOException {
            if (closed) {
                throw new IOException("UnknownLengthBufferedInputStream is closed");
            }
        }
    }
}
