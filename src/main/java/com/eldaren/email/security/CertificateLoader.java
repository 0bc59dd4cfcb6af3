/*
 * Holds a trust manager wrapper that records each server certificate chain it is asked to check
 * and passes the check on to another X509TrustManager; it supports server checks only.
 */
package com.eldaren.email.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

public class CertificateLoader {
    /**
     * Ten seconds expressed in milliseconds: 10000.
     */
    private static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(10);

    public static class HostPort {
    }

    static class SavingTrustManager implements X509TrustManager {

        private X509TrustManager delegate;
        private X509Certificate[] lastCertificateChain;

        SavingTrustManager(X509TrustManager delegate) {
            this.delegate = delegate;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Saved before delegating, so the chain stays recorded even when the delegate rejects
            // it with a CertificateException.
            this.lastCertificateChain = chain;
            delegate.checkServerTrusted(chain, authType);
        }

    }
}
