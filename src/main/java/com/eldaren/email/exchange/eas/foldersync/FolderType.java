/*
 * Maps folder type codes 1 to 19 to names and marks which types count as user folders. fromCode
 * scans values and returns UNKNOWN for any unmatched code, such as 0 or 20. userTypes holds 13
 * types and leaves out notes, journal, user journal, user notes, unknown and recipient cache.
 * isUserType is therefore false for those, and FolderSyncParser discards such folders.
 */
package com.eldaren.email.exchange.eas.foldersync;

import java.util.Arrays;
import java.util.List;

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
        RECIPIENT_INFORMATION_CACHE_TYPE(19);
    /**
     * Arrays.asList gives a fixed-size list, so set works on it but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<FolderType> userTypes = Arrays.asList(
            USER_GENERIC_TYPE,
            INBOX_TYPE,
            DRAFTS_TYPE,
            DELETED_TYPE,
            SENT_TYPE,
            OUTBOX_TYPE,
            TASKS_TYPE,
            CALENDAR_TYPE,
            CONTACTS_TYPE,
            USER_MAILBOX_TYPE,
            USER_CALENDAR_TYPE,
            USER_CONTACT_TYPE,
            USER_TASKS_TYPE);

    private int code;
    FolderType(final int code){
        this.code = code;
    }

    public static FolderType fromCode(final int code){
        FolderType[] values = FolderType.values();
        for(FolderType type : values){
            if(code == type.code){
                return type;
            }
        }

        return UNKNOWN;
    }

    /**
     * contains does a linear scan of the 13 listed types using enum identity.
     */
    public boolean isUserType(){
        return userTypes.contains(this);
    }
}
