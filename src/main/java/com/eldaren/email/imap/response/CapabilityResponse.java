/*
 * Wraps a list of capability names given at construction and reports itself as a CAPABILITY
 * response.
 */
package com.eldaren.email.imap.response;

import java.util.List;

/**
 * 特色：List of Atoms
 */
public class CapabilityResponse extends ImapResponse {

    private List<String> capabilities;

    public CapabilityResponse(List<String> capabilities) {
        super();
        // Keeps the caller's list reference, so later changes to that list show through
        // getCapabilities.
        this.capabilities = capabilities;
    }

    @Override
    public ResponseType getType() {
        return ResponseType.CAPABILITY;
    }

    public List<String> getCapabilities() {
        return capabilities;
    }
}
