/*
 * Event of type SERVER_DISABLED that pairs the affected account with the ServerDisabledException
 * raised for it.
 */
package com.eldaren.email.model.event;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.exception.ServerDisabledException;

public class ServerDisableEvent extends Event {
    public final IAccount account;
    public final ServerDisabledException exception;

    public ServerDisableEvent(IAccount account, ServerDisabledException exception) {
        super(Type.SERVER_DISABLED);
        this.account = account;
        this.exception = exception;
    }
}
