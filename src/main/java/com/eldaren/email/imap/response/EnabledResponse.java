/*
 * Holds a list of enabled names that is set after construction, and reports the ENABLED type.
 */
package com.eldaren.email.imap.response;

import java.util.List;

/**
 * 特色：ENABLED
 */
public class EnabledResponse extends ImapResponse {
    private List<String> enabled;

    @Override
    public ResponseType getType() {
        return ResponseType.ENABLED;
    }

    public void setEnabled(List<String> enabled) {
        this.enabled = enabled;
    }
}
