/*
 * Collects the sequence numbers announced by untagged EXPUNGE responses until the tagged
 * completion arrives, and returns them as strings in arrival order. BAD and NO completions are
 * logged and thrown; any other completion returns the list.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ExpungeResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;

import java.util.ArrayList;
import java.util.List;

public class ExpungeCommand extends ImapCommand {
    public ExpungeCommand(ImapConnection connection) {
        super(connection);
    }

    /**
     * The list is empty when the server reports no removals. Numbers are kept exactly as sent.
     * Under IMAP each expunge renumbers later messages, so two expunges of the first message both
     * give "1".
     */
    public List<String> readTypedResponse(String tag) throws BadResponseException, NoResponseException {
        List<String> ret = new ArrayList<String>();
        while (true) {
            ImapResponse response = readResponse();
            if (response.hasTag() && tag.equals(response.getTag())) {
                // Every tagged response for this tag is read as a completion status.
                ResponseStatus status = ((ConditionResponse) response).getStatus();
                switch (status) {
                    case BAD:
                        String responseId = rawText();
                        Logger2.error(Logger2.LogCategory.IMAP, "expunge failed : " + responseId);
                        throw new BadResponseException(responseId);
                    case NO:
                        responseId = rawText();
                        Logger2.error(Logger2.LogCategory.IMAP, "expunge failed : " + responseId);
                        throw new NoResponseException(responseId);
                    default:
                        return ret;
                }
            } else if (response.getType() == ResponseType.EXPUNGE) {
                // Untagged responses of other types, and responses with a different tag, are
                // ignored.
                ret.add(String.valueOf(((ExpungeResponse) response).getSequenceNumber()));
            }
        }
    }
}
