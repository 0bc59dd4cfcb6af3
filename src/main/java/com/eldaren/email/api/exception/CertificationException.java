/*
 * Base class for certificate-related email failures, wrapping a cause with or without its own
 * message.
 */
package com.eldaren.email.api.exception;

public class CertificationException extends EmailException {

    public CertificationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificationException(Throwable cause) {
        super(cause);

    }
}
