/*
 * Holds a list of flag names set after construction and reports the FLAGS type; getFlags returns
 * the stored list itself, which is null before setFlags is called.
 */
package com.eldaren.email.imap.response;

import java.util.List;

/**
 * 特色：FLAGS
 */
public class FlagsResponse extends ImapResponse {

    private List<String> flags;

    @Override
    public ResponseType getType() {
        return ResponseType.FLAGS;
    }

    public List<String> getFlags() {
        return flags;
    }

    public void setFlags(List<String> flags) {
        this.flags = flags;
    }
}
