/*
 * Records a count that is fixed at construction and reports the EXIST type; getCount returns that
 * count unchanged.
 */
package com.eldaren.email.imap.response;

/**
 * 特色：EXIST
 */
public class ExistsResponse extends ImapResponse {

    private int count;

    public ExistsResponse(int count) {
        super();
        this.count = count;
    }

    @Override
    public ResponseType getType() {
        return ResponseType.EXIST;
    }

    public int getCount() {
        return count;
    }
}
