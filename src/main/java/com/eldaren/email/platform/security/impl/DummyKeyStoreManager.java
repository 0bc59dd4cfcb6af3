/*
 * IKeyStoreManager stub that answers false to both questions, so every certificate chain fails
 * verification and no fingerprint is reported as known.
 */
package com.eldaren.email.platform.security.impl;

import com.eldaren.email.platform.security.IKeyStoreManager;

import java.security.cert.X509Certificate;
import java.util.List;

public class DummyKeyStoreManager implements IKeyStoreManager {
	@Override
	public boolean verifyCertificates(List<X509Certificate> x509Certificates,
			String hostname) {
		return false;
	}

	@Override
	public boolean hasCertificate(String fingerprint) {
		return false;
	}
}
