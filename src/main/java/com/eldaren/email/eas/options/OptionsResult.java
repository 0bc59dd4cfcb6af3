/*
 * Holds the raw protocol versions and protocol commands header values exactly as read, unparsed,
 * in final fields with no setters.
 */
package com.eldaren.email.eas.options;

public class OptionsResult {
    private final String protocolVersions;
    private final String protocolCommands;

    public OptionsResult(String protocolVersions, String protocolCommands) {
        this.protocolVersions = protocolVersions;
        this.protocolCommands = protocolCommands;
    }

    public String getProtocolCommands() {
        return protocolCommands;
    }

    public String getProtocolVersions() {
        return protocolVersions;
    }
}
