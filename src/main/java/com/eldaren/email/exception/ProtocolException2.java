/*
 * BaseMailException subtype with message-only and message-plus-cause constructors.
 */
package com.eldaren.email.exception;

public class ProtocolException2 extends BaseMailException {
    public ProtocolException2(String msg) {
        super(msg);
    }

    public ProtocolException2(String msg, Throwable e) {
        super(msg, e);
    }
}
