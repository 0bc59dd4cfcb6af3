package com.eldaren.email.protocol.mail;

/**
 * Carries the dealer so a catcher can inspect its reader state.
 */
public class RfcLineDealer$NoBoundaryException extends Exception {
    final RfcLineDealer dealer;

    public RfcLineDealer$NoBoundaryException(RfcLineDealer dealer) {
        super();
        this.dealer = dealer;
    }
}
