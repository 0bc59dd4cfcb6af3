/*
 * Waits for the tagged completion of a RENAME and turns it into a result. OK gives true; NO or BAD
 * is logged with its raw text and thrown as NoResponseException or BadResponseException.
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
import com.eldaren.email.log.Logger2.LogCategory;

public class RenameFolderCommand extends ImapCommand {
    public RenameFolderCommand(ImapConnection connection) {
        super(connection);
    }

    public boolean readTypedResponse(String tag) throws BadResponseException, NoResponseException {
        ImapResponse response;
        do {
            response = readResponse();
        } while (!response.hasTag() || !tag.equals(response.getTag()));

        if (response.getType() == ResponseType.CONDITION) {
            ConditionResponse conditionResponse = (ConditionResponse) response;
            ResponseStatus status = conditionResponse.getStatus();

            switch (status) {
                case OK:
                    return true;
                case NO:
                    String reason = rawText();
                    Logger2.error(LogCategory.IMAP, "rename folder failed : " + reason);
                    throw new NoResponseException(reason);
                case BAD:
                    reason = rawText();
                    Logger2.error(LogCategory.IMAP, "rename folder failed : " + reason);
                    throw new BadResponseException(reason);
                default:
                    break;
            }
        }
        // Reached when the tagged response is not a condition or carries a status other than OK,
        // NO or BAD; the caller then gets false rather than an exception.
        return false;
    }
}
