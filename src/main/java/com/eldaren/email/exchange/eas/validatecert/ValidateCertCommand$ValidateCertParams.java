/*
 * Holds the certificate chain for a certificate-validation request and hands it out as a list; the
 * constructor rejects an empty chain, and a null array fails on the length check.
 */
package com.eldaren.email.exchange.eas.validatecert;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

public class ValidateCertCommand$ValidateCertParams {
    X509Certificate[] certificates;
    public ValidateCertCommand$ValidateCertParams(X509Certificate[] certificates) {
        if(certificates.length == 0) {
            throw new IllegalArgumentException("certificate chain length : 0");
        }
        this.certificates = certificates;
    }

    /**
     * Returns a fixed-size list view backed by the stored array, so the list cannot grow or
     * shrink.
     */
    public List<X509Certificate> getCertificates() {
        return Arrays.asList(certificates);
    }
}
