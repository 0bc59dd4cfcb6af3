/*
 * Response object for a LIST reply, carrying one parsed MailboxInfo through a getter and setter.
 */
package com.eldaren.email.imap.response;

public class ListResponse extends ImapResponse {
    private MailboxInfo mailbox;

    @Override
    public ResponseType getType() {
        return ResponseType.LIST;
    }

    public MailboxInfo getMailbox() {
        return this.mailbox;
    }

    public void setMailbox(MailboxInfo mb) {
        this.mailbox = mb;
    }
}
