/*
 * Verifies TLS host names: a host that the platform default verifier rejects is still accepted if
 * AppKeyStoreManager.isTrustedHost accepts it for the session's peer certificates. getInstance
 * returns one shared instance.
 */
package com.eldaren.email.security;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class HostNameVerifier implements HostnameVerifier{
    /**
     * Consulted first; the app's own trust rules serve only as a fallback.
     */
    private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    private static final HostnameVerifier INSTANCE = new HostNameVerifier();

    @Override
    public boolean verify(final String host,final SSLSession session){
        boolean validHost = false;
        if(defaultVerifier.verify(host, session)){
            validHost = true;
        }else{
            try {
                // If the peer is unverified, the exception is logged and the host is rejected.
                validHost = AppKeyStoreManager.isTrustedHost(session.getPeerCertificates(), host);
            } catch (SSLPeerUnverifiedException e) {
                LogUtils.d(LogUtils.LogCategory.HTTP,"Fail to verify host name");
            }
        }

        return validHost;
    }

    public static HostnameVerifier getInstance(){
        return INSTANCE;
    }
}
