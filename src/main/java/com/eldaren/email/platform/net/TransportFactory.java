/*
 * Creates MailConnection objects, letting TransportProvider swap implementations.
 */
package com.eldaren.email.platform.net;

import com.eldaren.email.d.protocol.MailConnection;

public interface TransportFactory {
    public MailConnection createTransport(String host, int port, boolean ssl, String protocol);
}
