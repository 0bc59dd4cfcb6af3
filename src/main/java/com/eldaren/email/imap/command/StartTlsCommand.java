/*
 * Waits for the tagged completion of a STARTTLS request. When that completion is NO or BAD, it
 * logs the raw text and throws BadResponseException. On OK it returns without a value.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;

public class StartTlsCommand extends ImapCommand {
    public StartTlsCommand(ImapConnection connection) {
        super(connection);
    }

    public void readTypedResponse(String tag) throws BadResponseException {
        ImapResponse response;
        // Every untagged reply before the tagged one is read and discarded.
        do {
            response = readResponse();
        } while (!response.hasTag() || !tag.equals(response.getTag()));

        // A tagged reply that is not a CONDITION ends the call without any check.
        if (response.getType() == ResponseType.CONDITION) {
            ConditionResponse conditionResponse = (ConditionResponse) response;
            ResponseStatus status = conditionResponse.getStatus();
            switch (status) {
                case BAD: {
                    String rawText = rawText();
                    Logger2.e(LogCategory.IMAP, "StartTLS failed : " + rawText);
                    throw new BadResponseException(rawText);
                }

                // NO also raises BadResponseException, so either refusal reaches the caller as
                // that single exception type.
                case NO: {
                    String rawText = rawText();
                    Logger2.e(LogCategory.IMAP, "StartTLS failed : " + rawText);
                    throw new BadResponseException(rawText);
                }
            }
        }
    }
}
