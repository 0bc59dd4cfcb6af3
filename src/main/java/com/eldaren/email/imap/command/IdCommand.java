/*
 * Waits for the tagged completion of an ID exchange and reports failures as exceptions. Untagged
 * responses, including any server data sent before completion, are skipped and not kept.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;

public class IdCommand extends ImapCommand {

    public IdCommand(ImapConnection connection) {
        super(connection);
    }

    /**
     * Returns normally on OK, on any status other than NO or BAD, and when the tagged response is
     * not a condition. Only NO and BAD are logged and thrown, each carrying the raw response text.
     */
    public void readTypedResponse(String tag) throws BadResponseException, NoResponseException {
        while (true) {
            ImapResponse response = readResponse();
            if (!response.hasTag() || !tag.equals(response.getTag())) {
                continue;
            }

            if (response.getType() != ResponseType.CONDITION) {
                return;
            }

            ResponseStatus status = ((ConditionResponse)response).getStatus();
            switch (status) {
                case BAD:
                    String responseId = rawText();
                    Logger2.error(Logger2.LogCategory.IMAP, "ID failed : " + responseId);
                    throw new BadResponseException(responseId);
                case NO:
                    responseId = rawText();
                    Logger2.error(Logger2.LogCategory.IMAP, "ID failed : " + responseId);
                    throw new NoResponseException(responseId);
                default:
                    break;
            }
            return;
        }
    }
}
