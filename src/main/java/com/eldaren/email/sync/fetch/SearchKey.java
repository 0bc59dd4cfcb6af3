/*
 * Lists the searchable message fields, each with a keyword, an IMAP search name and a field name.
 * A null name means the key has no form there: ATTACHMENT has a field name but no IMAP name, and
 * TIMESTAMP has only a keyword. ALL uses empty strings for all three instead of null.
 */
package com.eldaren.email.sync.fetch;

public enum SearchKey {
    ALL("", "", ""),
    BODY("body", "BODY", "contents"),
    ATTACHMENT("attachment", null, "attachments"),
    TIMESTAMP("timestamp", null, null),
    SUBJECT("subject", "SUBJECT", "subject"),
    FROM("from", "FROM", "from"),
    CC("cc", "CC", "cc"),
    TO("to", "TO", "to"),
    BCC("bcc", "BCC", "bcc"),
    ID("id", null, null),
    TYPE("type", null, null),
    ACCOUNT_ID("accountid", null, null),
    MESSAGE_ID("messageid", null, null),
    ATTACHMENT_ID("attachmentid", null, null),
    FILE_NAME("filename", null, null);

    private String keyword;
    private String imapName;
    private String fieldName;

    SearchKey(String keyword, String imapName, String fieldName) {
        this.keyword = keyword;
        this.imapName = imapName;
        this.fieldName = fieldName;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getImapName() {
        return imapName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
