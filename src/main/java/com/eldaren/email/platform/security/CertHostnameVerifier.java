/*
 * Accepts a TLS host name if the platform's default verifier accepts it. Otherwise it asks the app
 * key store whether it trusts that host for the peer's certificates. A shared instance is built
 * when the class loads and is returned by getInstance.
 */
package com.eldaren.email.platform.security;

import com.eldaren.email.log.Logger2;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class CertHostnameVerifier implements HostnameVerifier {
  private static final HostnameVerifier instance = new CertHostnameVerifier();
  private final HostnameVerifier defaultVerifier;

  public CertHostnameVerifier() {
    // The default verifier is captured once, so a later change to HttpsURLConnection's default
    // does not reach existing instances.
    defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
  }

  @Override
  public boolean verify(String host, SSLSession sslSession) {
    boolean result = false;
    if (defaultVerifier.verify(host, sslSession)) {
      result = true;
    } else {
      // getPeerCertificates throws when the peer was not authenticated; that case is logged and
      // the host is rejected.
      try {
        result = AppKeyStoreManager.getInstance().isTrustedHost(
            sslSession.getPeerCertificates(), host);
      } catch (SSLPeerUnverifiedException e) {
        Logger2.error(Logger2.LogCategory.HTTP, "Fail to verify host name");
      }
    }
    return result;
  }

  public static HostnameVerifier getInstance(){
    return instance;
  }
}
