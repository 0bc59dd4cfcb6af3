/*
 * Command status exception that passes its status code unchanged to CommandStatusException.
 */
package com.eldaren.email.exchange.eas.commandstatus;

public class AccessDeniedException extends CommandStatusException {
    public AccessDeniedException(final int status) {
        super(status);
    }
}
