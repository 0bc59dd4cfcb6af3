/*
 * BaseMailException subtype whose only constructor needs both a message and a cause.
 */
package com.eldaren.email.exception;

public class RemoteException2 extends BaseMailException {
    public RemoteException2(String msg, Throwable e) {
        super(msg, e);
    }
}
