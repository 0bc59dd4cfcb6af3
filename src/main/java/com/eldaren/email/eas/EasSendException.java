package com.eldaren.email.eas;

import com.eldaren.email.send.SendMailError;

/**
 * A message the Exchange server refused to send, with the kind of refusal (e.g. the send quota).
 */
public class EasSendException extends SendMailError {
    public EasSendException(String message, ErrorType errorType) {
        super(message, errorType, null);
    }
}
