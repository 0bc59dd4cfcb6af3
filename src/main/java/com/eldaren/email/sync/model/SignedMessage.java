/*
 * Extends Signed with the message's summaries, the signer as a Recipient, and a SignatureError
 * that names why signature handling failed.
 */
package com.eldaren.email.sync.model;

import java.util.Collection;

public interface SignedMessage extends Signed{
    /**
     * These are the reasons getSignatureError can report.
     */
    enum SignatureError {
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

    Collection<? extends EmailSummary> getSummaries();
    Recipient getSignatureRecipient();
    SignatureError getSignatureError();
}
