/*
 * Abstract message that is both a body and a part, with a uid, a lazily created flag set, and
 * recipient setters built on one abstract method.
 */
package com.eldaren.email.protocol.mail;

import com.eldaren.email.protocol.ParserException;

import java.util.HashSet;

public abstract class RemoteMessage implements Body, Part {

    public static final RemoteMessage[] EMPTY_ARRAY = new RemoteMessage[0];

    public void setRecipient(RemoteMessage.RecipientType type, Address address) throws ParserException {
        // A single address is passed on to setRecipients as a one-element array.
        setRecipients(type, new Address[] { address });
    }

    protected String uid;
    private HashSet<Flag> flags = null;

    /**
     * The set is created on first use, so a message whose flags are never touched allocates none.
     */
    private HashSet<Flag> getFlags() {
        if (this.flags == null) {
            this.flags = new HashSet<>();
        }

        return this.flags;
    }

    public final void setFlagDirectlyForTest(Flag flag, boolean val) {
        if (val) {
            getFlags().add(flag);
        } else {
            getFlags().remove(flag);
        }
    }
    
    public abstract void setRecipients(RemoteMessage.RecipientType recipientType, Address[] addresses) throws ParserException;

    public String toString() {
        // Gives the simple class name and the uid: a subclass named Msg with uid 42 prints Msg:42,
        // and a missing uid prints null.
        return getClass().getSimpleName() + ":" + this.uid;
    }

    public enum RecipientType {
        TO, CC, BCC;
    }
}
