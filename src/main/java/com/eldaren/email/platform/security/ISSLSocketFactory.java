/*
 * Trust-check contract: list accepted issuers, and reject a server chain by throwing
 * CertificateException.
 */
package com.eldaren.email.platform.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface ISSLSocketFactory {

    X509Certificate[] getAcceptedIssuers();

    void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException;

}
