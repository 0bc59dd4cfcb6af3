/*
 * Holds one process-wide ConnectionFactory behind a lazily created singleton. The first setFactory
 * call fixes the factory; later calls are ignored, including calls made after getInstance has
 * already installed a default HttpConnectionFactory. Both static methods lock the class, so
 * concurrent first use yields a single instance.
 */
package com.eldaren.email.platform.net;

import java.net.MalformedURLException;


public class HttpConnectionProvider {
    
    private static HttpConnectionProvider instance;
    private ConnectionFactory factory;
    
    private HttpConnectionProvider(ConnectionFactory factory) {
        this.factory = factory;
    }
    
    public static synchronized void setFactory(ConnectionFactory factory) {
        if (instance == null) {
            instance = new HttpConnectionProvider(factory);
        }
    }
    
    public static synchronized HttpConnectionProvider getInstance() {
        if (instance == null) {
            // This call is reentrant: setFactory takes the same class lock that is already held
            // here.
            setFactory(new HttpConnectionFactory());
        }
        return instance;
    }
    
    public HttpConnection openConnection(String urlStr, String protocol) throws MalformedURLException{
        return factory.openConnection(urlStr, protocol);
    }
}
