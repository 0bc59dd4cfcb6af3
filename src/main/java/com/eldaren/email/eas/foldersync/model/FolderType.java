/*
 * Folder kinds by their numeric wire code, with getCode and fromCode converting in each direction.
 */
package com.eldaren.email.eas.foldersync.model;

public enum FolderType {
    USER_GENERIC_TYPE(1),
    INBOX_TYPE(2),
    DRAFTS_TYPE(3),
    DELETED_TYPE(4),
    SENT_TYPE(5),
    OUTBOX_TYPE(6),
    TASKS_TYPE(7),
    CALENDAR_TYPE(8),
    CONTACTS_TYPE(9),
    NOTES_TYPE(10),
    JOURNAL_TYPE(11),
    USER_MAILBOX_TYPE(12),
    USER_CALENDAR_TYPE(13),
    USER_CONTACT_TYPE(14),
    USER_TASKS_TYPE(15),
    USER_JOURNAL_TYPE(16),
    USER_NOTES_TYPE(17),
    UNKNOWN(18),
    RECIPIENT_INFORMATION_CACHE_TYPE(19),
    ;

    private int code;

    private FolderType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Searches the constants in order. A code outside 1 to 19, such as 0 when a folder has no Type
     * element, returns UNKNOWN. That is the same constant code 18 maps to, so the result alone
     * cannot tell an unlisted code from 18.
     */
    public static FolderType fromCode(int code) {
        for (FolderType type : FolderType.values()) {
            if (code == type.code)
                return type;
        }
        return UNKNOWN;
    }
}
