package com.eldaren.email.imap;

/**
 * openMode stays READ_WRITE unless the completion text says READ-ONLY.
 */
public class ImapParser$SelectResult extends ImapParser$FolderStatus {
    public ImapCmdOperator$OpenMode openMode = ImapCmdOperator$OpenMode.READ_WRITE;
}
