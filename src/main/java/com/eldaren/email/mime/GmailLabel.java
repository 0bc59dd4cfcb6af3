/*
 * Enumerates two labels, each holding a fixed quoted label string that getLabel returns.
 */
package com.eldaren.email.mime;

public enum GmailLabel {
    STARRED("\"\\\\Starred\""),
    IMPORTANT("\"\\\\Important\"");
    

    private String label;
    GmailLabel(String label) {
        this.label = label;
    }
    public String getLabel() {
        return label;
    }

}
