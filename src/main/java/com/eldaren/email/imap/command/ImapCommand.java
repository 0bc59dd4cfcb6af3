/*
 * Common parent for the command reply readers, binding the inherited response parser to one
 * connection.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.response.ImapResponseParser;

public abstract class ImapCommand extends ImapResponseParser {
    public ImapCommand(ImapConnection connection) {
        super(connection);
    }
}
