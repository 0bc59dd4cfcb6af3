/*
 * Registers a listener with AppKeyStoreManager when built, and each change notification rebuilds
 * the keystore-backed manager from the same KeyStore object. A chain rejected by both managers is
 * still accepted when its first certificate is in the keystore, expired or not; otherwise it is
 * thrown with NOT_TRUSTED recorded. getAcceptedIssuers reports only the default manager's issuers.
 */
package com.eldaren.email.platform.security;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.log.Logger2;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 先用系统默认的信任管理器校验证书，失败后再用应用KeyStore校验，并记录当前线程的校验结果
 */
public class DualTrustManager implements X509TrustManager {
    private static final String TAG = "DualTrustManager";

    private final KeyStore keyStore;
    private X509TrustManager defaultTrustManager;
    private X509TrustManager appTrustManager;
    /**
     * Per thread, so concurrent handshakes do not overwrite each other's outcome.
     */
    private ThreadLocal<Pair2<SecurityFacade.TrustStatus, X509Certificate[]>> lastResult = new ThreadLocal<>();
    /**
     * Held in a field because AppKeyStoreManager keeps listeners only weakly; this strong
     * reference keeps the listener alive as long as this manager.
     */
    private CertificateVerifier.CertificateListener listener = new CertificateVerifier.CertificateListener() {
        @Override
        public void onCertificate(String alias) {
            reloadAppTrustManager();
        }
    };

    private DualTrustManager(KeyStore keyStore) {
        this.keyStore = keyStore;
        AppKeyStoreManager.addListener(listener);
        reloadAppTrustManager();
        // A null keystore makes the factory use the platform's default trust anchors.
        defaultTrustManager = getTrustManager(null);
    }

    private void reloadAppTrustManager() {
        appTrustManager = getTrustManager(keyStore);
    }

    public static X509TrustManager[] create(KeyStore keyStore) {
        return new X509TrustManager[]{new DualTrustManager(keyStore)};
    }

    /**
     * Returns the first X509TrustManager the "X509" factory yields, or null if none is found or
     * setup fails.
     */
    private X509TrustManager getTrustManager(KeyStore keyStore) {
        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance("X509");
            trustManagerFactory.init(keyStore);
            final TrustManager[] trustManagers = trustManagerFactory
                    .getTrustManagers();
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (Exception e) {
            Logger2.debug(TAG, "getTrustManager(" + keyStore + ")", e);
        }
        return null;
    }

    private boolean isInKeyStore(X509Certificate cert) {
        boolean isInKeyStore = false;
        try {
            if (keyStore.getCertificateAlias(cert) != null) {
                isInKeyStore = true;
            }
        } catch (KeyStoreException e) {
            Logger2.error(TAG, e, e.getMessage());
        }

        return isInKeyStore;
    }

    /**
     * Walks the cause chain, so an expiry wrapped inside another CertificateException still
     * counts.
     */
    private boolean isCausedByExpired(Throwable e) {
        boolean isExpired;
        for (isExpired = false; !isExpired && e != null; e = e.getCause()) {
            if (e instanceof CertificateExpiredException) {
                isExpired = true;
            }
        }

        return isExpired;
    }

    /**
     * The default manager goes first; a null default manager is treated as a rejection, so the app
     * manager decides. Only when both throw does membership of chain[0] in the keystore settle the
     * outcome.
     */
    private void checkCertTrusted(X509Certificate[] cert, String authType, boolean isServer) throws CertificateException {
        SecurityFacade.TrustStatus trusted = SecurityFacade.TrustStatus.UNKNOWN;
        try {
            if (defaultTrustManager == null) {
                Logger2.debug(TAG, "Default trust manager is null");
                throw new CertificateException();
            }

            if (isServer) {
                defaultTrustManager.checkServerTrusted(cert, authType);
            } else {
                defaultTrustManager.checkClientTrusted(cert, authType);
            }

            trusted = SecurityFacade.TrustStatus.TRUSTED;
            return;
        } catch (CertificateException e) {
            try {
                if (isServer) {
                    appTrustManager.checkServerTrusted(cert, authType);
                } else {
                    appTrustManager.checkClientTrusted(cert, authType);
                }

                trusted = SecurityFacade.TrustStatus.TRUSTED;
                return;
            } catch (CertificateException e2) {
                // An expired certificate is accepted only if the exact certificate is already
                // stored.
                if (isCausedByExpired(e2) && isInKeyStore(cert[0])) {
                    Logger2.debug(TAG, "checkCertTrusted: accepting expired certificate from keystore");
                    trusted = SecurityFacade.TrustStatus.TRUSTED;
                    return;
                }

                if (!isInKeyStore(cert[0])) {
                    trusted = SecurityFacade.TrustStatus.NOT_TRUSTED;
                    throw e2;
                }

                // Any other rejection is also overridden when chain[0] is stored, e.g. a stored
                // self-signed server certificate.
                Logger2.debug(TAG, "checkCertTrusted: accepting cert already stored in keystore");
                trusted = SecurityFacade.TrustStatus.TRUSTED;
            }
        } finally {
            // Runs on every exit, including a thrown exception. The status stays UNKNOWN if
            // something other than a CertificateException escapes.
            lastResult.set(new Pair2<>(trusted, cert));
        }
    }

    public Pair2<SecurityFacade.TrustStatus, X509Certificate[]> getLastResult() {
        return lastResult.get();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkCertTrusted(chain, authType, false);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkCertTrusted(chain, authType, true);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }
}
