package com.eldaren.email.imap;

/**
 * Folder open mode. INVALID is a distinct constant, not a null value.
 */
public enum ImapCmdOperator$OpenMode {
    READ_WRITE,
    READ_ONLY,
    INVALID
}
