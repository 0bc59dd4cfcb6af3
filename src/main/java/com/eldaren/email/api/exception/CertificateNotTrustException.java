/*
 * Classifies a certificate trust failure for a host into a numeric reason code, keeping the
 * rejected certificate chain for callers. The constructor first marks a host mismatch if asked,
 * then walks the cause chain to its deepest throwable. It picks expired, not-yet-valid or unknown
 * from that throwable's type, logging the latter two. getReasonCode exposes the result as 0 to 4.
 */
package com.eldaren.email.api.exception;

import com.eldaren.email.log.LogUtils;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public class CertificateNotTrustException extends CertificationException {

    public static enum ExceptionReason{
        NO_EXCEPTION(0),
        EXCEPTION_REASON_SERVER_MISMATCH(1),
        EXCEPTION_REASON_CERTIFICATE_EXPIRED(2),
        EXCEPTION_REASON_NOT_YET_VALID(3),
        EXCEPTION_REASON_UNKOWN_TYPE(4);

        private int code = 0;

        private ExceptionReason(int code) {
            this.code = code;
        }

        public int getCode(){
            return code;
        }

        /**
         * Linear scan over the constants; a code with no match falls back to NO_EXCEPTION, so
         * fromCode(9) and fromCode(0) both give NO_EXCEPTION.
         */
        public static ExceptionReason fromCode(int code) {
            ExceptionReason[] values = ExceptionReason.values();
            for(ExceptionReason value : values) {
                if (value.getCode() == code) {
                    return value;
                }
            }
            return ExceptionReason.NO_EXCEPTION;
        }
    }

    private final String host;
    private final X509Certificate[] certificates;
    private ExceptionReason reason = ExceptionReason.NO_EXCEPTION;

    public CertificateNotTrustException(final String host, final X509Certificate[] certificates,
            Throwable e) {
        this(host, certificates, false, e);
    }

    /**
     * Any non-null e yields a non-null root, so the cause classification below replaces the
     * mismatch reason; the mismatch reason survives only when e is null.
     */
    public CertificateNotTrustException(final String host, final X509Certificate[] certificates,
            boolean isMismatch, Throwable e) {
        super(e);
        this.host = host;
        this.certificates = certificates;
        reason = ExceptionReason.NO_EXCEPTION;

        if (isMismatch) {
            reason = ExceptionReason.EXCEPTION_REASON_SERVER_MISMATCH;
        }

        // Example: an exception wrapping a CertificateExpiredException has that expired exception
        // as its root, giving reason code 2; a root with no certificate-date type gives code 4.
        Throwable root = findRootCause(e);
        if (root != null) {

            if (root instanceof CertificateExpiredException) {
                reason = ExceptionReason.EXCEPTION_REASON_CERTIFICATE_EXPIRED;
            } else if (root instanceof CertificateNotYetValidException) {
                reason = ExceptionReason.EXCEPTION_REASON_NOT_YET_VALID;
                LogUtils.e("CertificateNotTrustException", "exception certificate not yet valid", root);
            } else {
                reason = ExceptionReason.EXCEPTION_REASON_UNKOWN_TYPE;
                LogUtils.e("CertificateNotTrustException", "Unknown exception", root);
            }

        }
    }

    /**
     * Follows getCause to the deepest link; returns e itself when it has no cause, and null only
     * when e is null.
     */
    private Throwable findRootCause(Throwable e) {
        Throwable ret = null;
        if (e != null) {
            Throwable cause = e.getCause();
            ret = e;
            while (cause != null) {
                ret = cause;
                cause = cause.getCause();
            }
        }
        return ret;
    }

    public String getHost() {
        return host;
    }

    public X509Certificate[] getCertificates() {
        return certificates;
    }

    public int getReasonCode() {
        return reason.getCode();
    }

}
