package com.eldaren.email.imap.exception;

/**
 * Signals a closed connection; readResponse throws it with closedLocally false on an untagged BYE.
 */
public class ImapConnectionClosedException extends ImapException {

    private boolean closedLocally;

    public ImapConnectionClosedException(boolean closedLocally, String message) {
        this(closedLocally, message, null);
    }

    public ImapConnectionClosedException(boolean closedLocally, String message, Throwable cause) {
        super(message, cause);
        this.closedLocally = closedLocally;
    }

    /**
     * Passes a null message and no cause to the full constructor.
     */
    public ImapConnectionClosedException(boolean closedLocally) {
        this(closedLocally, null);
    }
}
