package com.eldaren.email.exchange.eas.http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class CertificateLoader$SavingTrustManager implements X509TrustManager {
    private X509TrustManager delegate;
    private X509Certificate[] lastServerChain;

    CertificateLoader$SavingTrustManager() {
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
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The chain is recorded before delegating, so it is kept even when the delegate rejects it
        // with CertificateException.
        this.lastServerChain = chain;
        this.delegate.checkServerTrusted(chain, authType);
    }

}
