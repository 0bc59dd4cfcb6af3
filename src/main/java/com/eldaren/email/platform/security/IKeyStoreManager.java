/*
 * Contract for verifying CA certificates under a file name and asking whether a host has a
 * certificate, plus an update observer.
 */
package com.eldaren.email.platform.security;

import java.security.cert.X509Certificate;
import java.util.List;

public interface IKeyStoreManager {

	boolean verifyCertificates(List<X509Certificate> cas, String fileName);
	boolean hasCertificate(String hostname);

	interface KeyStoreUpdateObserver {

		void onKeyStoreUpdated(String hostname);
	}
}
