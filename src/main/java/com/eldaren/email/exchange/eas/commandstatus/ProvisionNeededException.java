/*
 * Parent of the required and wipe exceptions, so one catch handles both.
 */
package com.eldaren.email.exchange.eas.commandstatus;

public class ProvisionNeededException extends CommandStatusException {
    public ProvisionNeededException(final int status) {
        super(status);
    }
}
