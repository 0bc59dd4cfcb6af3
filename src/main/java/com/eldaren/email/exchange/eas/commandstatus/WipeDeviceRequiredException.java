/*
 * Subtype of ProvisionNeededException, caught by any handler for that parent.
 */
package com.eldaren.email.exchange.eas.commandstatus;

public class WipeDeviceRequiredException extends ProvisionNeededException {
    public WipeDeviceRequiredException(final int status) {
        super(status);
    }
}
