/*
 * SSL socket factory over a TLS context built from at most one key manager and one trust manager.
 * Every socket it creates, through any overload, passes through configureSocket. There the 3DES
 * suite is added when the runtime supports it, and a 30-second read timeout is set. Cipher-suite
 * queries are answered by the underlying factory, so they do not show the added suite.
 */
package com.eldaren.email.platform.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {
  /**
   * Factory from the TLS context; all socket creation and suite queries go through it.
   */
  private final SSLSocketFactory delegate;

  public TlsSocketFactory(KeyManager keyManager, TrustManager trustManager)
      throws KeyManagementException, NoSuchAlgorithmException {
    // A null key or trust manager is passed on as null, so SSLContext uses the platform default
    // for it; the null random source likewise selects the default.
    SSLContext sc = SSLContext.getInstance("TLS");
    sc.init(keyManager == null ? null : new KeyManager[] { keyManager}, trustManager == null ? null
        : new TrustManager[] { trustManager}, null);
    delegate = sc.getSocketFactory();
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  /**
   * Even an unconnected socket is configured here, so its timeout and suites are set before
   * connect.
   */
  @Override
  public Socket createSocket() throws IOException {
    return configureSocket(delegate.createSocket());
  }

  @Override
  public Socket createSocket(final Socket socket,
      final String host,
      final int port,
      final boolean autoClose) throws IOException {
    return configureSocket(delegate.createSocket(socket, host, port, autoClose));
  }

  @Override
  public Socket createSocket(final String host, final int port) throws IOException {
    return configureSocket(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(final String host,
      final int port,
      final InetAddress localAddress,
      final int localPort) throws IOException {
    return configureSocket(delegate.createSocket(host, port, localAddress, localPort));
  }

  @Override
  public Socket createSocket(final InetAddress address, final int port) throws IOException {
    return configureSocket(delegate.createSocket(address, port));
  }

  @Override
  public Socket createSocket(final InetAddress address,
      final int port,
      final InetAddress localAddress,
      final int localPort) throws IOException {
    return configureSocket(delegate.createSocket(address, port, localAddress, localPort));
  }

  /**
   * Example: enabled [A, B] plus the 3DES suite gives [A, B, 3DES]. After retainAll it stays that
   * way if the runtime supports 3DES, and drops back to [A, B] if not. A null socket is returned
   * unchanged.
   */
  private Socket configureSocket(Socket socket) throws SocketException {
    if (socket != null) {
      if (socket instanceof SSLSocket) {

        final ArrayList<String> cipherSuites = new ArrayList<String>(
            Arrays.asList(((SSLSocket) socket).getEnabledCipherSuites()));
        cipherSuites.add("SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        // A runtime without a listed suite refuses the whole list, so only supported ones stay.
        cipherSuites.retainAll(Arrays.asList(((SSLSocket) socket).getSupportedCipherSuites()));
        ((SSLSocket) socket).setEnabledCipherSuites(cipherSuites.toArray(new String[cipherSuites
            .size()]));

      }
      // The 30000 ms read timeout applies to non-SSL sockets too; a read blocked longer than that
      // throws SocketTimeoutException.
      socket.setSoTimeout(30000);
    }

    return socket;
  }
}
