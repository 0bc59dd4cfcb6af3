package com.eldaren.email.imap;

/**
 * Receives one result of type P per call to onResult.
 */
public interface CommandCallback<P> {
    void onResult(P param);
}
