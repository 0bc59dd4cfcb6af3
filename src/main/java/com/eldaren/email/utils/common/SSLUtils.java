/*
 * Builds one shared SSL socket factory whose trust decisions go through a wrapper that records
 * each server certificate chain before passing it to the app's trust manager. The factory is
 * created on the first getSocketFactory call, and the certificate keeper becomes available only
 * after that call.
 */
package com.eldaren.email.utils.common;

import android.net.SSLCertificateSocketFactory;

import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.platform.security.DualTrustManager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLUtils {

    private static SSLCertificateSocketFactory socketFactory;
    private static SavingTrustManager savingTrustManager;

    /**
     * Only the first call's handshakeTimeoutMillis takes effect; later calls return the cached
     * factory and ignore their argument.
     */
    public static synchronized SSLCertificateSocketFactory getSocketFactory(int handshakeTimeoutMillis) {
        if (socketFactory == null) {
            socketFactory = (SSLCertificateSocketFactory)SSLCertificateSocketFactory.getDefault(handshakeTimeoutMillis, null);
            X509TrustManager[] trustManagers = DualTrustManager.create(AppKeyStoreManager.getInstance().getKeyStore());
            // Only the first trust manager returned by DualTrustManager.create is wrapped; any
            // others are not consulted.
            savingTrustManager = new SavingTrustManager(trustManagers[0]);
            socketFactory.setTrustManagers(new TrustManager[] { savingTrustManager });
        }

        return socketFactory;
    }

    public static synchronized CertificateKeeper getCertificateKeeper() {
        if (savingTrustManager == null) {
            throw new IllegalStateException("Must call getSSLSocketFactory before get Certificate Keeper");
        }

        return savingTrustManager;
    }

    public interface CertificateKeeper {
        public X509Certificate[] getCertificates();
    }

    private static class SavingTrustManager implements CertificateKeeper, X509TrustManager {
        private final X509TrustManager delegate;
        /**
         * Holds the chain from the most recent server check on any connection made through the
         * shared factory.
         */
        private X509Certificate[] serverCertificates;

        SavingTrustManager(X509TrustManager delegate) {
            this.delegate = delegate;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
            // The chain is stored before delegating, so it stays available even when the delegate
            // rejects it with a CertificateException.
            this.serverCertificates = chain;
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            throw new UnsupportedOperationException();
        }

        @Override
        public X509Certificate[] getCertificates() {
            return serverCertificates;
        }
    }
}
