/*
 * Opens HTTP connections with five-second connect and read timeouts, and through applyDefaults
 * installs process-wide defaults for every HttpsURLConnection.
 */
package com.eldaren.email.exchange.eas;

import com.eldaren.email.security.HostNameVerifier;
import com.eldaren.email.security.SSLUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class DefaultHttpUrlConnectionFactory extends HttpUrlConnectionFactory {
    private final static int connectTimeout = (int) TimeUnit.SECONDS.toMillis(5);
    private final static int readTimeout = (int) TimeUnit.SECONDS.toMillis(5);

    public static void applyDefaults() {
        applySslDefaults();
    }

    private static void applySslDefaults() {
        try {
            // Replaces the default socket factory and hostname verifier for later HTTPS
            // connections in the process; an exception is printed and swallowed, leaving any
            // setter not yet reached at its old default.
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLUtils.getSSLSocketFactory(connectTimeout));
            HttpsURLConnection.setDefaultHostnameVerifier(HostNameVerifier.getInstance());
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public HttpURLConnection openConnection(String url) throws IOException {
        // Returns the connection configured but not yet connected.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return connection;
    }

    static {
        // Runs at class initialization and turns off automatic redirect following for HTTP
        // connections created afterwards.
        HttpsURLConnection.setFollowRedirects(false);
    }
}
