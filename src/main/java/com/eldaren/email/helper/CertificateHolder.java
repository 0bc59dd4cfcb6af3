/*
 * Holds an X509Certificate array in a Serializable object. The array is stored and returned as
 * given, with no copying.
 */
package com.eldaren.email.helper;

import java.io.Serializable;
import java.security.cert.X509Certificate;

public class CertificateHolder implements Serializable {
   X509Certificate[] certificates;

   public CertificateHolder(X509Certificate[] certs) {
      this.certificates = certs;
   }

   public X509Certificate[] getCertificates() {
      return this.certificates;
   }
}
