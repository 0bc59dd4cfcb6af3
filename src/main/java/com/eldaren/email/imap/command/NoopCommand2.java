/*
 * Waits for the tagged completion of a NOOP, discarding untagged responses on the way. A NO or BAD
 * status is logged with the raw text and never thrown, so a failed NOOP does not interrupt the
 * caller.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;

public class NoopCommand2 extends ImapCommand {
    public NoopCommand2(ImapConnection connection) {
        super(connection);
    }

    public void readTypedResponse(String tag) {
        ImapResponse response;
        do {
            response = readResponse();
        } while (!response.hasTag() || !tag.equals(response.getTag()));

        // A tagged response that is not a condition is ignored entirely.
        if (response.getType() == ResponseType.CONDITION) {
            ConditionResponse conditionResponse = (ConditionResponse) response;
            ResponseStatus status = conditionResponse.getStatus();

            switch (status) {
                case BAD:
                    String tips = rawText();
                    Logger2.error(LogCategory.IMAP, "NOOP failed : " + tips);
                    break;
                case NO:
                    break;
                default:
                    // OK and any other status return at once; only NO and BAD fall through to the
                    // logging below.
                    return;
            }
            String reason = rawText();
            Logger2.error(LogCategory.IMAP, "NOOP failed : " + reason);
        }
    }
}
