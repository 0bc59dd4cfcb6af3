package com.eldaren.email.imap;

/**
 * Every count stays -1 unless the server reported it, and ok stays false unless the completion was
 * OK.
 */
public class ImapParser$FolderStatus {
    public int unseenCount = -1;
    public int recentCount = -1;
    public int existsCount = -1;
    public int uidNext = -1;
    public boolean ok = false;

    ImapParser$FolderStatus() {}
}
