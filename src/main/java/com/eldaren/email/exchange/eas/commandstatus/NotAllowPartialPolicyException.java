/*
 * Status exception subtype that keeps the code passed to its constructor.
 */
package com.eldaren.email.exchange.eas.commandstatus;

public class NotAllowPartialPolicyException extends CommandStatusException {

    public NotAllowPartialPolicyException(final int status){
        super(status);
    }
}
