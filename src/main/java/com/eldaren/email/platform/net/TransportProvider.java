/*
 * A process-wide holder for the TransportFactory that creates mail connections. The first
 * setFactory call wins and later ones are ignored; getInstance falls back to
 * SocketTransportFactory if none was set. Both static methods synchronize on the class, so
 * concurrent first use creates one instance.
 */
package com.eldaren.email.platform.net;

import com.eldaren.email.d.protocol.MailConnection;

public class TransportProvider {
    private static TransportProvider instance;
    private TransportFactory factory;
    
    private TransportProvider(TransportFactory factory) {
        this.factory = factory;
    }
    
    public static synchronized void setFactory(TransportFactory factory) {
        if (instance == null) {
            instance = new TransportProvider(factory);
        }
    }
    
    public static synchronized TransportProvider getInstance() {
        if (instance == null) {
            // This call is reentrant under the class lock that is already held here.
            setFactory(new SocketTransportFactory());
        }
        return instance;
    }
    
    public MailConnection createTransport(String host, int port, boolean sslSecured, String protocol) {
        return factory.createTransport(host, port, sslSecured, protocol);
    }
}
