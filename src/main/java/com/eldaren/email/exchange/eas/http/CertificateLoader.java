/*
 * Connects to a TLS server named by a URL or a host[:port] string and returns the certificate
 * chain it presents. It returns null when the host already passes the default host-name check or
 * cannot be reached. The address is cut down to host and port, the socket comes from SSLUtils, and
 * the chain is read from SSLUtils' certificate keeper after the handshake attempt.
 * SavingTrustManager records the last server chain before delegating.
 */
package com.eldaren.email.exchange.eas.http;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.utils.common.SSLUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

public class CertificateLoader {
    private static final int connectTimeoutMs;

    static {
        // Ten seconds (10000 ms), used both for the socket factory and for connect.
        connectTimeoutMs = (int)TimeUnit.SECONDS.toMillis(10L);

    }

    public CertificateLoader() {
    }

    public static X509Certificate[] loadCertificates(String address) {
        return fetchCertificates(address, true);
    }

    /**
     * Returns the server's certificate chain, or null if it could not be loaded or,
     * when {@code skipTrusted} is set, if the host already passes normal verification.
     */
    private static X509Certificate[] fetchCertificates(String address, boolean skipTrusted) {
        try {
            HostPort hostPort = parseHostPort(address);
            String host = hostPort.host;
            int port = hostPort.port;
            InetSocketAddress remote = new InetSocketAddress(host, port);
            SSLSocket socket = (SSLSocket)SSLUtils.getSocketFactory(connectTimeoutMs).createSocket();
            try {
                socket.connect(remote, connectTimeoutMs);
                boolean handshakeSucceeded = false;

                X509Certificate[] certs;
                try {
                    socket.startHandshake();
                    handshakeSucceeded = true;
                } catch (SSLException e) {
                    // a failed handshake is tolerated; the certificates are still read below
                }

                // The chain comes from SSLUtils' certificate keeper, not from the session, and is
                // taken whether or not the handshake succeeded.
                certs = SSLUtils.getCertificateKeeper().getCertificates();
                // The host-name check runs only after a successful handshake; after a failed
                // handshake the captured chain is always returned.
                if(handshakeSucceeded && skipTrusted) {
                    SSLSession session = socket.getSession();
                    if(session != null && HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
                        return null;
                    }
                }

                return certs;
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so it must be caught first; both
            // are logged and end in null.
            LogUtils.logCategoryException(LogUtils.LogCategory.HTTP, e, new Object[]{e.getLocalizedMessage()});
        } catch (IOException e) {
            LogUtils.logCategoryException(LogUtils.LogCategory.HTTP, e, new Object[]{e.getLocalizedMessage()});
        }

        return null;
    }

    private static HostPort parseHostPort(String address) {
        String s = stripPath(stripScheme(address));
        String[] parts = s.split(":");
        int port = 1 == parts.length?443: Integer.parseInt(parts[1]);
        String host = stripPath(parts[0]);
        HostPort result = new HostPort();
        result.host = host;
        result.port = port;
        return result;
    }

    private static String stripPath(String input) {
        // Keeps the text before the first slash; input without a slash is returned unchanged.
        String[] parts = input.split("/", 2);
        return parts.length > 1?parts[0]:input;
    }

    private static String stripScheme(String input) {
        String[] parts = input.split("://", 2);
        return parts.length > 1?parts[1]:input;
    }

    static class HostPort {
        String host;
        int port;
    }

    /**
     * Records each chain passed to checkServerTrusted before delegating, so the chain is kept even
     * when the delegate rejects it. The other two X509TrustManager methods throw, so it serves
     * only server checks.
     */
    static class SavingTrustManager implements X509TrustManager {
        private X509TrustManager delegate;
        private X509Certificate[] lastServerChain;

        SavingTrustManager(X509TrustManager delegate) {
            this.delegate = delegate;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            this.lastServerChain = chain;
            this.delegate.checkServerTrusted(chain, authType);
        }

    }
}
