package com.eldaren.email.security;

import android.net.SSLCertificateSocketFactory;

import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.platform.security.DualTrustManager;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLUtils {
    private static SSLCertificateSocketFactory sslSocketFactory;
    private static SSLUtils$SavingTrustManager savingTrustManager;

    public static synchronized SSLCertificateSocketFactory getSSLSocketFactory(int timeout){
        if(sslSocketFactory == null){
            sslSocketFactory = (SSLCertificateSocketFactory)SSLCertificateSocketFactory.getDefault(timeout,null);
            X509TrustManager[] managers = DualTrustManager.create(AppKeyStoreManager.getInstance().getKeyStore());
            savingTrustManager = new SSLUtils$SavingTrustManager(managers[0]);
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

    public synchronized static SSLUtils$CertificateKeeper getCertificateKeeper(){
        if(savingTrustManager == null)
            throw new IllegalStateException("Must call getSSLSocketFactory before get Certificate Keeper");
        return savingTrustManager;
    }
}
