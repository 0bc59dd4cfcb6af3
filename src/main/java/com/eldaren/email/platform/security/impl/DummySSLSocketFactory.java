/*
 * ISSLSocketFactory stub that lists no accepted issuers, returning an empty array rather than
 * null; checkServerTrusted returns without throwing for any chain.
 */
package com.eldaren.email.platform.security.impl;

import com.eldaren.email.platform.security.ISSLSocketFactory;

import java.security.cert.X509Certificate;

public class DummySSLSocketFactory implements ISSLSocketFactory {
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		//to do nothing
	}
}
