/*
 * Checked exception that carries a ResolveSmimeResult code naming which step of reading an S/MIME
 * message failed, optionally with the underlying cause.
 */
package com.eldaren.email.smime;

public class ParseSmimeException extends Exception {
    private ParseSmimeException.ResolveSmimeResult result;

    public ParseSmimeException(ParseSmimeException.ResolveSmimeResult result, Throwable cause) {
        super(cause);
        this.result = result;
    }

    public ParseSmimeException(ParseSmimeException.ResolveSmimeResult result) {
        this.result = result;
    }

    public ParseSmimeException.ResolveSmimeResult getResult() {
        return this.result;
    }

    /**
     * SmimeStreamParser reports FILE_BREAKDOWN for unreadable input, FETCH_CERT_FAILED,
     * CERT_INVALID, CERT_NOT_FOUND_IN_SIGNED_MESSAGE, FETCH_CONTENT_FAILED, NO_PROPER_ID when no
     * identity decrypts, and OPAQUE_SIGNED_HAS_NO_CONTENT.
     */
    public enum ResolveSmimeResult {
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
        OPAQUE_SIGNED_HAS_NO_CONTENT;

    }
}
