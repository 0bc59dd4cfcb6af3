/*
 * Abstracts creation of HttpConnection objects so HttpConnectionProvider can swap implementations.
 */
package com.eldaren.email.platform.net;

import java.net.MalformedURLException;

public interface ConnectionFactory {

    public HttpConnection openConnection(String urlStr, String protocol)
            throws MalformedURLException;

}
