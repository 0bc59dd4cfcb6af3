/*
 * Creates the IHttpClient for a URL, so the HTTP layer can be swapped.
 */
package com.eldaren.email.platform.connection;

import java.net.MalformedURLException;

public interface IHttpUrlConnectionFactory {
  IHttpClient createConnection(String url) throws MalformedURLException;
}
