/*
 * Mutable holder for a mailbox's message counts, highest mod-sequence and UID validity, each
 * starting at -1 until set.
 */
package com.eldaren.email.imap;

public class MailboxState {
    private int exists = -1;
    private int recent = -1;
    private int unseen = -1;
    private long highestModSeq = -1;
    /**
     * Held as an int here, while FolderStatus keeps uidValidity as a long.
     */
    private int uidValidity = -1;

    public MailboxState(){};

    public int getExists() {
        return exists;
    }

    public void setExists(int exists) {
        this.exists = exists;
    }

    public int getRecent() {
        return recent;
    }

    public void setRecent(int recent) {
        this.recent = recent;
    }

    public int getUnseen() {
        return unseen;
    }

    public void setUnseen(int unseen) {
        this.unseen = unseen;
    }

    public long getHighestModSeq() {
        return highestModSeq;
    }

    public void setHighestModSeq(long highestModSeq) {
        this.highestModSeq = highestModSeq;
    }

    public int getUidValidity() {
        return uidValidity;
    }

    public void setUidValidity(int uidValidity) {
        this.uidValidity = uidValidity;
    }

    @Override
    public String toString() {
        // Joins the five values in field order with "|" after each one. For example, exists 10,
        // recent 0, unseen 2 and the rest unset give "10|0|2|-1|-1|".
        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(exists)).append("|").
                append(String.valueOf(recent)).append("|").
                append(String.valueOf(unseen)).append("|").
                append(String.valueOf(highestModSeq)).append("|").
                append(String.valueOf(uidValidity)).append("|");

        return sb.toString();
    }
}
