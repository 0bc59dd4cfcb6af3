package com.eldaren.email.api.model;

import java.security.cert.X509Certificate;

/**
 * S/MIME state of a message: how resolving its signature or encryption ended, and the
 * certificates found.
 */
public interface ISmime {
    ResolveSmimeResult getResolveResult();

    X509Certificate[] getCertificates();

    boolean isSignatureValid();

    boolean isEncryptionValid();

    /**
     * Why an S/MIME part could not be resolved, or RESOLING while that is still running.
     */
    enum ResolveSmimeResult {
        UNKNOWN,
        FETCH_CONTENT_FAILED,
        FETCH_CERT_FAILED,
        DIGEST_NOT_FOUND,
        FILE_BREAKDOWN,
        CERT_NOT_FOUND_IN_SIGNED_MESSAGE,
        CERT_INVALID,
        FILE_NOT_FOUND,
        NO_SIGNER,
        FILE_NOT_LOADED,
        RESOLING,
        NO_PROPER_ID,
        UNSUPPORTED_SMIME_TYPE,
        OPAQUE_SIGNED_HAS_NO_CONTENT
    }
}
