/*
 * Subtype of ProvisionNeededException, caught by any handler for that parent.
 */
package com.eldaren.email.exchange.eas.commandstatus;

public class ProvisionRequiredException extends ProvisionNeededException {
    public ProvisionRequiredException(final int status) {
        super(status);
    }
}
