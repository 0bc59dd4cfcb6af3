package com.eldaren.email.api.model;

/**
 * What a server check found: the result code and the server's protocol version and command
 * set, whether it supports IDLE, and the largest message it accepts.
 */
public class ValidateResult {
    public ValidateResultCode resultCode = ValidateResultCode.UNKNOWN;
    public String protocolVersion;
    public String protocolCommand;
    public boolean idle;
    public int maxSendSize;

    @Override
    public String toString() {
        return "ValidateResult{resultCode=" + resultCode + ", protocolVersion=" + protocolVersion
                + ", protocolCommand=" + protocolCommand + ", idle=" + idle
                + ", maxSendSize=" + maxSendSize + "}";
    }
}
