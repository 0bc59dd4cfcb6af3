/*
 * Adds per-connection TLS setup to the base wrapper. setSslSocketFactory installs the socket
 * factory that DefaultSSLSocketFactory provides for the given protocol name, but only when the
 * underlying connection is an HTTPS one.
 */
package com.eldaren.email.platform.net;

import java.net.MalformedURLException;

import javax.net.ssl.HttpsURLConnection;

import com.eldaren.email.platform.security.DefaultSSLSocketFactory;

public class HttpsConnection extends AbstractHttpConnection {

    public HttpsConnection(String urlStr, int connectionTimeout, int readTimeout)
            throws MalformedURLException {
        super(urlStr, connectionTimeout, readTimeout);
    }

    @Override
    public void setSslSocketFactory(String protocol) {
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection)connection).setSSLSocketFactory(DefaultSSLSocketFactory
                    .getInstance().getSocketFactoryForHost(protocol));
        }
    }
}
