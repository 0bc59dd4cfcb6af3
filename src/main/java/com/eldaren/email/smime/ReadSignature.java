/*
 * Read-only view of a message's signature state: whether it is signed, whether it verified, and
 * its signer certificates.
 */
package com.eldaren.email.smime;

import java.security.cert.X509Certificate;

public interface ReadSignature {
    boolean isSigned();

    boolean isVerified();

    X509Certificate[] getCertificates();
}
