/*
 * Holds a 10-second connection timeout and a trust manager wrapper that captures a server's
 * certificate chain. SavingTrustManager stores each chain passed to checkServerTrusted and then
 * hands it to the wrapped X509TrustManager.
 */
package com.eldaren.email.platform.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

public class CertificateLoader {

   /**
    * The int cast holds exactly, since ten seconds is 10000 ms.
    */
   private static final int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(10);

   public static class HostPort {

   }

   /**
    * Records the server certificate chain before delegating the check.
    */
   private static class SavingTrustManager implements X509TrustManager {

      private X509TrustManager delegate;
      private X509Certificate[] lastChain;

      SavingTrustManager(X509TrustManager delegate) {
         this.delegate = delegate;
      }

      /**
       * Only server-side checks are supported, so asking for issuers or checking a client chain
       * throws UnsupportedOperationException.
       */
      @Override
      public X509Certificate[] getAcceptedIssuers() {
         throw new UnsupportedOperationException();
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String s) throws CertificateException {
         // Saved before delegating, so the chain stays readable even when the delegate rejects it
         // with CertificateException.
         lastChain = chain;
         delegate.checkServerTrusted(chain, s);
      }
   }
}
