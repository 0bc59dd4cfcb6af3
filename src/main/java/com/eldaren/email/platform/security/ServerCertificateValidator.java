/*
 * Validates a server's chain for a host, signalling rejection by throwing CertificateException. It
 * also reports trust events as a status paired with certificates.
 */
package com.eldaren.email.platform.security;

import com.eldaren.email.codec.Pair2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface ServerCertificateValidator {
  void validate(X509Certificate[] certificates, String host) throws CertificateException;
  Pair2<SecurityFacade.TrustStatus, X509Certificate[]> getTrustEvents();
}
