/*
 * Lists the message fields that can be fetched, each pairing the item label returned by toString
 * with a flag that marks whether it comes from the header only.
 */
package com.eldaren.email.imap;

public enum FetchField {
    INTERNALDATE(false, "INTERNALDATE"),
    RFC822_SIZE(false, "RFC822.SIZE"),
    MESSAGEID(true, "MESSAGE-ID");

    private boolean headerOnly;
    private String label;

    FetchField(boolean headerOnly, String label){
        this.headerOnly = headerOnly;
        this.label = label;
    }

    boolean isHeaderOnly(){
        return headerOnly;
    }

    @Override
    public String toString(){
        return label;
    }
}
