/*
 * Exposes a signed item's X509 certificates and its valid and verified flags.
 */
package com.eldaren.email.sync.model;

import java.security.cert.X509Certificate;

public interface Signed {
    X509Certificate[] getCertificates();
    boolean isValid();

    boolean isVerified();
}
