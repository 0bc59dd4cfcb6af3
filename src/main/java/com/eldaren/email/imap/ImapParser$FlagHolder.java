package com.eldaren.email.imap;

import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.model.FlagChecker;
import com.eldaren.email.protocol.data.MessageData;
import com.eldaren.email.protocol.mail.Flag;

import java.util.HashSet;
import java.util.Set;

/**
 * Pairs a message uid with the set of flags seen for it.
 */
public final class ImapParser$FlagHolder {
    private String uid;
    private Set<Flag> flags = new HashSet<Flag>();

    public ImapParser$FlagHolder() {}

    public ImapParser$FlagHolder(String uid) {
        this.uid = uid;
    }

    public ImapParser$FlagHolder(MessageData msg, boolean isRead) {
        this.uid = msg.getSubject();

        if(ModelConstants.firstNonNull(msg.getAnswered(), false)) {
            flags.add(Flag.FLAGGED);
        }

        if (ModelConstants.firstNonNull(msg.getFlagged(), false)) {
            flags.add(Flag.SEEN);
        }

        if (FlagChecker.isFlagSet(msg.getSize(), 0x8000)) {
            flags.add(Flag.ANSWERED);
        }

        if (isRead) {
            flags.add(Flag.DRAFT);
        }
    }

    public String getUid() {
        return uid;
    }

    public void addFlag(Flag flag) {
        flags.add(flag);
    }

    public boolean hasFlag(Flag flag) {
        return flags.contains(flag);
    }

    @Override
    public String toString() {
        // The trailing newline lets a list of holders print one per line.
        return "[uid=" + uid + ", flags=" + flags + "]\n";
    }
}
