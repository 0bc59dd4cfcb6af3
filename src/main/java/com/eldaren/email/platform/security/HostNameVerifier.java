/*
 * Checks a TLS host name with the platform default verifier and, only if that fails, asks
 * AppKeyStoreManager whether the peer certificates are trusted for that host; getInstance hands
 * out one shared instance.
 */
package com.eldaren.email.platform.security;

import com.eldaren.email.log.LogUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class HostNameVerifier implements HostnameVerifier{

	private static final HostnameVerifier INSTANCE = new HostNameVerifier();
	private final HostnameVerifier defaultVerifier;

	public HostNameVerifier() {
		// The default verifier is captured once here, so a default installed later through
		// HttpsURLConnection is not used by this instance.
		defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		boolean verified = false;
		if (defaultVerifier.verify(hostname, session)) {
			verified = true;
		} else {
			// A session without verified peer certificates is logged and the result stays false.
			try {
				verified = AppKeyStoreManager.getInstance().isTrustedHost(session.getPeerCertificates(), hostname);
			} catch (SSLPeerUnverifiedException e) {
				LogUtils.e(LogUtils.LogCategory.HTTP, "Fail to verify host name");
			}
		}
		return verified;
	}

	public static HostnameVerifier getInstance() {
		return INSTANCE;
	}
}
