/*
 * Status exception subtype that forwards the given code to CommandStatusException.
 */
package com.eldaren.email.exchange.eas.commandstatus;

public class EasStaleFolderListException extends CommandStatusException {
    public EasStaleFolderListException(int status) {
        super(status);
    }
}
