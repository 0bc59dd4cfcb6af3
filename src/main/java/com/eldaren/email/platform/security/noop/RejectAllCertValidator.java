/*
 * Certificate verification that refuses everything: verifyChain answers false for any chain and
 * host name, and isTrusted answers false for any fingerprint.
 */
package com.eldaren.email.platform.security.noop;

import com.eldaren.email.platform.security.CertificateVerifier;

import java.security.cert.X509Certificate;
import java.util.List;

public class RejectAllCertValidator implements CertificateVerifier {
    @Override
    public boolean verifyChain(List<X509Certificate> serverCertChain, String hostName) {
        return false;
    }

    @Override
    public boolean isTrusted(String fingerprint) {
        return false;
    }
}
