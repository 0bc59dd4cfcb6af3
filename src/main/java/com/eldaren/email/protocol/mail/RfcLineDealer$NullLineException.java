package com.eldaren.email.protocol.mail;

/**
 * Thrown when the reader hits end of input. It carries the dealer whose state is then exhausted.
 */
public class RfcLineDealer$NullLineException extends Exception {
    final RfcLineDealer dealer;

    public RfcLineDealer$NullLineException(RfcLineDealer dealer) {
        super();
        this.dealer = dealer;
    }
}
