/*
 * RECENT reply whose count is fixed at construction and read through getCount.
 */
package com.eldaren.email.imap.response;

public class RecentResponse extends ImapResponse {
    private int count;

    public RecentResponse(int count) {
        this.count = count;
    }

    @Override
    public ResponseType getType() {
        return ResponseType.RECENT;
    }

    public int getCount() {
        return this.count;
    }
}
