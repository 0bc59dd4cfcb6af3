/*
 * Creates HttpClient connections with fixed timeouts and sets JVM-wide HttpsURLConnection
 * defaults. Redirects are disabled as soon as the class loads, while the TLS socket factory and
 * hostname verifier are installed only when init is called.
 */
package com.eldaren.email.platform.connection;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.security.DefaultSSLSocketFactory;
import com.eldaren.email.platform.security.HostNameVerifier;

import java.net.MalformedURLException;

import javax.net.ssl.HttpsURLConnection;

public class DefaultHttpUrlConnectionFactory implements IHttpUrlConnectionFactory{

  static {
    // setFollowRedirects is static, so this turns off redirect following for every
    // HttpURLConnection created later, not only for this factory's.
    HttpsURLConnection.setFollowRedirects(false);
  }
  public static void init() {
    configureSsl();
  }

  private static void configureSsl() {
    try {
      HttpsURLConnection.setDefaultSSLSocketFactory(
          DefaultSSLSocketFactory.getInstance().getSocketFactory());
      HttpsURLConnection.setDefaultHostnameVerifier(HostNameVerifier.getInstance());
    } catch (Exception e) {
      // Failures are only logged, so init never throws; if the verifier step fails, the socket
      // factory set just before stays installed.
      LogUtils.error("JadeMail", e, "Got errors while initializing SSLSocketFactory for "
          + "HttpURLConnection. " + e.getMessage());
    }
  }

  @Override
  public IHttpClient createConnection(String url) throws MalformedURLException {
    // 30 s connect timeout and 60 s read timeout, in milliseconds.
    return new HttpClient(url, 30000, 60000);
  }

}
