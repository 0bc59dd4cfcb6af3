/*
 * The default TransportFactory, which returns a new, still unconnected SocketTransport for the
 * given settings.
 */
package com.eldaren.email.platform.net;

import com.eldaren.email.d.protocol.MailConnection;

public class SocketTransportFactory implements TransportFactory {

    @Override
    public MailConnection createTransport(String host, int port, boolean ssl, String protocol) {
        return new SocketTransport(host, port, ssl, protocol);
    }
}
