/*
 * Checked exception that pairs an S/MIME failure code with an optional cause, so a catcher can
 * branch on getResult instead of parsing the message.
 */
package com.eldaren.email.protocol.smime;

public class ParseSmimeException extends Exception {
    /**
     * Set only by the constructors and never checked, so it is null if a caller passes null.
     */
    private ResolveSmimeResult result;

    public ParseSmimeException(final ResolveSmimeResult result, final Throwable e) {
        super(e);
        this.result = result;
    }

    /**
     * Leaves the cause unset, for failures found without an underlying exception.
     */
    public ParseSmimeException(final ResolveSmimeResult result) {
        this.result = result;
    }

    public ResolveSmimeResult getResult() {
        return result;
    }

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
        OPAQUE_SIGNED_HAS_NO_CONTENT
    }
}
