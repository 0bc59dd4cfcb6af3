package com.eldaren.email.imap.command;

import com.eldaren.email.imap.ImapConnection;

public class NoopCommand extends ImapCommand {
    
    public NoopCommand(ImapConnection connection) {
        super(connection);
    }

    /**
     * Consumes one response through readResponse and discards it.
     */
    public void discardResponse() {
        readResponse();
    }
}
