/*
 * Declares one abstract method that turns a URL string into an HttpURLConnection.
 */
package com.eldaren.email.exchange.eas;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract class HttpUrlConnectionFactory {

    public abstract HttpURLConnection openConnection(String url) throws IOException;
}
