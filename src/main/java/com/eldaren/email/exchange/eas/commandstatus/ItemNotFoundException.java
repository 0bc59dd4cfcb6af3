/*
 * Status exception subtype that forwards the given code to its parent.
 */
package com.eldaren.email.exchange.eas.commandstatus;

public class ItemNotFoundException extends CommandStatusException {
    public ItemNotFoundException(int status) {
        super(status);
    }
}
