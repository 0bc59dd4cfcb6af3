/*
 * Serializable record of one connection attempt's outcome: its ConnectStatus, protocol version and
 * command, idle flag, maximum send size and any exception. The fields are public and written
 * directly.
 */
package com.eldaren.email.sync.model;

import java.io.Serializable;

public class ProtocolState implements Serializable {
    public ConnectStatus status;
    public String protocolVersion;
    public String protocolCommand;
    public boolean idle;
    public long maxSendSize;
    public Exception exception;

    public ConnectStatus getStatus() {
        return status;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        // Produces text such as ProtocolState [SUCCESS] >>> protocol version: ...; max send size:
        // 0; and appends the exception's class and message only when an exception is present. A
        // null status throws NullPointerException at status.name().
        StringBuilder builder = new StringBuilder(ProtocolState.class.getSimpleName());
        builder.append(" [").append(status.name()).append("] >>> ");
        builder.append("protocol version: ").append(protocolVersion).append("; ");
        builder.append("protocol command: ").append(protocolCommand).append("; ");
        builder.append("Idle: ").append(idle).append("; ");
        builder.append("max send size: ").append(maxSendSize).append("; ");
        if (exception != null) {
            builder.append("[").append(exception.getClass().getSimpleName()).append("] ")
                    .append(exception.getMessage());
        }
        return builder.toString();
    }
}
