/*
 * Wraps an X509 certificate array in a Serializable holder, storing and returning the same array
 * reference without copying.
 */
package com.eldaren.email.utils.common;

import java.io.Serializable;
import java.security.cert.X509Certificate;

public class X509Certificates implements Serializable {
    X509Certificate[] certificates;

    public X509Certificates(X509Certificate[] certificates) {
        this.certificates = certificates;
    }

    public X509Certificate[] getCertificates() {
        return certificates;
    }
}
