package com.eldaren.email.exchange.eas.sync.mail;

import com.eldaren.email.send.dto.TaskFlag;

/**
 * One server Change of an email. A change that carries only Read and Flag is "flags only" and
 * is applied as new message flags; otherwise only the parts it carries (reference, subject,
 * follow-up with its replied and flagged state) are applied.
 */
public class SyncItemChange {
    private final String serverId;
    private int flags;
    private boolean flagsOnly = true;
    private String reference;
    private String subject;
    private TaskFlag followUp;
    private boolean replied;
    private boolean flagged;

    public SyncItemChange(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }

    public boolean isFlagsOnly() {
        return flagsOnly;
    }

    public int getFlags() {
        return flags;
    }

    void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean hasReference() {
        return reference != null;
    }

    public String getReference() {
        return reference;
    }

    void setReference(String reference) {
        this.reference = reference;
        flagsOnly = false;
    }

    public boolean hasSubject() {
        return subject != null;
    }

    public String getSubject() {
        return subject;
    }

    void setSubject(String subject) {
        this.subject = subject;
        flagsOnly = false;
    }

    public boolean hasFollowUp() {
        return followUp != null;
    }

    public TaskFlag getFollowUp() {
        return followUp;
    }

    void setFollowUp(TaskFlag followUp, boolean replied, boolean flagged) {
        this.followUp = followUp;
        this.replied = replied;
        this.flagged = flagged;
        flagsOnly = false;
    }

    public boolean isReplied() {
        return replied;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
