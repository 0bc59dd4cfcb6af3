/*
 * Holds the text passed at construction and reports itself as a CONTINUATION response.
 */
package com.eldaren.email.imap.response;

/**
 * 特色：+开头
 */
public class ContinuationResponse extends ImapResponse {

    private String text;

    public ContinuationResponse(String text) {
        super();
        this.text = text;
    }

    @Override
    public ResponseType getType() {
        return ResponseType.CONTINUATION;
    }
}
