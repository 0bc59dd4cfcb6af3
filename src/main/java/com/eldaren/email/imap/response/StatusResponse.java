/*
 * Holds a mailbox name and a map of named counters, and reports the STATUS type.
 */
package com.eldaren.email.imap.response;

import java.util.HashMap;
import java.util.Map;

public class StatusResponse extends ImapResponse {

    private String mailbox;
    private Map<String, Long> statusValues = new HashMap<String, Long>();

    @Override
    public ResponseType getType() {
        return ResponseType.STATUS;
    }

    public void addStatusValue(String key, long value) {
        // Keys are upper-cased, so "messages" and "MESSAGES" share one entry and the last value
        // wins; a null key throws NullPointerException.
        statusValues.put(key.toUpperCase(), value);
    }

    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }

}
