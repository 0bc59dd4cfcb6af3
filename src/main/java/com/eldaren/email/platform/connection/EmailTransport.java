/*
 * Opens a TCP connection to a mail server, optionally wrapped in TLS with a hostname check, and
 * exposes it as buffered byte and line streams. connect resolves the host and tries each address
 * in turn until one succeeds. A TLS failure that is not a certificate problem falls back to a
 * plain socket, so the caller can upgrade later with startTls. The read, write and timeout methods
 * all use the socket and stream fields, so connect must run first, and disconnect clears them.
 */
package com.eldaren.email.platform.connection;

import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.api.protocol.Transport;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.security.DefaultSSLSocketFactory;
import com.eldaren.email.platform.security.HostNameVerifier;
import com.eldaren.email.protocol.mime.MimeUtility;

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
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class EmailTransport implements Transport {
  private static final String LOG_TAG = EmailTransport.class.getSimpleName();

  private String host;
  private int port;
  private boolean secure;
  private boolean keepAlive;

  /**
   * startTls replaces this with a TLS layer over the same connection; it is null before connect
   * and after disconnect.
   */
  private Socket socket;
  private InputStream inputStream;
  private OutputStream outputStream;

  protected EmailTransport(String host, int port, boolean secure, boolean keepAlive) {
    this.host = host;
    this.port = port;
    this.secure = secure;
    this.keepAlive = keepAlive;
  }

  @Override
  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  private boolean isSecureRequested() {
    return secure;
  }

  /**
   * Reports the actual socket type, so this is false after connectSsl fell back to a plain socket
   * even though TLS was requested.
   */
  @Override
  public boolean isSecure() {
    return socket instanceof SSLSocket;
  }

  @Override
  public void connect() throws CertificateNotTrustException, IOException {

    if (LogUtils.DEBUG) {
      LogUtils.info(LOG_TAG, "*** open transport %s:%d ***", getHost(), getPort());
    }
    // Addresses are tried in order. The first one that connects and yields streams ends the loop
    // through the break below, and a failed one resets the fields before the next try.
    InetAddress[] addresses = InetAddress.getAllByName(getHost());
    for (InetAddress address : addresses) {
      try {
        SocketAddress socketAddress = new InetSocketAddress(address, getPort());
        if (isSecureRequested()) {
          connectSsl(socketAddress);
        } else {
          connectPlain(socketAddress);
        }
        // Input buffer is 1024 bytes and output 512; the 60 s read timeout matches the value
        // restoreSoTimeout returns to.
        inputStream = new UnknownLengthBufferedInputStream(socket.getInputStream(), 1024);
        outputStream = new BufferedOutputStream(socket.getOutputStream(), 512);
        socket.setSoTimeout(60000);
      } catch (IOException ioe) {
        LogUtils.debug(LOG_TAG, "Catch IOException while opening transport:" + ioe.toString());
        socket = null;
        inputStream = null;
        outputStream = null;
        continue;
      }

      break;
    }

    // socket is null here only when every address failed.
    if (socket == null || !socket.isConnected()) {
      throw new IOException(String.format("Fail to open transport for %s:%d", getHost(), getPort()));
    }
  }

  /**
   * Connect to server by SSL
   *
   * @param socketAddress target server's address
   * @throws CertificateNotTrustException
   * @throws IOException
   */
  private void connectSsl(SocketAddress socketAddress)
      throws CertificateNotTrustException, IOException {
    // Connects first with a 30 s timeout, then handshakes. A connection failure reaches connect's
    // loop as an IOException, while handshake errors are sorted below.
    socket = DefaultSSLSocketFactory.getInstance().getSocketFactory().createSocket();
    socket.setKeepAlive(keepAlive);
    socket.connect(socketAddress, 30000);
    try {
      verifyHandshake((SSLSocket) socket);
    } catch (SSLException e) {
      //We got the exception because we cannot trust this certificate
      if (e instanceof SSLPeerUnverifiedException
          || (e.getCause() instanceof CertificateException)) {
        // Certificate problems, including a hostname mismatch raised by verifyHandshake, end the
        // attempt with the shared socket factory's trust events value instead of falling back.
        throw new CertificateNotTrustException(getHost(),
            DefaultSSLSocketFactory.getInstance().getTrustEvents().value, e);
      }

      if (e.getCause() instanceof SSLProtocolException){
        LogUtils.warn(LOG_TAG, "SSLProtocolException: %s, %s",socketAddress.toString(), e.getCause().toString());
      }

      if (LogUtils.DEBUG) {
        LogUtils.debug(LOG_TAG, "SSL/TLS fail , we will try startTLS if server support later,"
            + "Catch SSLException while opening transport:" + e.toString());
      }
      //Fall back to a plain connection so that STARTTLS can be tried later
      connectPlain(socketAddress);
    }
  }

  private void connectPlain(SocketAddress socketAddress) throws IOException {
    // Also serves as connectSsl's fallback, with a 30 s connect timeout and keep-alive as
    // configured.
    socket = new Socket();
    socket.setKeepAlive(keepAlive);
    socket.connect(socketAddress, 30000);
  }

  @Override
  public void startTls() throws CertificateNotTrustException, StartTlsUnsupportedException, IOException {
    try{
      // Layers TLS over the already connected socket; the final true makes closing the TLS socket
      // close the underlying one too. The streams are rebuilt afterwards because the old ones use
      // the plain socket.
      socket = DefaultSSLSocketFactory.getInstance()
              .getSocketFactory().createSocket(socket, getHost(), getPort(), true);
      verifyHandshake((SSLSocket) socket);
      socket.setSoTimeout(60000);
      inputStream = new UnknownLengthBufferedInputStream(socket.getInputStream(), 1024);
      outputStream = new BufferedOutputStream(socket.getOutputStream(), 512);
    } catch (SSLException ssle) {
      // Certificate failures are mapped as in connectSsl. Any other SSLException means the upgrade
      // failed and becomes StartTlsUnsupportedException, while IOExceptions that are not SSL
      // errors propagate unchanged.
      if (ssle instanceof SSLPeerUnverifiedException
              || (null != ssle.getCause()
              && ssle.getCause() instanceof CertificateException)) {
        throw new CertificateNotTrustException(getHost(),
                DefaultSSLSocketFactory.getInstance().getTrustEvents().value, ssle);
      }
      if (LogUtils.DEBUG) {
        LogUtils.debug(LOG_TAG, "command startTls fail" + ssle.toString());
      }
      throw new StartTlsUnsupportedException("SSLException detected while reOpening TLS:"
              + ssle.getMessage(), ssle);
    }
  }

  /**
   * Forces the handshake now rather than on first read, then checks the certificate against the
   * configured host. The SSLPeerUnverifiedException thrown here is what both callers treat as an
   * untrusted certificate.
   */
  private void verifyHandshake(SSLSocket socket) throws IOException {
    socket.startHandshake();
    SSLSession session = socket.getSession();
    if (session == null) {
      throw new SSLException("Cannot verify SSL socket without session");
    }

    if (!HostNameVerifier.getInstance().verify(getHost(), session)) {
      throw new SSLPeerUnverifiedException("Cannot verify hostname: " + getHost());
    }
  }

  @Override
  public void setSoTimeout(int timeoutMilli) throws SocketException{
    socket.setSoTimeout(timeoutMilli);
  }

  @Override
  public boolean isConnected() {
    // True only while connect or startTls has left both streams set and the socket open.
    return inputStream != null && outputStream != null
        && socket != null && socket.isConnected() && !socket.isClosed();
  }

  @Override
  public void disconnect() {
    // Each close has its own try, so a failure or a null field in one step does not skip the rest.
    // Nulling the fields afterwards makes isConnected return false.
    try {
      inputStream.close();
    } catch (Exception e) {
      // Ignore any failures while attempting to close this socket.
    }
    try {
      outputStream.close();
    } catch (Exception e) {
      // Ignore any failures while attempting to close this socket.
    }
    try {
      socket.close();
    } catch (Exception e) {
      // Ignore any failures while attempting to close this socket.
    }
    inputStream = null;
    outputStream = null;
    socket = null;
  }

  @Override
  public void login(String credentials, String loginCommand) throws IOException {
    // Sends the credentials followed by CRLF and flushes, so the 512-byte output buffer does not
    // hold them back; getBytes uses the platform default charset.
    OutputStream out = outputStream;
    out.write(credentials.getBytes());
    out.write('\r');
    out.write('\n');
    out.flush();
  }

  @Override
  public String readLine() throws IOException {
    // Reads one byte at a time and drops every CR wherever it appears, ending at LF, so the bytes
    // O K CR LF yield "OK". A stream that ends before LF throws and discards the partial line. The
    // collected bytes are then decoded by MimeUtility.readText.
    if (inputStream == null) {
      throw new IOException("EmailTransport not open.");
    }
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    while (true) {
      int b = inputStream.read();
      switch (b) {
        case -1:
          throw new IOException("End of stream reached while trying to read line.");
        case '\r':
          continue;
        case '\n':
          return MimeUtility.readText(new ByteArrayInputStream(bout.toByteArray()), null, null);
        default:
          bout.write(b);
      }
    }
  }

  @Override
  public int readByte() throws IOException {
    // Returns -1 at end of stream instead of throwing, unlike readLine.
    return inputStream.read();
  }

  @Override
  public int readBytes(byte[] buffer, int offset, int length) throws IOException {
    return inputStream.read(buffer, offset, length);
  }

  @Override
  public void closeInput() throws IOException {
    inputStream.close();
  }

  @Override
  public void writeByte(int value) throws IOException {
    outputStream.write(value);
  }

  @Override
  public void writeBytes(byte[] buffer, int offset, int length) throws IOException {
    outputStream.write(buffer, offset, length);
  }

  @Override
  public void flushOutput() throws IOException {
    // Written bytes can sit in the 512-byte buffer until this is called.
    outputStream.flush();
  }

  @Override
  public void closeOutput() throws IOException {
    outputStream.close();
  }

  @Override
  public void restoreSoTimeout() throws SocketException {
    // Resets the 60 s read timeout set by connect and startTls, undoing a temporary setSoTimeout.
    setSoTimeout(60000);
  }

}
