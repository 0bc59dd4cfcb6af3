/*
 * Waits for the tagged completion of a folder-creation command and turns it into a boolean or an
 * exception. Untagged responses and other tags are skipped until the given tag arrives.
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

public class CreateFolderCommand extends ImapCommand {
    public CreateFolderCommand(ImapConnection connection) {
        super(connection);
    }

    /**
     * Returns true on OK. Returns false when the tagged response is not a condition or carries a
     * status other than OK, NO or BAD. NO and BAD are logged and thrown, so a caller can tell a
     * refusal from a malformed request.
     */
    public boolean readTypedResponse(String tag) throws BadResponseException, NoResponseException {
        while (true) {
            ImapResponse response = readResponse();
            if (!response.hasTag() || !tag.equals(response.getTag())) {
                continue;
            }

            if (response.getType() != ResponseType.CONDITION) {
                return false;
            }

            ResponseStatus status = ((ConditionResponse)response).getStatus();
            switch (status) {
                case BAD:
                    // The raw text is read once into a variable, so the logged string and the
                    // exception message are the same.
                    String responseId = rawText();
                    Logger2.error(Logger2.LogCategory.IMAP, "create folder failed : " + responseId);
                    throw new BadResponseException(responseId);
                case NO:
                    responseId = rawText();
                    Logger2.error(Logger2.LogCategory.IMAP, "create folder failed : " + responseId);
                    throw new NoResponseException(responseId);
                case OK:
                    return true;
                default:
                    break;
            }
            return false;
        }
    }
}
