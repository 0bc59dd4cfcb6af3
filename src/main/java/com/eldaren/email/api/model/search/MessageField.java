/*
 * Enumerates message fields, each carrying a fixed lowercase string that getValue returns. The
 * strings drop the underscores of the constant names, so ACCOUNT_ID gives accountid and FILE_NAME
 * gives filename.
 */
package com.eldaren.email.api.model.search;

public enum MessageField {
    ALL(""),
    BODY("body"),
    ATTACHMENT("attachment"),
    TIMESTAMP("timestamp"),
    SUBJECT("subject"),
    FROM("from"),
    CC("cc"),
    TO("to"),
    BCC("bcc"),
    ID("id"),
    TYPE("type"),
    ACCOUNT_ID("accountid"),
    MESSAGE_ID("messageid"),
    ATTACHMENT_ID("attachmentid"),
    FILE_NAME("filename");
    
    private String value;
    
    private MessageField(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
}
