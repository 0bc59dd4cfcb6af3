/*
 * Event of type CERTIFICATE_NOT_TRUST that carries the CertificateNotTrustException, so receivers
 * can inspect that exception.
 */
package com.eldaren.email.model.event;

import com.eldaren.email.api.exception.CertificateNotTrustException;

public class CertificateNotTrustEvent extends Event {
    public final CertificateNotTrustException exception;

    public CertificateNotTrustEvent(CertificateNotTrustException exception) {
        super(Type.CERTIFICATE_NOT_TRUST);
        this.exception = exception;
    }
}
