/*
 * Waits for the server's continuation request after an authentication-style command has been sent,
 * so the caller knows it may send the next client line. Untagged responses other than a
 * continuation are skipped. Reaching the tagged completion for the given tag counts as failure,
 * because it means no continuation came.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;

public class AuthenticateCommand extends ImapCommand {
    public AuthenticateCommand(ImapConnection connection) {
        super(connection);
    }

    /**
     * Returns true only on a continuation and never returns false, since every tagged outcome
     * throws. The command string is used only in log messages.
     */
    public boolean awaitContinuation(String tag, String command) throws ImapException {
        while (true) {
            ImapResponse response = readResponse();
            // The continuation check comes before the tag test, so a continuation is accepted
            // without any tag.
            if (response.getType() == ResponseType.CONTINUATION) {
                return true;
            }
            if (!response.hasTag() || !tag.equals(response.getTag())) {
                continue;
            }
            if (response.getType() != ResponseType.CONDITION) {
                String responseId = rawText();
                Logger2.error(Logger2.LogCategory.IMAP, command + " failed : " + responseId);
                throw new ImapException("expect continue request, but not : " + responseId);
            }

            ResponseStatus status = ((ConditionResponse) response).getStatus();
            switch (status) {
                case NO:{
                        String responseId = rawText();
                        Logger2.error(Logger2.LogCategory.IMAP, command + " failed : " + responseId);
                        throw new NoResponseException(responseId);
                    }
                case BAD:{
                        String responseId = rawText();
                        Logger2.error(Logger2.LogCategory.IMAP, command + " failed : " + responseId);
                        throw new BadResponseException(responseId);
                    }
                // A tagged OK also ends the wait with an error, because the command completed
                // without ever asking for more input. Unlike NO and BAD, this case is not logged.
                default:
                    String responseId = rawText();
                    throw new ImapException("expect continue request, but not : " + responseId);
            }
        }
    }
}
