/*
 * Carries one sequence number, set after construction, and reports the EXPUNGE type.
 */
package com.eldaren.email.imap.response;

public class ExpungeResponse extends ImapResponse {
    /**
     * Holds Java's default of 0 until setSequenceNumber is called.
     */
    private int sequenceNumber;

    public ExpungeResponse() {
        super();
    }

    @Override
    public ResponseType getType() {
        return ResponseType.EXPUNGE;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

}
