/*
 * Checked exception outside the BaseMailException tree that carries a SignedMessage.SignatureError
 * reason, with or without an underlying cause.
 */
package com.eldaren.email.exception;

import com.eldaren.email.sync.model.SignedMessage;

public class ExchangeException extends Exception {
    private SignedMessage.SignatureError reason;

    public ExchangeException(SignedMessage.SignatureError reason, Throwable e) {
        super(e);
        this.reason = reason;
    }

    public ExchangeException(SignedMessage.SignatureError reason) {
        this.reason = reason;
    }

    public SignedMessage.SignatureError getReason() {
        return reason;
    }
}
