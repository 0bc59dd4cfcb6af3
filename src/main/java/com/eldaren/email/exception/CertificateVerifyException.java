/*
 * Records a certificate check failure for a server, keeping the server name, the certificate chain
 * and a numeric reason. The constructor picks the reason first from a mismatch flag and then from
 * the innermost cause of the wrapped throwable. Callers read it as an int through getReasonCode,
 * and fromCode turns such an int back into the enum.
 */
package com.eldaren.email.exception;

import com.eldaren.email.log.Logger2;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public class CertificateVerifyException extends MailException {
    public enum CertificateFailure {
        NO_EXCEPTION(0),
        EXCEPTION_REASON_SERVER_MISMATCH(1),
        EXCEPTION_REASON_CERTIFICATE_EXPIRED(2),
        EXCEPTION_REASON_NOT_YET_VALID(3),
        EXCEPTION_REASON_UNKOWN_TYPE(4);

        private int code = 0;

        private CertificateFailure(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search over the values, so fromCode(2) gives
         * EXCEPTION_REASON_CERTIFICATE_EXPIRED, while a code with no match, such as 9, falls back
         * to NO_EXCEPTION just like 0.
         */
        public static CertificateFailure fromCode(int code) {
            for (CertificateFailure failure : CertificateFailure.values()) {
                if (failure.getCode() == code) {
                    return failure;
                }
            }
            return CertificateFailure.NO_EXCEPTION;
        }
    }

    private CertificateFailure reason = CertificateFailure.NO_EXCEPTION;
    private final String serverName;
    private final X509Certificate[] certificates;

    public CertificateVerifyException(String serverName, X509Certificate[] certificates,
            boolean isServerMismatch, Throwable e) {
        super(e);
        this.serverName = serverName;
        this.certificates = certificates;
        reason = CertificateFailure.NO_EXCEPTION;
        if (isServerMismatch) {
            reason = CertificateFailure.EXCEPTION_REASON_SERVER_MISMATCH;
        }
        // When e is not null, one of the three branches below always runs and replaces the reason,
        // so the mismatch reason set above is kept only when e is null.
        Throwable exception = findRootCause(e);
        if (exception != null) {
            if (exception instanceof CertificateExpiredException) {
                reason = CertificateFailure.EXCEPTION_REASON_CERTIFICATE_EXPIRED;
            } else if (exception instanceof CertificateNotYetValidException) {
                reason = CertificateFailure.EXCEPTION_REASON_NOT_YET_VALID;
                // Only the not-yet-valid and unknown cases log the cause; an expired certificate
                // is recorded silently.
                Logger2.d("CertificateNotTrustException", "exception certificate not yet valid", exception);

            } else {
                reason = CertificateFailure.EXCEPTION_REASON_UNKOWN_TYPE;
                Logger2.d("CertificateNotTrustException", "Unknown exception", exception);
            }
        }
    }

    public CertificateVerifyException(String serverName, X509Certificate[] certificates, Throwable e) {
        this(serverName, certificates, false, e);
    }

    /**
     * Follows getCause to the last link of the chain; returns e itself when it has no cause and
     * null when e is null.
     */
    private Throwable findRootCause(Throwable e) {
        Throwable cause = e;
        if (cause != null) {
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
        }
        return cause;
    }

    public String getServerName() {
        return serverName;
    }

    public X509Certificate[] getCertificates() {
        return certificates;
    }

    public int getReasonCode() {
        return reason.getCode();
    }
}
