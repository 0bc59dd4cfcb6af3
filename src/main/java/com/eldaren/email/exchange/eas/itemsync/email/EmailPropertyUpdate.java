/*
 * Holds one server-side change to an existing email: its server id plus an optional read state,
 * flag state and reply/forward verb. Each optional part is null when the change did not carry it,
 * and the has methods tell callers which parts to read.
 */
package com.eldaren.email.exchange.eas.itemsync.email;

public class EmailPropertyUpdate {
    private final String serverId;
    private Boolean read;
    private Boolean flagged;
    private Verb verb;

    public EmailPropertyUpdate(final String id, final Boolean read,
            final Boolean flagged, final Verb verb) {
        this.serverId = id;
        this.read = read;
        this.flagged = flagged;
        this.verb = verb;
    }

    public String getServerId() {
        return serverId;
    }

    public boolean hasRead() {
        return this.read != null;
    }

    public boolean hasFlagged() {
        return this.flagged != null;
    }

    public boolean hasVerb() {
        return this.verb != null;
    }

    /**
     * Unboxes the stored Boolean, so it throws NullPointerException when no read state was given;
     * check hasRead first.
     */
    public boolean isRead() {
        return this.read;
    }

    /**
     * Same unboxing rule as isRead: call only when hasFlagged is true.
     */
    public boolean isFlagged() {
        return flagged;
    }

    public Verb getVerb() {
        return verb;
    }

    public enum Verb {
        REPLY(1), REPLY_ALL(2), FORWARD(3);

        private int value;

        private Verb(int value) {
            this.value = value;
        }

        /**
         * Any value that matches no constant falls back to REPLY, so fromValue(7) returns REPLY
         * rather than null.
         */
        public static Verb fromValue(int intValue) {
            for (Verb v : values()) {
                if (intValue == v.value) {
                    return v;
                }
            }
            return REPLY;
        }
    }
}
