/*
 * Contract for checking a host's certificate chain and asking whether a host is already trusted;
 * the listener receives a common name.
 */
package com.eldaren.email.platform.security;

import java.security.cert.X509Certificate;
import java.util.List;

public interface CertificateVerifier {

  interface CertificateListener {
    void onCertificate(String commonName);
  }

  boolean verifyChain(List<X509Certificate> certificates, String host);

  boolean isTrusted(String host);
}
