/*
 * Builds one shared SSL socket factory whose trust manager records the last server chain it
 * checked, and exposes that recorder as a CertificateKeeper. getSSLSocketFactory must run before
 * getCertificateKeeper, while getTrustManager calls it itself with a 30000 ms timeout when needed.
 */
package com.eldaren.email.security;

import android.net.SSLCertificateSocketFactory;

import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.platform.security.DualTrustManager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLUtils {
    private static SSLCertificateSocketFactory sslSocketFactory;
    private static SavingTrustManager savingTrustManager;

    /**
     * The factory is built once, so timeout takes effect only on the first call. Trust decisions
     * go to the first manager that DualTrustManager.create returns for the app key store, wrapped
     * so that chains are recorded.
     */
    public static synchronized SSLCertificateSocketFactory getSSLSocketFactory(int timeout){
        if(sslSocketFactory == null){
            sslSocketFactory = (SSLCertificateSocketFactory)SSLCertificateSocketFactory.getDefault(timeout,null);
            X509TrustManager[] managers = DualTrustManager.create(AppKeyStoreManager.getInstance().getKeyStore());
            savingTrustManager = new SavingTrustManager(managers[0]);
            sslSocketFactory.setTrustManagers(new TrustManager[]{savingTrustManager});
        }

        return sslSocketFactory;
    }

    public synchronized static X509TrustManager getTrustManager(){
        if(savingTrustManager == null){
            getSSLSocketFactory(30000);
        }
        return savingTrustManager;
    }

    /**
     * Throws IllegalStateException when no factory has been built yet, rather than returning null.
     */
    public synchronized static CertificateKeeper getCertificateKeeper(){
        if(savingTrustManager == null)
            throw new IllegalStateException("Must call getSSLSocketFactory before get Certificate Keeper");
        return savingTrustManager;
    }

    public interface CertificateKeeper{
        X509Certificate[] getCertificates();
    }

    static class SavingTrustManager implements CertificateKeeper,X509TrustManager {

        private final X509TrustManager delegate;
        /**
         * Overwritten on every server check, so it holds the chain of the most recent handshake on
         * any socket from the shared factory.
         */
        private X509Certificate[] lastCertificateChain;

        SavingTrustManager(X509TrustManager trustManager){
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
            // Recorded before delegating, so a chain the delegate rejects can still be read
            // through getCertificates.
            this.lastCertificateChain = chain;
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getCertificates() {
            return lastCertificateChain;
        }

    }
}
