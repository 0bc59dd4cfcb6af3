/*
 * Builds HttpsConnection instances with a 30 s connect timeout and a 60 s read timeout. Loading
 * the class turns off automatic redirect following for all HttpURLConnections. initialize installs
 * process-wide HTTPS defaults, a socket factory and a hostname verifier, from the security
 * package. openConnection adds a per-connection socket factory only when a protocol name is given.
 */
package com.eldaren.email.platform.net;

import java.net.MalformedURLException;

import javax.net.ssl.HttpsURLConnection;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.security.CertHostnameVerifier;
import com.eldaren.email.platform.security.DefaultSSLSocketFactory;

public class HttpConnectionFactory implements ConnectionFactory {
    private static final int CONNECTION_TIME_OUT = 30000;
    private static final int DATA_TIME_OUT = 60000;
    
    static {
        // setFollowRedirects is static and JVM-wide, so 3xx responses come back to callers instead
        // of being followed.
        HttpsURLConnection.setFollowRedirects(false);
    }
    
    /**
     * The defaults apply only to HTTPS connections created afterwards, so this belongs before the
     * first connection is opened.
     */
    public static void initialize() {
        installSslDefaults();
    }

    private static void installSslDefaults() {
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(DefaultSSLSocketFactory.getInstance()
                    .getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(CertHostnameVerifier.getInstance());
        } catch (Exception e) {
            // Failures are only logged: the previous defaults stay in place and later connections
            // still open.
            Logger2.warn("JadeMail",
                    e,
                    "Got errors while initializing SSLSocketFactory for HttpURLConnection. "
                            + e.getMessage());
        }
    }
    
    @Override
    public HttpConnection openConnection(String urlStr, String protocol)
            throws MalformedURLException {
        AbstractHttpConnection httpConnection;
        // An HttpsConnection is built for any URL. For a plain http URL the underlying connection
        // is not an HttpsURLConnection, so its setSslSocketFactory does nothing.
        httpConnection = new HttpsConnection(urlStr, CONNECTION_TIME_OUT, DATA_TIME_OUT);
        if (!TextUtils2.isEmpty(protocol)) {
            httpConnection.setSslSocketFactory(protocol);
        }
        return httpConnection;
    }

}
