/*
 * Implements server certificate validation with no effect: validate returns without checking
 * anything and never throws, and getTrustEvents returns null rather than a pair, so callers must
 * handle null.
 */
package com.eldaren.email.platform.security.noop;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.platform.security.ServerCertificateValidator;

import java.security.cert.X509Certificate;

public class NullCertificateStore implements ServerCertificateValidator {
    @Override
    public Pair2<SecurityFacade.TrustStatus, X509Certificate[]> getTrustEvents() {
        return null;
    }

    @Override
    public void validate(X509Certificate[] certs, String hostname) {

    }
}
