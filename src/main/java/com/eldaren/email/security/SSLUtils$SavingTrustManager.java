package com.eldaren.email.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class SSLUtils$SavingTrustManager implements SSLUtils$CertificateKeeper,X509TrustManager {

        private final X509TrustManager delegate;
        private X509Certificate[] lastCertificateChain;

        SSLUtils$SavingTrustManager(X509TrustManager trustManager){
            delegate = trustManager;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            this.lastCertificateChain = chain;
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getCertificates() {
            return lastCertificateChain;
        }

    }
