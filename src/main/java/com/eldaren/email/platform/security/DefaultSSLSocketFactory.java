/*
 * Hands out the TLS socket factories for mail connections, all checking peers with one
 * DualTrustManager built over the app keystore. The default factory has no client key, while
 * per-host factories add a KeyChainKeyManager and are cached by host name. When TlsSocketFactory
 * construction throws, the platform SSLCertificateSocketFactory with a 30-second handshake timeout
 * is used instead, with the same trust manager. AppKeyStoreManager.init must run before the first
 * getInstance, because the constructor fetches its keystore.
 */
package com.eldaren.email.platform.security;

import android.net.SSLCertificateSocketFactory;

import com.eldaren.email.exception.MailStateException;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.codec.Pair2;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class DefaultSSLSocketFactory implements ServerCertificateValidator {
    private SSLSocketFactory socketFactory;
    private X509TrustManager trustManager;
    private static DefaultSSLSocketFactory instance;
    /**
     * Keyed by the exact host string passed in; entries are never evicted, so each host keeps its
     * first factory for the process lifetime.
     */
    private HashMap<String, SSLSocketFactory> hostSocketFactories;

    synchronized public static DefaultSSLSocketFactory getInstance() {
        if (instance == null) {
            instance = new DefaultSSLSocketFactory();
        }
        return instance;
    }

    /**
     * Builds the trust manager once; later keystore changes reach it through its own listener, not
     * by rebuilding this object.
     */
    private DefaultSSLSocketFactory() {
        //server
        trustManager = DualTrustManager.create(AppKeyStoreManager.getInstance().getKeyStore())[0];

        //client
        try {
            socketFactory = new TlsSocketFactory(null, trustManager);
        } catch (Exception e) {
            Logger2.warn("DefaultSSLSocketFactory", e, e.getMessage());
            socketFactory = SSLCertificateSocketFactory.getDefault(30000, null);
            ((SSLCertificateSocketFactory) socketFactory).setTrustManagers(new TrustManager[]{trustManager});
        }

        hostSocketFactories = new HashMap<String, SSLSocketFactory>();
    }

    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    /**
     * An empty host gets the shared factory without a client certificate.
     */
    public SSLSocketFactory getSocketFactoryForHost(String host) {
        if (TextUtils2.isEmpty(host)) {
            return socketFactory;
        }
        return getCachedSocketFactory(host);
    }

    /**
     * Synchronized so two threads asking for the same new host do not both build and cache a
     * factory.
     */
    synchronized private SSLSocketFactory getCachedSocketFactory(String host) {
        SSLSocketFactory cachedFactory;
        if (hostSocketFactories.containsKey(host)) {
            cachedFactory = hostSocketFactories.get(host);
        } else {
            cachedFactory = createSocketFactory(host);
            hostSocketFactories.put(host, cachedFactory);
        }
        return cachedFactory;
    }

    private SSLSocketFactory createSocketFactory(String host) {
        KeyChainKeyManager keyManager = null;
        try {
            keyManager = KeyChainKeyManager.create(AppRuntime.getContext(), host);
        } catch (MailStateException e) {
            // No client certificate for this host: the connection goes without one.
        }
        SSLSocketFactory factory;
        try {
            factory = new TlsSocketFactory(keyManager, trustManager);
        } catch (Exception e) {
            // In this fallback the key manager array may hold null when the host has no client
            // certificate.
            factory = SSLCertificateSocketFactory.getDefault(30000, null);
            ((SSLCertificateSocketFactory) factory).setTrustManagers(new TrustManager[]{trustManager});
            ((SSLCertificateSocketFactory) factory).setKeyManagers(new KeyManager[]{keyManager});
        }
        return factory;
    }

    /**
     * The cast holds because trustManager only ever comes from DualTrustManager.create. The pair
     * returned belongs to the calling thread and is null if that thread never ran a check.
     */
    @Override
    public Pair2<SecurityFacade.TrustStatus, X509Certificate[]> getTrustEvents() {
        return ((DualTrustManager) trustManager).getLastResult();
    }

    /**
     * Runs the chain through the client-side check, default trust first and then the app keystore,
     * which also records the result for getTrustEvents on this thread.
     */
    @Override
    public void validate(X509Certificate[] certChain, String authType) throws CertificateException {
        if (trustManager == null) {
            throw new IllegalStateException("Must call getSSLSocketFactory before get Certificate Keeper");
        }

        trustManager.checkClientTrusted(certChain, authType);
    }
}
