/*
 * Reads replies until the one tagged with the given tag and reports whether its status is OK; NO,
 * BAD or any other status yields false instead of an exception.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;

public class OkStatusCommand extends ImapCommand {
    public OkStatusCommand(ImapConnection connection) {
        super(connection);
    }

    public boolean readTypedResponse(String tag) {
        // Untagged replies are discarded, and the loop's only exit is the tagged reply.
        while (true) {
            ImapResponse response = readResponse();
            if (response.hasTag() && tag.equals(response.getTag())) {
                ConditionResponse conditionResponse = (ConditionResponse) response;
                ResponseStatus status = conditionResponse.getStatus();
                return status == ResponseStatus.OK;
            }
        }
    }
}
