/*
 * LSUB reply holding one MailboxInfo; unlike ListResponse it exposes only a setter.
 */
package com.eldaren.email.imap.response;

public class LsubResponse extends ImapResponse {
    private MailboxInfo mailbox;

    @Override
    public ResponseType getType() {
        return ResponseType.LSUB;
    }

    public void setMailbox(MailboxInfo mb) {
        this.mailbox = mb;
    }
}
